/*
 * Lists the kinds of item a tag can name, each with a fixed integer code.
 */
package com.ralrolor.mobihelp.b;

public enum TagType {

    CATEGORY(0), FOLDER(1), ARTICLE(2);

    private final int code;

    private TagType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
