package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.core.json.JsonClass;
import com.ralrolor.mobihelp.core.json.JsonGetter;
import com.ralrolor.mobihelp.core.json.JsonSetter;

/**
 * Adds a note, with optional text and attachment path, to a ticket. localNoteId defaults to an
 * empty string.
 */
@JsonClass(name = "NotesRequest")
public class NotesRequest implements Request {
    private String ticketId;
    private String text;
    private String attachmentFilePath;
    private String localNoteId = "";

    /**
     * The JSON key is "localNoteid" with a lowercase "id". The getter and setter must match it to
     * round-trip.
     */
    @JsonSetter(name = "localNoteid")
    public void setLocalNoteId(String localNoteId) {
        this.localNoteId = localNoteId;
    }

    @JsonGetter(name = "ticketId")
    public String getTicketId() {
        return ticketId;
    }

    @JsonGetter(name = "attachmentFilePath")
    public String getAttachmentFilePath() {
        return attachmentFilePath;
    }

    @JsonGetter(name = "localNoteid")
    public String getLocalNoteId() {
        return localNoteId;
    }

    @JsonGetter(name = "text")
    public String getText() {
        return text;
    }

    @JsonSetter(name = "ticketId")
    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    @JsonSetter(name = "text")
    public void setText(String text) {
        this.text = text;
    }

    @JsonSetter(name = "attachmentFilePath")
    public void setAttachmentFilePath(String attachmentFilePath) {
        this.attachmentFilePath = attachmentFilePath;
    }
}
