/*
 * Shows the app's settings screen, built from the preferences XML resource, with the app name as
 * both action bar and window title. onStart and onStop hand this activity to the p.a() calls as a
 * pair.
 */
package com.drabevan.app.notifymyandroid;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PreferencesActivity extends SherlockPreferenceActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSupportActionBar().setTitle("Notify My Android");
    setTitle("Notify My Android");
    addPreferencesFromResource(R.xml.preferences);
  }

  @Override
  protected void onStart(){
    super.onStart();
    com.google.analytics.tracking.android.p.a().a(this);
  }

  @Override
  protected void onStop(){
    super.onStop();
    com.google.analytics.tracking.android.p.a().b(this);
  }
}
