/*
 * Sends one duration stats record for a user to the server's statsv_c path on a background thread
 * and ignores any reply. The constructor copies the user, time and duration, and doInBackground
 * posts them as "u", "t" and "s".
 */
package com.drabevan.app.notifymyandroid;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

final class CountStatsTask extends AsyncTask {
	final ViewNotifications notifications;
	private final Long duration;
	private final String user;
	private final Long time;
	
	public CountStatsTask(ViewNotifications activity, String userName, Long time, Long duration)
	{
		super();
		this.notifications = activity;
		// A null userName, time or duration throws NullPointerException here, before the task is
		// ever executed.
		this.user = new String(userName);
		this.time = time.longValue();
		this.duration = duration.longValue();
	}
	
	@Override
	protected final Object doInBackground(Object[] args) {
		// execute must be given a Context array, whose first element is used for the post; any
		// other array type throws ClassCastException.
		Context context = ((Context[]) args)[0];
		Map params = new HashMap();
		params.put("u", user);
		params.put("t", time.toString());
		params.put("s", duration.toString());
		ServerUtilities.postWithoutResponse("/privateapi/statsv_c", params, context);
		return null;
	}
}
