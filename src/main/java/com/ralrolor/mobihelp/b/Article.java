/*
 * Holds a knowledge-base article: its id, parent folder id, title, description, list position and
 * rank. The setters return the same instance, so an Article can be built in one chained
 * expression.
 */
package com.ralrolor.mobihelp.b;

public class Article {

	private String id;
	private String title;
    private String description;
    private int position;
    /**
     * The rank starts at 0 until setRank is called; position also defaults to 0.
     */
    private int rank = 0;
    private String folderId;

    public String getFolderId() {
        return this.folderId;
    }

	public Article setId(String id) {
		this.id = id;
		return this;
	}

    public Article setFolderId(String folderId) {
        this.folderId = folderId;
        return this;
    }

	public String getDescription() {
        return description;
    }

    /**
     * The id is kept as text; SearchLoaderCallbacks passes it to Long.parseLong, so it must hold
     * digits there.
     */
    public String getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }
    
    public int getRank() {
    	return rank;
    }

    public String getTitle() {
        return title;
    }

    public Article setTitle(String title) {
        this.title = title;
        return this;
    }

    public Article setDescription(String description) {
        this.description = description;
        return this;
    }
    
    public Article setRank(int rank) {
    	this.rank = rank;
    	return this;
    }
    
    public Article setPosition(int position) {
        this.position = position;
        return this;
    }
}
