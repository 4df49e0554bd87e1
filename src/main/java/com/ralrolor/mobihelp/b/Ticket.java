/*
 * Holds a conversation thread's header: subject, description, status, creation and update times, a
 * numeric id and an optional local attachment path. The setters return void, and each field is set
 * by its own call.
 */
package com.ralrolor.mobihelp.b;

public class Ticket {

	/**
	 * Both timestamps stay as unparsed strings, so any ordering or formatting of them happens
	 * elsewhere.
	 */
	private String updatedAt;
	private String subject;
	private String createdAt;
	private String description;
	/**
	 * Unlike the other ids in the model, the thread id is a long, which matches the INTEGER
	 * primary key of the tickets table.
	 */
	private long ticketId;
	private String status;
    private String attachmentFilePath;

    public String getStatus() {
        return status;
    }

    /**
     *
     * @return local file path of the attachment.
     */
    public String getAttachmentFilePath() {
        return this.attachmentFilePath;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setTicketId(long ticketId) {
        this.ticketId = ticketId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Sets local path of the attachment file.
     * @param attachmentFilePath
     */
    public void setAttachmentFilePath(String attachmentFilePath) {
        this.attachmentFilePath = attachmentFilePath;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
