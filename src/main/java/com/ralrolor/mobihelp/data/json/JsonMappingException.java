package com.ralrolor.mobihelp.data.json;

/**
 * Checked wrapper for any failure while mapping between objects and json.
 */
public class JsonMappingException extends Exception {
    public JsonMappingException(Exception e) {
        super(e);
    }

    public JsonMappingException(String s) {
        super(s);
    }
}
