/*
 * Lists the current user's stored Message rows through an ArrayAdapter, each row showing the
 * recipient, the body, a time and a status label. refresh replaces the adapter's contents with a
 * fresh query on the user id, sorted by id from highest to lowest. It runs once when the view is
 * built, may be called again by the activity, and does nothing before the adapter exists.
 */
package com.weltenix.imnotme.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weltenix.imnotme.R;
import com.weltenix.imnotme.Server;
import com.weltenix.imnotme.db.Message;

import java.text.DateFormat;
import java.util.Date;

/**
 * The sent-messages history: this user's stored messages, newest first. The clear_history menu
 * item is handled by MainActivity, which calls refresh() after it changes the store.
 */
public class SentMessagesFragment extends DrawerFragment {
    private ArrayAdapter<Message> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sent_messages, container, false);
        // statuses is indexed by message.status, so the array needs an entry for every status
        // value that is stored.
        final String[] statuses = getResources().getStringArray(R.array.history_statuses);
        final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        mAdapter = new ArrayAdapter<Message>(getActivity(), R.layout.row_sent_message) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // The row the list hands back for recycling is reused; a new row is inflated only
                // when there is none.
                if (row == null)
                    row = LayoutInflater.from(getContext()).inflate(R.layout.row_sent_message, parent, false);
                Message message = getItem(position);
                ((TextView) row.findViewById(R.id.recipient)).setText(getString(R.string.history_to, message.recipient));
                ((TextView) row.findViewById(R.id.body)).setText(message.body);
                // A scheduled message shows when it goes out, any other when it was sent.
                Date time = message.status == Message.STATUS_SCHEDULED ? new Date(message.timeToSend) : message.sendTime;
                ((TextView) row.findViewById(R.id.info)).setText(dateFormat.format(time) + "  " + statuses[message.status]);
                return row;
            }
        };
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setEmptyView(view.findViewById(R.id.empty));
        list.setAdapter(mAdapter);
        refresh();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sent_messages, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /** Reloads this user's messages from the store. */
    public void refresh() {
        if (mAdapter == null)
            return;
        mAdapter.clear();
        // Clearing before addAll means repeated refreshes never duplicate rows. The user id is
        // passed as a bound argument to the user_id=? clause.
        mAdapter.addAll(Message.find(Message.class, "user_id=?",
                new String[]{Server.getInstance(getActivity()).getUserId()}, null, "id desc", null));
    }
}
