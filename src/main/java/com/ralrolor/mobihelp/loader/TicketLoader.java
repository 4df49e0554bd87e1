/*
 * Loads the recent tickets as a cursor and, in the same background pass, a map of unread note
 * counts per ticket.
 */
package com.ralrolor.mobihelp.loader;

import android.content.Context;
import android.database.Cursor;

import com.ralrolor.mobihelp.c.TicketDao;
import com.ralrolor.mobihelp.d.DbLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * The recent tickets, newest first, and the unread-note count of each.
 */
public class TicketLoader extends DbLoader<Cursor> {

    /**
     * Empty until the first load; each load replaces the whole map.
     */
    private Map unreadCounts = new HashMap();

    public TicketLoader(Context context) {
        super(context);
    }

    @Override
    public Cursor loadInBackground() {
        TicketDao dao = new TicketDao(getContext());
        unreadCounts = dao.getUnreadCountsByTicket();
        Cursor cursor = dao.queryRecentTickets();
        // getCount runs the query on the background thread, so the cursor comes back already
        // filled.
        cursor.getCount();
        return cursor;
    }

    public Map getUnreadCounts() {
        return unreadCounts;
    }
}
