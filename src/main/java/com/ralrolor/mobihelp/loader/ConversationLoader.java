/*
 * Reads a ticket and its notes through TicketDao on the background thread. While loading it
 * records which notes were unread, so the screen can mark them after it has changed their read
 * state. getTicket and getUnreadIds hold the values of the latest load.
 */
package com.ralrolor.mobihelp.loader;

import android.content.Context;
import android.database.Cursor;

import com.ralrolor.mobihelp.b.Note;
import com.ralrolor.mobihelp.b.Ticket;
import com.ralrolor.mobihelp.c.TicketDao;
import com.ralrolor.mobihelp.d.DbLoader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The notes of one ticket, oldest first, with the ticket itself and the ids of the notes that were
 * still unread when loaded.
 */
public class ConversationLoader extends DbLoader<List<Note>> {

    private final String ticketId;
    private Ticket ticket;
    /**
     * Starts empty, so getUnreadIds is never null before the first load.
     */
    private Set unreadIds = new HashSet();

    public ConversationLoader(Context context, String ticketId) {
        super(context);
        this.ticketId = ticketId;
    }

    @Override
    public List<Note> loadInBackground() {
        TicketDao dao = new TicketDao(getContext());
        ticket = dao.getTicket(ticketId);
        Cursor cursor = dao.queryNotesForTicket(ticketId);
        List<Note> notes = TicketDao.readNotes(cursor);
        // The cursor is closed once the notes are read, so the loader hands on no open cursor.
        cursor.close();
        // A fresh set is filled and then assigned, so getUnreadIds never returns a half-built set.
        Set unread = new HashSet();
        for (Note note : notes) {
            if (note.isUnread()) {
                unread.add(note.getId());
            }
        }
        unreadIds = unread;
        return notes;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public Set getUnreadIds() {
        return unreadIds;
    }
}
