package com.drabevan.app.notifymyandroid;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts one stats record in the background and ignores any reply. User, time, event code and
 * payload are sent as "u", "t", "e" and "p".
 */
final class PushStatsTask extends AsyncTask {
	final ViewNotifications notifications;
	private final Integer event;
	private final String user;
	private final String payload;
	private final Long time;
	
	/**
	 * payload is a String and is sent as "p" unchanged. A null userName or payload throws
	 * NullPointerException here, in the constructor.
	 */
	public PushStatsTask(ViewNotifications activity, String userName, Long time, Integer event, String payload)
	{
		super();
		this.notifications = activity;
		this.user = new String(userName);
		this.time = time.longValue();
		this.event = event.intValue();
		this.payload = new String(payload);
	}
	
	@Override
	protected final Object doInBackground(Object[] args) {
		// execute must be given a Context array with at least one element. Any other array type
		// throws ClassCastException.
		Context context = ((Context[]) args)[0];
		Map params = new HashMap();
		params.put("u", user);
		params.put("t", time.toString());
		params.put("e", event.toString());
		params.put("p", payload);
		ServerUtilities.postWithoutResponse("/privateapi/statsv_p", params, context);
		return null;
	}
}
