/*
 * Creates and versions the SQLite database named nma, which holds the notifications table;
 * NotificationDbAdapter opens the database through this helper.
 */
package com.drabevan.app.notifymyandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

final class NotificationDbHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on databases created under an
	 * older version.
	 */
	private static final int DATABASE_VERSION = 3;

	NotificationDbHelper(Context context) {
		super(context, "nma", null, DATABASE_VERSION);
	}

	@Override
	public final void onCreate(SQLiteDatabase database) {
		database .execSQL("create table notifications (_id integer primary key autoincrement default 0, realid integer not null, app text not null, event text not null, desc text not null, time unsigned integer not null, priority integer not null default 0, newflag integer not null default 0, url text not null default '');");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("NotificationsDbAdapter",
				"Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		// Version 1 tables first get the newflag and url columns added, but for every old version
		// the table is then dropped and recreated below, so stored notifications are lost either
		// way.
		if (oldVersion == 1){
			db.execSQL("ALTER TABLE notifications ADD COLUMN newflag integer not null default 0");
			db.execSQL("UPDATE notifications SET newflag = 0 ");
			db.execSQL("ALTER TABLE notifications ADD COLUMN url text not null default ''");
			db.execSQL("UPDATE notifications SET url = '' ");
		}
		db.execSQL("DROP TABLE IF EXISTS notifications");
		onCreate(db);
	}
}
