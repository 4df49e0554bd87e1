/*
 * Stores outgoing messages in the retry_messages table so they can be sent again later. It
 * inherits the shared connection from DbManager. addMessage stamps each row with the current time
 * and a fixed version string, getAll returns the rows oldest first, and deleteMessage removes a
 * row by _id. Both write methods report 0 or -1 instead of the raw database result.
 */
package com.ralrolor.mobihelp.c;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class RetryMessageStore extends DbManager {

    /**
     * The URI is only a constant here; no method in this class reads it.
     */
    public static final Uri CONTENT_URI = Uri.parse("sqlite://com.ralrolor.mobihelp.model/retry_messages");

    public RetryMessageStore(final Context context) {
        super(context);
    }
    
    public Cursor getAll() {
        // The caller owns the returned Cursor and must close it; rows come back in created_at
        // order, oldest first.
        return getDatabase().query("retry_messages",
                new String[] { "_id", "message", "message_name", "created_at", "message_version" },
                null, null, null, null, "created_at ASC");
    }
 
    public int addMessage(final String data, final String name) {
        final ContentValues values = new ContentValues();
        values.put("message", data);
        values.put("message_name", name);
        values.put("created_at", System.currentTimeMillis());
        values.put("message_version", "1.5.4");
        final long id = getDatabase().insert("retry_messages", null, values);
        // SQLiteDatabase.insert returns -1 when the row could not be written, and that case is
        // mapped to -1 here.
        if (id != -1) {
            return 0;
        }
        return -1;
    }
    
    public int deleteMessage(final int messageId) {
        final String[] ids = new String[] { String.valueOf(messageId) };
        final int affected = getDatabase().delete("retry_messages", " _id = ? ", ids);
        // delete returns the count of rows it removed, which is never negative, so a delete that
        // matches no row still returns 0.
        if (affected >= 0) {
            return 0;
        } 
        return -1;
    }
}
