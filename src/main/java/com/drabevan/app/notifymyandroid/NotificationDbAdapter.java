/*
 * Wraps the notifications table for inserts, queries, deletes and marking rows as read. open must
 * be called before any other method, because it creates the helper and the writable database they
 * all use; close releases the helper. Rows are addressed by the realid column, and newly inserted
 * rows start unread with newflag set to 1.
 */
package com.drabevan.app.notifymyandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class NotificationDbAdapter {

	private SQLiteDatabase database;
	private NotificationDbHelper helper;
	private final Context context;
	
	public NotificationDbAdapter(Context context)
	{
		this.context = context;
	}
	
	public final long insert(long realid, String app, String event, String desc, long time, int priority, String url) {
		ContentValues values = new ContentValues();
		values.put("realid", realid);
		values.put("app", app);
		values.put("event", event);
		values.put("desc", desc);
		values.put("time",time);
		values.put("priority", priority);
		values.put("url", url);
		values.put("newflag", 1);
		// Returns the new row id, or -1 if SQLite rejects the row; for example, a null app, event,
		// desc or url breaks a not-null column.
		return database.insert("notifications", null, values);
	}

	public final NotificationDbAdapter open() {
		helper = new NotificationDbHelper(this.context);
		database = helper.getWritableDatabase();
		return this;
	}

	public final boolean deleteByRealId(long realid)
	{
		// Returns true when at least one row was removed; every row sharing that realid is
		// deleted.
		return database.delete("notifications", "realid=" + realid, null) > 0;
	}

	public final Cursor findByRealId(long realid)
	{
		Cursor notifCursor = database.query(true, "notifications", new String[] {
				"_id", "realid", "app",
				"event", "desc", "time", "priority", "newflag", "url" }, "realid" + "=" + realid, null,
				null, null, null, null);
		if (notifCursor != null)
		{
			// The cursor is moved to its first row so callers can read columns directly; with no
			// match, it has no row to read.
			notifCursor.moveToFirst();
		}
		return notifCursor;
	}

	public final synchronized void close() {
		if (helper != null)
		{
			helper.close();
		}
	}

	public final boolean deleteAll()
	{
		return database.delete("notifications", null, null) > 0;
	}

	public final Cursor queryAll() {
		// Rows come back newest first, ordered by the time column.
		return database.query("notifications", new String[] { "_id",
				"realid", "app", "event", "desc", "time", "priority", "newflag", "url"}, null, null, null, null,
		"time" +  " DESC");
	}

	public final Cursor getLatestRealId() {
		// Returns at most one row, holding the highest stored realid, or an empty cursor when the
		// table is empty.
		return database.query("notifications", new String[] {"realid"}, null, null, null, null, "realid DESC", "1");
	}

	public final Cursor getAllRealIds() {
		return database.query("notifications", new String[] {"realid"}, null, null, null, null, "realid ASC");
	}

	public final boolean markAllRead() {
		ContentValues values = new ContentValues();
		values.put("newflag", 0);
		// Returns true if any row was updated, including rows already at 0; an empty table gives
		// false.
		return database.update("notifications", values, null, null) > 0;
	}

}
