/*
 * Requests tickets from the service, carrying a timeOut value and an optional ticket id as JSON
 * fields.
 */
package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.data.json.JsonClass;
import com.ralrolor.mobihelp.data.json.JsonGetter;
import com.ralrolor.mobihelp.data.json.JsonSetter;

@JsonClass("FetchTicketsRequest")
public class FetchTicketsRequest implements Request {
    /**
     * Starts at 0 and ticketId starts null, and both stay that way in the message unless they are
     * set.
     */
    private long timeOut = 0;
    private String ticketId;

    @JsonGetter("timeOut")
    public long getTimeOut() {
        return timeOut;
    }

    @JsonGetter("ticketId")
    public String getTicketId() {
        return ticketId;
    }

    @JsonSetter("timeOut")
    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }

    @JsonSetter("ticketId")
    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }
}
