/*
 * Asks the service to clear data, carrying one integer under the dataToClear JSON key.
 */
package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.data.json.JsonClass;
import com.ralrolor.mobihelp.data.json.JsonGetter;
import com.ralrolor.mobihelp.data.json.JsonSetter;

@JsonClass("ClearDataRequest")
public class ClearDataRequest implements Request {
    /**
     * Starts at 200 unless a setter or the JSON mapper writes a new value.
     */
    private int dataToClear = 200;

    @JsonGetter("dataToClear")
    public int getDataToClear() {
        return dataToClear;
    }

    @JsonSetter("dataToClear")
    public void setDataToClear(int dataToClear) {
        this.dataToClear = dataToClear;
    }
}
