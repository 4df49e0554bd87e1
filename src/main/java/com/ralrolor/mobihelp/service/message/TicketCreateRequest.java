/*
 * Carries a new ticket's subject, description and optional attachment path to the service, along
 * with the reporter's name and email. Each field maps one-to-one to a JSON key of the same name.
 * All five fields start null and stay null unless set.
 */
package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.data.json.JsonClass;
import com.ralrolor.mobihelp.data.json.JsonGetter;
import com.ralrolor.mobihelp.data.json.JsonSetter;

@JsonClass("TicketCreateRequest")
public class TicketCreateRequest implements Request {
    private String description;
    private String attachmentFilePath;
    private String subject;
    private String username;
    private String email;

    /**
     * Values are stored exactly as given, with no trimming or validation, so an empty or malformed
     * email reaches the service unchanged.
     */
    @JsonSetter("email")
    public void setEmail(String email) {
        this.email = email;
    }

    @JsonGetter("attachmentFilePath")
    public String getAttachmentFilePath() {
        return attachmentFilePath;
    }

    @JsonGetter("email")
    public String getEmail() {
        return email;
    }

    @JsonGetter("description")
    public String getDescription() {
        return description;
    }

    @JsonGetter("subject")
    public String getSubject() {
        return subject;
    }

    @JsonGetter("username")
    public String getUsername() {
        return username;
    }

    @JsonSetter("description")
    public void setDescription(String description) {
        this.description = description;
    }

    @JsonSetter("subject")
    public void setSubject(String subject) {
        this.subject = subject;
    }

    @JsonSetter("username")
    public void setUsername(String username) {
        this.username = username;
    }

    @JsonSetter("attachmentFilePath")
    public void setAttachmentFilePath(String attachmentFilePath) {
        this.attachmentFilePath = attachmentFilePath;
    }
}
