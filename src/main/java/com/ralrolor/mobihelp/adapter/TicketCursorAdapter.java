package com.ralrolor.mobihelp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrolor.mobihelp.R;

import java.util.HashMap;
import java.util.Map;

/**
 * One row per ticket: its subject and, when it has unread notes, their count.
 */
public class TicketCursorAdapter extends CursorAdapter {

    private Map unreadCounts;

    public TicketCursorAdapter(Context context, Cursor cursor, int flags, Map unreadCounts) {
        super(context, cursor, flags);
        setUnreadCounts(unreadCounts);
    }

    /**
     * Maps a ticket id to its unread count, both as strings; null means none.
     */
    public void setUnreadCounts(Map unreadCounts) {
        this.unreadCounts = unreadCounts != null ? unreadCounts : new HashMap();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.mobihelp_listitem_ticket, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView subject = (TextView) view.findViewById(R.id.mobihelp_ticket_listitem_subject);
        TextView counter = (TextView) view.findViewById(R.id.mobihelp_ticket_listitem_unread_counter);
        subject.setText(cursor.getString(cursor.getColumnIndex("subject")));
        Object count = unreadCounts.get(cursor.getString(cursor.getColumnIndex("_id")));
        counter.setText(count != null ? count.toString() : "");
        counter.setVisibility(count != null ? View.VISIBLE : View.GONE);
    }
}
