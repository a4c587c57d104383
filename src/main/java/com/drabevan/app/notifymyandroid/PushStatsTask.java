package com.drabevan.app.notifymyandroid;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts one stats record in the background and ignores any reply. User, time, error count and
 * payload are sent as "u", "t", "e" and "p".
 */
final class PushStatsTask extends AsyncTask {
	final ViewNotifications notifications;
	private final Integer errors;
	private final String user;
	private final String payload;
	private final Long time;
	
	/**
	 * size is a String and is sent as "p" unchanged. A null userName or size throws
	 * NullPointerException here, in the constructor.
	 */
	public PushStatsTask(ViewNotifications context, String userName, Long timePeriod, Integer error, String size)
	{
		super();
		this.notifications = context;
		this.user = new String(userName);
		this.time = timePeriod.longValue();
		this.errors = error.intValue();
		this.payload = new String(size);
	}
	
	@Override
	protected final Object doInBackground(Object[] args) {
		// execute must be given a Context array with at least one element. Any other array type
		// throws ClassCastException.
		Context context = ((Context[]) args)[0];
		Map params = new HashMap();
		params.put("u", user);
		params.put("t", time.toString());
		params.put("e", errors.toString());
		params.put("p", payload);
		ServerUtilities.postWithoutResponse("/privateapi/statsv_p", params, context);
		return null;
	}
}
