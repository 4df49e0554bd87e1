package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.core.json.JsonClass;
import com.ralrolor.mobihelp.core.json.JsonGetter;
import com.ralrolor.mobihelp.core.json.JsonSetter;

/**
 * Asks the service to clear stored data. Defaults to 200 when it is not set.
 */
@JsonClass(name = "ClearDataRequest")
public class ClearDataRequest implements Request {
    private int dataToClear = 200;

    @JsonGetter(name = "dataToClear")
    public int getDataToClear() {
        return dataToClear;
    }

    @JsonSetter(name = "dataToClear")
    public void setDataToClear(int dataToClear) {
        this.dataToClear = dataToClear;
    }
}
