/*
 * Opens settings from the list's menu, then sets the vibration slider and the quiet-hours start
 * through their dialogs and checks both the stored preference and the summary. openDialog clicks
 * the preference's row in the root adapter, because a DialogPreference only builds its dialog when
 * its row is clicked.
 */
package com.drabevan.app.notifymyandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.SeekBar;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The settings screen, opened from the list's menu. */
public class SettingsTest extends AppTestBase {

  private static Dialog openDialog(PreferencesActivity settings, String key) {
    PreferenceScreen screen = settings.getPreferenceScreen();
    DialogPreference preference = (DialogPreference) settings.findPreference(key);
    // If the key is not on the screen, no row is clicked and getDialog returns null.
    for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
      if (screen.getRootAdapter().getItem(i) == preference) {
        screen.onItemClick(null, null, i, 0);
      }
    }
    return preference.getDialog();
  }

  @Test
  public void sliderAndTimeValuesAreStoredAndSummarized() {
    storeLogin("settings", PASSWORD);
    userPrefs().edit().putLong("synced", Long.MAX_VALUE).commit();
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("quiethours", true).commit();
    ViewNotifications list = openList();
    // Menu item id 4 must be handled and must start PreferencesActivity, whose intent then builds
    // the settings activity.
    assertTrue(shadowOf(list).clickMenuItem(4));
    Intent next = shadowOf(list).getNextStartedActivity();
    assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());
    PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, next).setup().get();

    assertEquals("Vibration length: 5", settings.findPreference("vibrateIntensity").getSummary().toString());
    Dialog slider = openDialog(settings, "vibrateIntensity");
    ((SeekBar) slider.findViewById(R.id.seek_bar)).setProgress(7);
    ((AlertDialog) slider).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs the work the click posted before the stored value is read.
    idle();
    // Slider progress 7 is stored as 8 and the summary follows it, so the stored length is the
    // progress plus one.
    assertEquals(8, PreferenceManager.getDefaultSharedPreferences(app).getInt("vibrateIntensity", 0));
    assertEquals("Vibration length: 8", settings.findPreference("vibrateIntensity").getSummary().toString());

    assertEquals("Start\nCurrent: 11:00pm", settings.findPreference("quiet_start").getSummary().toString());
    AlertDialog time = (AlertDialog) openDialog(settings, "quiet_start");
    TimePicker picker = (TimePicker) shadowOf(time).getView();
    picker.setCurrentHour(14);
    picker.setCurrentMinute(5);
    time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    // The time is stored as hour:minute without zero padding (14:05 becomes "14:5"), while the
    // summary shows 12-hour time.
    assertEquals("14:5", PreferenceManager.getDefaultSharedPreferences(app).getString("quiet_start", null));
    assertEquals("Start\nCurrent: 2:05pm", settings.findPreference("quiet_start").getSummary().toString());
  }
}
