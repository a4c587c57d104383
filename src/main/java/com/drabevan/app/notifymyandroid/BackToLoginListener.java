/*
 * Handles a dialog button press by logging two analytics events and finishing the signup activity,
 * which returns the user to the screen that started it.
 */
package com.drabevan.app.notifymyandroid;

import android.content.DialogInterface;

final class BackToLoginListener implements DialogInterface.OnClickListener {

    final SignupActivity signupActivity;

    BackToLoginListener(SignupActivity parentActivity)
    {
        signupActivity = parentActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        signupActivity.tracker.logEvent("app_flow", "action", "signup");
        signupActivity.tracker.logEvent("app_flow", "view_change", "back_to_login_from_signup");
        // Logging happens first because finish() tears down the activity that owns the tracker.
        signupActivity.finish();
    }
}
