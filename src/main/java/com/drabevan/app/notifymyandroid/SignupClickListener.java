/*
 * Handles the signup button by logging a button-press analytics event and then starting
 * SignupActivity from the owning activity, building the intent with the activity's stored
 * application context.
 */
package com.drabevan.app.notifymyandroid;

import android.content.Intent;
import android.view.View;

final class SignupClickListener implements View.OnClickListener {
	
	final NotifyMyAndroid activity;
	
	SignupClickListener(NotifyMyAndroid notifyMyAndroid)
	{
		super();
		this.activity = notifyMyAndroid;
	}

	@Override
	public final void onClick(View v) {
		activity.analyticsTracker.logEvent("ui_action", "button_press", "signup");
		Intent i = new Intent(activity.appContext, SignupActivity.class);
		activity.startActivity(i);
	}

}
