/*
 * Requests solutions from the service, carrying a single flag under the forceLoad key.
 */
package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.data.json.JsonClass;
import com.ralrolor.mobihelp.data.json.JsonGetter;
import com.ralrolor.mobihelp.data.json.JsonSetter;

@JsonClass("FetchSolutionsRequest")
public class FetchSolutionsRequest implements Request {
    /**
     * False by default, so forcing stays off unless setForceLoad(true) is called.
     */
    private boolean forceLoad = false;

    @JsonGetter("forceLoad")
    public boolean isForceLoad() {
        return forceLoad;
    }

    @JsonSetter("forceLoad")
    public void setForceLoad(boolean forceLoad) {
        this.forceLoad = forceLoad;
    }
}
