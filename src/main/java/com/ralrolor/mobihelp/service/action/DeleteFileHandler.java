/*
 * Deletes the attachment file named by the request. A null or empty path does nothing, and the
 * result of File.delete is ignored, so a missing file passes silently.
 */
package com.ralrolor.mobihelp.service.action;

import com.ralrolor.mobihelp.service.message.FileDeletionRequest;
import com.ralrolor.mobihelp.service.message.Request;

import java.io.File;

/**
 * To handle Deleting unwanted attachments. Extends {@link BaseActionHandler}
 */
public class DeleteFileHandler extends BaseActionHandler {

	@Override
	public void initialize() {
	}

	@Override
	public void handle(Request message) {
		String filePath = ((FileDeletionRequest) message)
				.getFinalAttachmentFilePath();
		if (filePath != null && !filePath.isEmpty()) {
			File file = new File(filePath);
			file.delete();
		}
	}
}
