/*
 * Names one file path for the service to delete, kept under the finalAttachmentFilePath JSON key.
 */
package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.data.json.JsonClass;
import com.ralrolor.mobihelp.data.json.JsonGetter;
import com.ralrolor.mobihelp.data.json.JsonSetter;

@JsonClass("FileDeletionRequest")
public class FileDeletionRequest implements Request {
    /**
     * The path is held exactly as given, with no checks, and it is null until set or read from
     * JSON.
     */
    private String finalAttachmentFilePath;

    @JsonSetter("finalAttachmentFilePath")
    public void setFinalAttachmentFilePath(String mFinalAttachmentFilePath) {
        this.finalAttachmentFilePath = mFinalAttachmentFilePath;
    }

    @JsonGetter("finalAttachmentFilePath")
    public String getFinalAttachmentFilePath() {
        return finalAttachmentFilePath;
    }
}
