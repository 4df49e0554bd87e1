package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.core.json.JsonClass;
import com.ralrolor.mobihelp.core.json.JsonGetter;
import com.ralrolor.mobihelp.core.json.JsonSetter;

/**
 * Fetches solutions. forceLoad defaults to false.
 */
@JsonClass(name = "FetchSolutionsRequest")
public class FetchSolutionsRequest implements Request {
    private boolean forceLoad = false;

    @JsonGetter(name = "forceLoad")
    public boolean isForceLoad() {
        return forceLoad;
    }

    @JsonSetter(name = "forceLoad")
    public void setForceLoad(boolean forceLoad) {
        this.forceLoad = forceLoad;
    }
}
