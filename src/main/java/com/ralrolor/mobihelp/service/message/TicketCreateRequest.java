package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.core.json.JsonClass;
import com.ralrolor.mobihelp.core.json.JsonGetter;
import com.ralrolor.mobihelp.core.json.JsonSetter;

/**
 * Creates a ticket. Every field is an optional string, and null values are serialized as they are.
 */
@JsonClass(name = "TicketCreateRequest")
public class TicketCreateRequest implements Request {
    /**
     * The description, subject, username and email given by the user, plus an optional attachment
     * path.
     */
    private String description;
    private String attachmentFilePath;
    private String subject;
    private String username;
    private String email;

    @JsonSetter(name = "email")
    public void setEmail(String email) {
        this.email = email;
    }

    @JsonGetter(name = "attachmentFilePath")
    public String getAttachmentFilePath() {
        return attachmentFilePath;
    }

    @JsonGetter(name = "email")
    public String getEmail() {
        return email;
    }

    @JsonGetter(name = "description")
    public String getDescription() {
        return description;
    }

    @JsonGetter(name = "subject")
    public String getSubject() {
        return subject;
    }

    @JsonGetter(name = "username")
    public String getUsername() {
        return username;
    }

    @JsonSetter(name = "description")
    public void setDescription(String description) {
        this.description = description;
    }

    @JsonSetter(name = "subject")
    public void setSubject(String subject) {
        this.subject = subject;
    }

    @JsonSetter(name = "username")
    public void setUsername(String username) {
        this.username = username;
    }

    @JsonSetter(name = "attachmentFilePath")
    public void setAttachmentFilePath(String attachmentFilePath) {
        this.attachmentFilePath = attachmentFilePath;
    }
}
