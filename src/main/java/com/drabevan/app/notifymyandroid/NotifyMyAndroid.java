/*
 * Launch screen. When UserInfoFile already holds a username, a password and the authenticated
 * flag, it goes straight to ViewNotifications; otherwise it shows the login form with any saved
 * values filled in. Before that it loads the default preference values and rewrites any ringtone
 * preference still holding "defaultRingtone" as the system default notification URI. Login and
 * sign-up clicks go to LoginClickListener and SignupClickListener, which receive this activity.
 * The LoginTask created for the form is cancelled when the activity is destroyed.
 */
package com.drabevan.app.notifymyandroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.bp;

public class NotifyMyAndroid extends SherlockActivity {

    boolean initialized;

    // Keeps track of if user is signed in
    boolean authenticated;

    /**
     * Created only on the login-form path, so it stays null when login is skipped; onDestroy
     * checks for that.
     */
    LoginTask loginTask;

    // Placeholder for Progress Dialog
    ProgressDialog progressDialog;

    // Access to preferences
    SharedPreferences userPrefs;

    EditText usernameField;
    EditText passwordField;

    Button loginButton;
    Button registerButton;

    // Context
    Context appContext;

    // Google Analytics
    bp analyticsTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature((long) Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setTitle("Notify My Android");
        getWindow().setWindowAnimations(android.R.anim.fade_in);

        // The user cannot dismiss the dialog by Back or by touching outside it, and it shows an
        // indeterminate spinner; onPause cancels it if it is showing.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);

        appContext = this;
        com.google.analytics.tracking.android.p.a().a(appContext);
        analyticsTracker = com.google.analytics.tracking.android.p.b();

        // With readAgain false, the defaults from R.xml.preferences are written only if this has
        // not been done before, so values the user changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        migrateRingtoneSettings();

        initialized = false;
        authenticated = false;
        userPrefs = getSharedPreferences("UserInfoFile", 0);
        String username = userPrefs.getString("username", null);
        String password = userPrefs.getString("password", null);
        authenticated = userPrefs.getBoolean("authenticated", false);
        if (username != null && password != null && authenticated) {
            analyticsTracker.logEvent("app_flow", "view_change", "skip_login");
            // openViewNotifications finishes this activity, so setContentView is never called on
            // this path and the form fields stay null. onResume relies on its null checks for that
            // case.
            openViewNotifications();
        } else {
            setContentView(R.layout.main);
            getWindow().setWindowAnimations(android.R.anim.fade_in);

            loginTask = new LoginTask(this, (byte) 0);

            usernameField = (EditText) findViewById(R.id.loginText);
            passwordField = (EditText) findViewById(R.id.passwordText);

            loginButton = (Button) findViewById(R.id.loginButton);
            registerButton = (Button) findViewById(R.id.registerButton);

            loginButton.setOnClickListener(new LoginClickListener(this));
            registerButton.setOnClickListener(new SignupClickListener(this));

            // Values are restored only when present, so a user whose password was stored but who
            // is not authenticated sees both fields prefilled.
            if (username != null)
                usernameField.setText(username);
            if (password != null)
                passwordField.setText(password);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loginTask != null)
            loginTask.cancel(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        userPrefs = getSharedPreferences("UserInfoFile", 0);
        String username = userPrefs.getString("username", null);
        // When no username is stored, both fields are emptied and the username field takes focus.
        // The checks cover the skip-login path, where the fields were never looked up.
        if (username == null) {
            if (usernameField != null) {
                usernameField.setText("");
                usernameField.requestFocus();
            }
            if (passwordField != null)
                passwordField.setText("");
        }
    }

    /**
     * Starts NMAStartupSvc, whose handler registers the device for push messages and tells the
     * server.
     */
    final void registerDeviceWithNma2LA() {
        startService(new Intent(appContext, NMAStartupSvc.class));
    }

    protected final void openViewNotifications() {
        startActivity(new Intent(appContext, ViewNotifications.class));
        // Finishing removes this screen from the back stack, so Back from the notification list
        // does not return to the login form.
        this.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        com.google.analytics.tracking.android.p.a().a(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        com.google.analytics.tracking.android.p.a().b(this);
    }

    /**
     * Replaces the literal value "defaultRingtone" in the general ringtone key and each
     * per-priority key with the system default notification URI, because GCMIntentService passes
     * these values to Uri.parse. Keys holding anything else, or unset keys read as "", are left
     * alone.
     */
    private void migrateRingtoneSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String [] keys = {"ringtone","emergency_ringtone","high_ringtone","normal_ringtone","moderate_ringtone","verylow_ringtone"};
        for (int i=0;i < keys.length;i++) {
            String oldRingtone = prefs.getString(keys[i], "");
            if (oldRingtone.length() > 0 && oldRingtone.equals("defaultRingtone")) {
                Uri defaultRingtoneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                // Each changed key is committed on its own, so a failure part-way keeps the keys
                // already rewritten.
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString(keys[i], defaultRingtoneUri.toString());
                prefsEditor.commit();
            }
        }
    }
}
