/*
 * Names the ticket to close; its only field, the id, is read and written under the ticketId JSON
 * key and is null until set.
 */
package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.data.json.JsonClass;
import com.ralrolor.mobihelp.data.json.JsonGetter;
import com.ralrolor.mobihelp.data.json.JsonSetter;

@JsonClass("CloseTicketRequest")
public class CloseTicketRequest implements Request {

    private String ticketId;

    @JsonGetter("ticketId")
    public String getTicketId() {
        return ticketId;
    }

    @JsonSetter("ticketId")
    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }
}
