package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.core.json.JsonClass;
import com.ralrolor.mobihelp.core.json.JsonGetter;
import com.ralrolor.mobihelp.core.json.JsonSetter;

/**
 * Asks for deletion of the attachment file at the given path. The JSON key matches the field name,
 * not the setter's parameter name.
 */
@JsonClass(name = "FileDeletionRequest")
public class FileDeletionRequest implements Request {
    private String finalAttachmentFilePath;

    @JsonSetter(name = "finalAttachmentFilePath")
    public void setFinalAttachmentFilePath(String mFinalAttachmentFilePath) {
        this.finalAttachmentFilePath = mFinalAttachmentFilePath;
    }

    @JsonGetter(name = "finalAttachmentFilePath")
    public String getFinalAttachmentFilePath() {
        return finalAttachmentFilePath;
    }
}
