/*
 * Keeps support tickets and their notes in the local SQLite database and turns server JSON into
 * rows. insertTicket and updateTicket write tickets; insertNotes adds server notes in one
 * transaction, skipping private ones and ids already stored, and saveNote writes a note built on
 * the device. Unread state lives in the notes' unread column: markNotesRead clears it for a
 * ticket, refreshLastNoteUnread raises it on the newest note, and two queries count it. readTicket
 * and readNotes map cursors back to Ticket and Note objects. saveNote and a successful
 * insertTicket notify observers of ticketsUri, and saveNote also notifies notesUri.
 */
package com.ralrolor.mobihelp.c;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;

import com.ralrolor.mobihelp.b.Note;
import com.ralrolor.mobihelp.b.Ticket;
import com.ralrolor.mobihelp.data.MobihelpUtils;
import com.ralrolor.mobihelp.image.AttachmentHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketDao extends DbManager {

	/**
	 * Application context, used for the ContentResolver and for attachment image downloads.
	 */
	private Context mContext;
	public static final Uri ticketsUri = Uri.parse("sqlite://com.ralrolor.mobihelp.model/tickets");
	public static final Uri notesUri= Uri.parse("sqlite://com.ralrolor.mobihelp.model/notes");

	/**
	 * Order matters because readNotes reads by these positions, e.g. index 5 is unread and index 6
	 * is pending, so change both together.
	 */
	public static final String[] noteColumns = { "_id",
			"note_id", "created_at", "body",
			"incoming", "unread", "pending",
			"source", "retry", "ticket_id",
			"attachment_file_path" };

	public TicketDao(Context context) {
		super(context);
		mContext = context.getApplicationContext();
	}

	/**
	 * 172800000 ms is 48 hours. The time is switched to GMT before formatting, so the RFC 3339
	 * text carries UTC clock time for SQLite's datetime() to parse.
	 */
	private static String formatCutoffTime() {
		long twoDaysAgoMillis = System.currentTimeMillis() - 172800000L;
		Time t = new Time();
		t.set(twoDaysAgoMillis);
		t.switchTimezone("GMT");
		return t.format3339(false);
	}

	/**
	 * Keeps every ticket except those with status 5 whose updated_at is more than two days old;
	 * closeTicket sets that status. Rows come newest update first.
	 */
	public Cursor queryRecentTickets() {
		String selectionClause = " NOT(status == 5 AND datetime(updated_at) < datetime('"
				+ formatCutoffTime() + "'))";

		return getDatabase().query(
				"tickets",
				new String[] { "_id", "subject",
						"description", "status",
						"updated_at", "user_id" },
				selectionClause, null, null, null,
				"updated_at DESC");
	}

	/**
	 * Notes are ordered by creation time converted to local time.
	 */
	public Cursor queryNotesForTicket(String ticket) {
		String selectionClause = "ticket_id=?";
		return getDatabase().query(
				"notes",
				noteColumns,
				selectionClause,
				new String[] { ticket },
				null,
				null,
				"datetime(created_at,\"localtime\")");
	}

	/**
	 * Reads the note_id column of the notes table into a set; insertNotes checks server note ids
	 * against it before inserting.
	 */
	public Set getNoteIds(String ticket) {
		Cursor noteIdCursor = getDatabase().query(
				"notes",
				new String[] { "note_id" },
				null, null, null, null, null);
		Set noteIds = new HashSet();
		while (noteIdCursor.moveToNext()) {
			noteIds.add(noteIdCursor.getString(0));
		}
		noteIdCursor.close();
		return noteIds;
	}

	/**
	 * Clears unread on every note of the ticket; no observers are notified.
	 */
	public void markNotesRead(String ticketNo) {
		getDatabase().execSQL(
				"update notes set unread=0 where ticket_id = ?",
				new Object[] { ticketNo });
	}

	public Set getTicketIds() {
		Cursor ticketIdCursor = getDatabase().query(
				"tickets",
				new String[] { "_id" },
				null, null, null, null, null);
		Set ticketIds = new HashSet();
		while (ticketIdCursor.moveToNext()) {
			ticketIds.add(ticketIdCursor.getString(0));
		}
		ticketIdCursor.close();
		return ticketIds;
	}

	/**
	 * Status 5 is the value queryRecentTickets hides once updated_at is more than two days old.
	 */
	public void closeTicket(String ticketId) {
		String updateQuery = "UPDATE tickets SET status = (5) WHERE _id = ?";
		getDatabase().execSQL(updateQuery, new Object[] { ticketId });
	}

	/**
	 * Booleans are stored as "1" or "0", matching the getInt(...) == 1 checks in readNotes.
	 */
	public long saveNote(Note note) {
		long code;
		ContentValues cv = new ContentValues();
		cv.put("ticket_id", note.getTicketId());
		cv.put("created_at", note.getCreatedAt());
		cv.put("body", note.getBody());
		cv.put("incoming", note.isIncoming() ? "1" : "0");
		cv.put("pending", note.isPending() ? "1" : "0");
		cv.put("unread", note.isUnread() ? "1" : "0");
		cv.put("source", note.getSource());
		cv.put("retry", note.isRetry() ? "1" : "0");
		// The path is written only when it is non-empty, so an update without one keeps the stored
		// path.
		if(note.getAttachmentFilePath() != null && !note.getAttachmentFilePath().isEmpty()) cv.put("attachment_file_path", note.getAttachmentFilePath());
		
		// With no id, the note is inserted and the new row id, or -1 on failure, is returned. With
		// an id, the id must parse as a long, is used as the _id to update and is returned as is;
		// note_id is written only on this branch.
		if (note.getId() == null || note.getId().isEmpty()) {
			code = getDatabase().insert("notes", null, cv);
		}else{
			code = Long.parseLong(note.getId());
			cv.put("note_id", note.getNoteId());
			getDatabase().update("notes", cv,
					"_id=" + code, null);
		}
		// Both URIs are notified whichever branch ran.
		mContext.getContentResolver().notifyChange(ticketsUri, null);
		mContext.getContentResolver().notifyChange(notesUri, null);
		return code;
	}
	
	/**
	 * Returns how many notes were inserted: all of them, or 0 when one fails and the batch is rolled
	 * back. Notes that are private, or whose id is already stored, are skipped.
	 */
	public int insertNotes(JSONArray notesArray, String ticketId) {
		int count = 0;
		// Loaded before the transaction begins.
		Set noteIds = getNoteIds(ticketId);
		SQLiteStatement statement = getDatabase().compileStatement(
				"INSERT OR REPLACE INTO notes(note_id,ticket_id,created_at,body,unread,pending,incoming,source,retry,attachment_file_path)"
						+ " VALUES (?,?,?,?,?,?,?,?,?,?);");

		try {
			getDatabase().beginTransaction();
			for (int i = 0; i < notesArray.length(); i++) {
				JSONObject jsonNote = notesArray.getJSONObject(i);
				JSONObject note = jsonNote.getJSONObject("note");
				// Any value of private other than the exact text "false" skips the note, as does
				// an id that is already stored.
				if (!note.getString("private").equals("false")
						|| noteIds.contains(note.getString("id"))) {
					continue;
				}
				// Counted before execute; if a later statement fails, the catch resets count.
				count++;
				statement.clearBindings();
				boolean isIncoming = note.getString("incoming")
						.equalsIgnoreCase("true");
				statement.bindString(1, note.getString("id"));
				statement.bindString(2, ticketId);
				statement.bindString(3, MobihelpUtils.toUtcTimestamp(note.getString("created_at")));
				statement.bindString(4, note.getString("body"));
				// A support reply (incoming) is stored unread; the user's own note is stored read.
				statement.bindString(5, isIncoming ? "1" : "0");
				statement.bindString(6, "0");
				statement.bindString(7, isIncoming ? "1" : "0");
				statement.bindString(8, String.valueOf(note.getInt("source")));
				statement.bindString(9, "0");
				// Parameter 10 stays NULL after clearBindings unless this is an incoming note
				// whose first attachment is an image that downloads; later attachments are
				// ignored.
				String imgUrlFile = null;
				if(isIncoming){
					JSONArray attachments = note.getJSONArray("attachments");
					if(attachments.length() > 0){
						String attachmentUrlStr = attachments.getJSONObject(0)
							.getString("attachment_url");
						if(mContext != null && AttachmentHelper.isImageUri(attachmentUrlStr)){
							// The path that downloadImage returns is stored; a null result leaves
							// the column NULL.
							imgUrlFile = AttachmentHelper.downloadImage(mContext, attachmentUrlStr);
						}
					}

					if(imgUrlFile!= null){
						statement.bindString(10, imgUrlFile);
					}
				}
				statement.execute();
			}
			getDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			// The whole batch is rolled back, so none of the notes counts as inserted.
			count = 0;
			Log.e("MOBIHELP", "Failed to insert notes of ticket " + ticketId, e);
		} finally {
			// If setTransactionSuccessful was not reached, endTransaction rolls the whole batch
			// back.
			getDatabase().endTransaction();
			statement.close();
		}
		return count;
	}

	/**
	 * Returns 0 on success and -1 when insert reports -1 or throws. A missing JSON key throws
	 * JSONException before anything is written, and observers are notified only on success.
	 */
	public long insertTicket(JSONObject ticket) throws JSONException {
		ContentValues cv = new ContentValues();
		cv.put("_id", ticket.getString("display_id"));
		cv.put("status", ticket.getString("status"));
		cv.put("subject", ticket.getString("subject"));
		cv.put("description", ticket.getString("description"));
		String createTs = MobihelpUtils.toUtcTimestamp(ticket.getString("created_at"));
		String updateTs = MobihelpUtils.toUtcTimestamp(ticket.getString("updated_at"));
		cv.put("created_at", createTs);
		cv.put("updated_at", updateTs);
		cv.put("user_id", ticket.getString("requester_id"));
		// optString yields an empty string when EXTRA_FILE_PATH is absent, so the column is then
		// left out.
		if(!ticket.optString("EXTRA_FILE_PATH").isEmpty()) cv.put("attachment_file_path", ticket.getString("EXTRA_FILE_PATH"));
		try {
			if (getDatabase().insert("tickets", null, cv) != -1) {
				mContext.getContentResolver().notifyChange(ticketsUri, null);
				return 0;
			}else{
				Log.d("MOBIHELP", "Failed to insert existing ticket");
				return -1;
			}
		} catch (Exception e) {
			Log.d("MOBIHELP", "Failed to insert existing ticket");
			return -1;
		}
	}
	
	public boolean updateTicket(JSONObject ticket) throws JSONException {
		ContentValues cv = new ContentValues();
		String ticketId = ticket.getString("display_id");
		String status = ticket.getString("status");
		// Must run before the update below: refreshLastNoteUnread marks the last note unread only
		// while the stored status is not 4, so it fires on the change to 4, e.g. stored 2 and
		// incoming 4. Run after the update, it would find 4 and change nothing.
		if (status.equalsIgnoreCase("4")) {
			refreshLastNoteUnread(ticketId);
		}

		cv.put("status", ticket.getString("status"));
		cv.put("subject", ticket.getString("subject"));
		cv.put("description", ticket.getString("description"));
		String createTs = MobihelpUtils.toUtcTimestamp(ticket.getString("created_at"));
		String updateTs = MobihelpUtils.toUtcTimestamp(ticket.getString("updated_at"));
		cv.put("created_at", createTs);
		cv.put("updated_at", updateTs);
		cv.put("user_id", ticket.getString("requester_id"));

		// The ticket must already be stored. An unchanged updated_at means there is nothing to
		// write, so the method returns false; otherwise it returns true once the update runs, or
		// false if it throws.
		if (updateTs != null && updateTs.equals(getTicket(ticketId).getUpdatedAt())) {
			return false;
		} else {
			try {
				getDatabase().update("tickets", cv,
						"_id=?", new String[]{ticketId});
				return true;
			} catch (Exception e) {
				Log.e("MOBIHELP", "Failed to update existing ticket "+ticketId, e);
			}
		}
		return false;
	}

	/**
	 * Returns null when no row has this id.
	 */
	public Ticket getTicket(String ticketId) {
		Cursor cursor = getDatabase().query(
				"tickets",
				new String[] { 
				"_id", "status",
						"subject", "description",
						"created_at", "updated_at", "attachment_file_path" },
				"_id = ? ",
				new String[] { ticketId }, null, null, null);
		Ticket ticket = readTicket(cursor);
		cursor.close();
		return ticket;
	}

	/**
	 * Reads only the first row, by column name, so the cursor must include all seven columns that
	 * getTicket selects.
	 */
	public static Ticket readTicket(Cursor c) {
		Ticket ticket =null;
		if (c != null && !c.isClosed() && c.moveToFirst()){
			ticket = new Ticket();
			ticket.setTicketId(c.getLong(c.getColumnIndex("_id")));
			ticket.setDescription(c.getString(c.getColumnIndex("description")));
			ticket.setSubject(c.getString(c.getColumnIndex("subject")));
			ticket.setStatus(c.getString(c.getColumnIndex("status")));
			ticket.setCreatedAt(c.getString(c.getColumnIndex("created_at")));
			ticket.setUpdatedAt(c.getString(c.getColumnIndex("updated_at")));
			ticket.setAttachmentFilePath(c.getString(c.getColumnIndex("attachment_file_path")));
		}
		return ticket;
	}

	// Reads notes by the column positions of noteColumns.
	public static List readNotes(Cursor c) {
		// moveToNext starts from the cursor's current position, so a fresh cursor yields every row
		// and an exhausted one yields an empty list.
		List notes = new ArrayList();
		if (c != null && !c.isClosed()) {
			while (c.moveToNext()) {
				Note note = new Note();
				boolean isRetry = false;
				note.setId(c.getString(0));
				note.setNoteId(c.getString(1));
				note.setTicketId(c.getString(9));
				note.setBody(c.getString(3));
				note.setCreatedAt(c.getString(2));
				// Each flag is true only for the stored value 1.
				note.setIncoming(c.getInt(4) == 1);
				note.setPending(c.getInt(6) == 1);
				note.setUnread(c.getInt(5) == 1);
				note.setSource(c.getString(7));
				if (c.getInt(8) == 1) {
					isRetry = true;
				}
				note.setRetry(isRetry);
				note.setAttachmentFilePath(c.getString(10));
				notes.add(note);
			}
		}
		return notes;
	}
	
	/**
	 * Sets unread = 1 on the ticket's note with the highest _id, but only while the stored
	 * ticket's status is not 4; otherwise unread keeps its value. A ticket with no notes changes
	 * nothing.
	 */
	public void refreshLastNoteUnread(String ticketNo) {
		SQLiteStatement statement = getDatabase()
				.compileStatement(
						" UPDATE notes SET unread = ( CASE  WHEN ( SELECT 1 FROM tickets WHERE status != 4 AND _id = ?  ) == 1  THEN  1 ELSE unread END ) WHERE _id = ( SELECT MAX( _id ) FROM notes WHERE ticket_id = ? )");
		statement.clearBindings();
		statement.bindString(1, ticketNo);
		statement.bindString(2, ticketNo);
		statement.execute();
		statement.close();
	}

	/**
	 * Returns one row with one column: the number of unread notes across all tickets.
	 */
	public Cursor queryUnreadCount() {
		String selectionClause = " unread = 1 ";
		return getDatabase().query("notes",
				new String[] { "COUNT(1)" }, selectionClause, null, null, null, null);
	}

	/**
	 * Groups unread notes by ticket_id and maps each ticket id to its count as a string; tickets
	 * with no unread notes are absent from the map.
	 */
	public Map getUnreadCountsByTicket() {
		String selectionClause = " unread = 1 ";
		String ticketColumn = "ticket_id";
		Cursor c = getDatabase().query("notes",
				new String[] { ticketColumn, "COUNT(1)" }, selectionClause,
				null, ticketColumn, null, null);
		Map ticketCounts = new HashMap();
		while (c.moveToNext()) {
			ticketCounts.put(c.getString(0), c.getString(1));
		}
		c.close();
		return ticketCounts;
	}

}
