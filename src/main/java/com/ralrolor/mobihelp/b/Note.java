/*
 * Holds one message in a conversation thread: the thread and note ids, the body, the source, the
 * creation time, an optional local attachment path and four status flags. Unlike the Article
 * builders, the setters return void, so each field is set by a separate call.
 */
package com.ralrolor.mobihelp.b;

public class Note {
    /**
     * The id and noteId are separate fields; the notes table likewise has both an _id and a
     * note_id column.
     */
    private String id;
    private String ticketId;
    private String noteId;
    private String body;
    /**
     * The source is held as a String, while the notes table declares its source column INTEGER.
     */
    private String source;
    /**
     * The creation time is kept as raw text; nothing here parses or checks it.
     */
    private String createdAt;
    /**
     * The four flags all start false; each has a not-null integer column in the notes table.
     */
    private boolean unread;
    private boolean incoming;
    private boolean pending;
    private boolean retry;
    private String attachmentFilePath;

    public String getCreatedAt() {
        return createdAt;
    }

    public String getTicketId() {
        return ticketId;
    }

    public String getNoteId() {
        return noteId;
    }

    public boolean isUnread() {
        return unread;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isRetry() {
        return retry;
    }

    /**
     *
     * @return local file path of the attachment.
     */
    public String getAttachmentFilePath() {
        return this.attachmentFilePath;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public String getBody() {
        return body;
    }

    public String getId() {
        return id;
    }

    public String getSource() {
        return source;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public void setNoteId(String noteId) {
        this.noteId = noteId;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Set local path of the attachment.
     * @param attachmentFilePath
     */
    public void setAttachmentFilePath(String attachmentFilePath) {
        this.attachmentFilePath = attachmentFilePath;
    }
}
