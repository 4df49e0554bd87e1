package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.core.json.JsonClass;
import com.ralrolor.mobihelp.core.json.JsonGetter;
import com.ralrolor.mobihelp.core.json.JsonSetter;

/**
 * Fetches tickets. timeOut defaults to 0, and ticketId may be null.
 */
@JsonClass(name = "FetchTicketsRequest")
public class FetchTicketsRequest implements Request {
    private long timeOut = 0;
    private String ticketId;

    @JsonGetter(name = "timeOut")
    public long getTimeOut() {
        return timeOut;
    }

    @JsonGetter(name = "ticketId")
    public String getTicketId() {
        return ticketId;
    }

    @JsonSetter(name = "timeOut")
    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }

    @JsonSetter(name = "ticketId")
    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }
}
