package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.core.json.JsonClass;
import com.ralrolor.mobihelp.core.json.JsonGetter;
import com.ralrolor.mobihelp.core.json.JsonSetter;

/**
 * Closes one ticket. The ticket id is carried as a string.
 */
@JsonClass(name = "CloseTicketRequest")
public class CloseTicketRequest implements Request {

    private String ticketId;

    @JsonGetter(name = "ticketId")
    public String getTicketId() {
        return ticketId;
    }

    @JsonSetter(name = "ticketId")
    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }
}
