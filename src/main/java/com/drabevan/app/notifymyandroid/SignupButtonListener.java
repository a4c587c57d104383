/*
 * Starts the signup flow when the signup button is pressed. It logs an analytics event and then
 * hands off to the activity's validation and signup routine.
 */
package com.drabevan.app.notifymyandroid;

import android.view.View;

final class SignupButtonListener implements View.OnClickListener {

    final SignupActivity signupActivity;

    SignupButtonListener(SignupActivity parentActivity)
    {
        signupActivity = parentActivity;
    }

    @Override
    public final void onClick(View view)
    {
        signupActivity.tracker.logEvent("ui_action", "button_press", "signup");
        // The static helper receives the activity explicitly, since this listener holds the only
        // reference.
        SignupActivity.validateAndSignup(signupActivity);
    }
}
