/*
 * Holds a solution folder's id, name and position, plus a reference to its parent Category, with
 * chained setters and a toString for logging.
 */
package com.ralrolor.mobihelp.b;

public class Folder {

	private String id;
    private String name;
    private String position;
    /**
     * The parent is kept as a whole Category object, not as an id, so getCategory returns null
     * until setCategory is called.
     */
    private Category category;

    public String getPosition() {
        return position;
    }

    public Folder setCategory(Category category) {
        this.category = category;
        return this;
    }

    public Category getCategory() {
        return category;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Folder setId(String id) {
        this.id = id;
        return this;
    }

    public Folder setName(String name) {
        this.name = name;
        return this;
    }

    public Folder setPosition(String position) {
        this.position = position;
        return this;
    }

    @Override
    public String toString() {
        // The category is left out of the text, so only the folder's own fields appear.
        return "Folder =>  id: " + this.id + ",  name: " + this.name + ",  pos: " + this.position;
    }
}
