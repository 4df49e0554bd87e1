/*
 * Creates, opens, upgrades and clears the MobiHelp SQLite database. onCreate builds seven tables
 * (tickets, notes, categories, folders, articles, retry_messages and tags) and an index on tags.
 * onOpen turns on foreign-key checks for each writable connection. onUpgrade runs step-by-step
 * migrations and then runs onCreate again to add any table a migration did not make. clearTables
 * empties all seven tables in one transaction and is reached through DbManager.clearAll.
 */
package com.ralrolor.mobihelp.c;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbOpenHelper extends SQLiteOpenHelper {

	final DbManager manager;
	DbOpenHelper(DbManager manager, Context context) {
		// The schema version is 5; raising it makes SQLiteOpenHelper call onUpgrade with the
		// stored version and the new one.
		super(context, "MobiHelp.db", null, 5);
		this.manager = manager;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Every statement uses IF NOT EXISTS, so onCreate can run again after migrate without
		// failing on tables that are already there.
		database.execSQL("CREATE TABLE IF NOT EXISTS tickets(_id INTEGER PRIMARY KEY,user_id INTEGER not null,status TEXT not null,created_at DATE not null,updated_at DATE not null,subject TEXT not null,description TEXT not null,attachment_file_path TEXT)");
		// Deleting a ticket removes its notes through ON DELETE CASCADE, but only while foreign
		// keys are on, as set in onOpen.
		database.execSQL("CREATE TABLE IF NOT EXISTS notes(_id INTEGER PRIMARY KEY,note_id INTEGER,ticket_id INTEGER REFERENCES tickets ON DELETE CASCADE,created_at DATE not null,body TEXT not null,unread INTEGER not null,pending INTEGER not null,incoming INTEGER not null,source INTEGER not null,retry INTEGER not null,attachment_file_path TEXT)");
        database.execSQL("CREATE TABLE IF NOT EXISTS categories(_id INTEGER PRIMARY KEY,category_name TEXT not null,position INTEGER not null)");
        database.execSQL("CREATE TABLE IF NOT EXISTS folders(_id INTEGER PRIMARY KEY,folder_name TEXT not null,position INTEGER not null,category_id INTEGER not null REFERENCES categories)");
        database.execSQL("CREATE TABLE IF NOT EXISTS articles(_id INTEGER PRIMARY KEY,folder_id INTEGER not null REFERENCES folders,title TEXT not null,description TEXT not null,position INTEGER not null)");
        database.execSQL("CREATE TABLE IF NOT EXISTS retry_messages(_id INTEGER PRIMARY KEY,message BLOB not null,message_name TEXT not null,created_at INTEGER not null,message_version TEXT not null)");
        database.execSQL("CREATE TABLE IF NOT EXISTS tags(_id INTEGER PRIMARY KEY,item_id INTEGER not null,item_type INTEGER not null,tag_name TEXT not null)");
        // The composite index serves lookups of tags by item id and item type together.
        database.execSQL("CREATE INDEX IF NOT EXISTS index_tags_by_type ON tags(item_id,item_type)");
	}

    @Override
    public void onOpen(SQLiteDatabase database) {
        super.onOpen(database);
        // SQLite turns foreign-key enforcement on per connection, so it is set on every open; a
        // read-only connection skips it.
        if(!database.isReadOnly()) {
            database.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        migrate(database, oldVersion, newVersion);
        // Running onCreate after the migration fills in any table that no step created, because
        // existing tables are skipped.
        onCreate(database);
	}

	final void clearTables(SQLiteDatabase database){
		// The deletes run as one transaction, so either every table is emptied or, if one delete
		// throws, none is.
		database.beginTransaction();
		try {
			// Child tables are emptied before their parents (notes before tickets, articles before
			// folders before categories), so the foreign-key checks set in onOpen do not stop a
			// delete.
			database.delete("notes", null, null);
			database.delete("tickets", null, null);
            database.delete("tags", null, null);
            database.delete("articles", null, null);
            database.delete("folders", null, null);
            database.delete("categories", null, null);
            database.delete("retry_messages", null, null);
            database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

    private void migrate(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Each step upgrades from version i to i+1. Example: from 2 to 5 runs cases 2, 3 and 4,
        // while from 1 runs cases 1 through 4. Any other i matches no case, and only the log lines
        // run.
        for (int i = oldVersion; i < newVersion; i++) {
            Log.i("MOBIHELP", "Migrating DB from version " + i + " to version " + newVersion);
            switch (i) {
                case 1:
                    database.execSQL("ALTER TABLE notes ADD COLUMN attachment_file_path TEXT");
                    break;
                case 2:
                    // Dropping articles discards its rows so it can be rebuilt with the folder
                    // reference, after categories and folders exist for it to point to.
                    database.execSQL("DROP TABLE IF EXISTS articles");
                    database.execSQL("CREATE TABLE IF NOT EXISTS categories(_id INTEGER PRIMARY KEY,category_name TEXT not null,position INTEGER not null)");
                    database.execSQL("CREATE TABLE IF NOT EXISTS folders(_id INTEGER PRIMARY KEY,folder_name TEXT not null,position INTEGER not null,category_id INTEGER not null REFERENCES categories)");
                    database.execSQL("CREATE TABLE IF NOT EXISTS articles(_id INTEGER PRIMARY KEY,folder_id INTEGER not null REFERENCES folders,title TEXT not null,description TEXT not null,position INTEGER not null)");
                    break;
                case 3:
                    database.execSQL("ALTER TABLE tickets ADD COLUMN attachment_file_path TEXT");
                    break;
                case 4:
                    database.execSQL("DROP TABLE IF EXISTS retry_messages");
                    database.execSQL("CREATE TABLE IF NOT EXISTS retry_messages(_id INTEGER PRIMARY KEY,message BLOB not null,message_name TEXT not null,created_at INTEGER not null,message_version TEXT not null)");
                    // SQLite cannot change a table's column constraints in place, so folders is
                    // renamed, rebuilt, refilled with the same ids and values, and then the old
                    // copy is dropped.
                    database.execSQL("ALTER TABLE folders RENAME TO folders_temp");
                    database.execSQL("CREATE TABLE IF NOT EXISTS folders(_id INTEGER PRIMARY KEY,folder_name TEXT not null,position INTEGER not null,category_id INTEGER not null REFERENCES categories)");
                    database.execSQL(foldersTableCopyColumns("folders_temp"));
                    database.execSQL("DROP TABLE IF EXISTS folders_temp");
                    break;
            }
            Log.i("MOBIHELP", "Db migrated from " + i + " to " + newVersion);
        }
    }

    private String foldersTableCopyColumns(String fromTable) {
        // The returned statement copies the four shared columns by name, so the new folders table
        // must keep these names.
        return "INSERT INTO folders(_id,folder_name,position,category_id) SELECT _id,folder_name,position,category_id FROM "
                + fromTable + ";";
    }
}
