/*
 * Ties a tag name to one item, named by the item's id and its TagType. All three fields are set
 * once in the constructor and are only read after that.
 */
package com.ralrolor.mobihelp.b;

public class Tag {

    private String tagName;
    private String itemId;
    private TagType itemType;

    public Tag(String tagName, String itemId, TagType tagType) {
        this.tagName = tagName;
        this.itemId = itemId;
        this.itemType = tagType;
    }

    public String getItemId() {
        return itemId;
    }

    public TagType getItemType() {
        return itemType;
    }

    public String getTagName() {
        return tagName;
    }

    @Override
    public String toString() {
        // getItemType().name() throws NullPointerException if the Tag was built with a null type.
        return "TAG--> ItemId: " + this.getItemId() + ", ItemType: " + this.getItemType().name() + ", TagName: " + this.getTagName();
    }

}
