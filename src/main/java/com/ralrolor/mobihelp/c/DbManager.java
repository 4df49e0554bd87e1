/*
 * Gives subclasses one writable SQLite connection shared across the process. getDatabase opens it
 * lazily through the instance's DbOpenHelper and reopens it if it has been closed. clearAll
 * empties every table through the helper.
 */
package com.ralrolor.mobihelp.c;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DbManager {
    /**
     * The field is static, so all DbManager instances and subclasses share whichever connection
     * was opened first, even though each instance builds its own helper. volatile makes the
     * double-checked lazy assignment below visible to other threads.
     */
    private static volatile SQLiteDatabase database;
    private DbOpenHelper helper;
    private final Context context;

    public DbManager(Context context) {
        // Only the application context is kept, so the helper does not hold on to an Activity.
        this.context = context.getApplicationContext();
        helper = new DbOpenHelper(this, this.context);
    }

    protected SQLiteDatabase getDatabase() {
        // double-checked locking
        if(database == null) {
            synchronized(DbManager.class) {
                if(database == null) {
                    database = helper.getWritableDatabase();
                }
            }
        }
        
        // A connection closed elsewhere is replaced through this instance's helper, under the same
        // class lock.
        if(!database.isOpen()) {
            synchronized(DbManager.class) {
                if(!database.isOpen()) {
                    database = helper.getWritableDatabase();
                }
            }
        }
        
        return database;
    }

    public void clearAll() {
        if (helper != null) {
            helper.clearTables(getDatabase());
        }
    }
}
