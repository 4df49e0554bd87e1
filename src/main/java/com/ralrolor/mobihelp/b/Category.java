/*
 * Holds a solution category's id, name and position, with chained setters and a toString for
 * logging.
 */
package com.ralrolor.mobihelp.b;

public class Category {

	private String id;
	private String name;
	/**
	 * The position is held as a String, although the categories table stores it as an INTEGER.
	 */
	private String position;

	public String getPosition() {
        return position;
    }

	public String getId() {
		return id;
	}

    public String getName() {
        return name;
    }

    public Category setId(String id) {
		this.id = id;
		return this;
	}

    public Category setName(String name) {
        this.name = name;
        return this;
    }

    public Category setPosition(String position) {
        this.position = position;
        return this;
    }

    @Override
    public String toString() {
        return "Category => id: " + this.id + ",  name: " + this.name + ",  pos: " + this.position;
    }
}
