/*
 * Handles the login button: it logs a button-press analytics event and then, unless the activity
 * is already initialized, creates a LoginTask, stores it on the activity and runs it.
 */
package com.drabevan.app.notifymyandroid;

import android.view.View;

final class LoginClickListener implements View.OnClickListener {

	final NotifyMyAndroid activity;
	
	LoginClickListener(NotifyMyAndroid notifyMyAndroid)
	{
		super();
		this.activity = notifyMyAndroid;
	}
	
	@Override
	public final void onClick(View v) {
		activity.analyticsTracker.logEvent("ui_action", "button_press", "login");
		if (!activity.initialized)
		{
			activity.loginTask = new LoginTask(activity, (byte) 0);
			activity.loginTask.execute(new Void[0]);
		}
	}

}
