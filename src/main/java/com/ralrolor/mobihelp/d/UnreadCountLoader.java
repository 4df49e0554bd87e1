package com.ralrolor.mobihelp.d;

import android.content.Context;

import com.ralrolor.mobihelp.c.TicketDao;
import com.ralrolor.mobihelp.data.AppSettings;
import com.ralrolor.mobihelp.data.MobihelpUtils;

/**
 * The unread-notes count shown on "My conversations".
 */
public class UnreadCountLoader extends DbLoader<Integer> {

    public UnreadCountLoader(Context context) {
        super(context);
    }

    @Override
    public Integer loadInBackground() {
        return MobihelpUtils.countUnreadNotes(new TicketDao(getContext()), new AppSettings(getContext()));
    }
}
