/*
 * Adds a note to a ticket, with text, an optional attachment path and a local note id, each
 * carried as a JSON string field.
 */
package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.data.json.JsonClass;
import com.ralrolor.mobihelp.data.json.JsonGetter;
import com.ralrolor.mobihelp.data.json.JsonSetter;

@JsonClass("NotesRequest")
public class NotesRequest implements Request {
    private String ticketId;
    private String text;
    private String attachmentFilePath;
    /**
     * Starts as an empty string rather than null, so getLocalNoteId returns "" until a value is
     * set.
     */
    private String localNoteId = "";

    /**
     * The JSON key is localNoteid, with a lowercase i. The getter and setter use the same key, so
     * round trips match, but any other reader must use that spelling.
     */
    @JsonSetter("localNoteid")
    public void setLocalNoteId(String localNoteId) {
        this.localNoteId = localNoteId;
    }

    @JsonGetter("ticketId")
    public String getTicketId() {
        return ticketId;
    }

    @JsonGetter("attachmentFilePath")
    public String getAttachmentFilePath() {
        return attachmentFilePath;
    }

    @JsonGetter("localNoteid")
    public String getLocalNoteId() {
        return localNoteId;
    }

    @JsonGetter("text")
    public String getText() {
        return text;
    }

    @JsonSetter("ticketId")
    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    @JsonSetter("text")
    public void setText(String text) {
        this.text = text;
    }

    @JsonSetter("attachmentFilePath")
    public void setAttachmentFilePath(String attachmentFilePath) {
        this.attachmentFilePath = attachmentFilePath;
    }
}
