/*
 * Posts a user's notification count to the server's statsv path on a background thread and ignores
 * any reply, sending the user, count and time as "u", "o" and "t".
 */
package com.drabevan.app.notifymyandroid;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

final class StatsTask extends AsyncTask {
	final ViewNotifications notifications;
	private final String user;
	private final Integer count;
	private final Long time;
	
	/**
	 * A null userName, notificationCount or time throws NullPointerException here, before the task
	 * is executed.
	 */
	public StatsTask(ViewNotifications activity, String userName, Integer notificationCount, Long time)
	{
		super();
		this.notifications = activity;
		this.user = new String(userName);
		this.count = notificationCount.intValue();
		this.time = time.longValue();
	}
	
	@Override
	protected final Object doInBackground(Object[] args) {
		// execute must be given a Context array; its first element is used for the post, and any
		// other array type throws ClassCastException.
		Context context = ((Context[]) args)[0];
		Map params = new HashMap();
		params.put("u", user);
		params.put("o", count.toString());
		params.put("t", time.toString());
		ServerUtilities.postWithoutResponse("/privateapi/statsv", params, context);
		return null;
	}
}
