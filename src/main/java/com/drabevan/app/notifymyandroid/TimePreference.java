/*
 * A dialog preference that stores a time of day as an "H:M" string. onSetInitialValue parses the
 * stored or default string into hour and minute. The dialog shows them in a TimePicker, and a
 * positive close writes the picked time back if the change listener accepts it. The summary
 * appends the time in 12-hour form.
 */
package com.drabevan.app.notifymyandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

public class TimePreference extends DialogPreference {

  /**
   * hour and minute hold the time shown in the summary and picker; they stay 0:00 until
   * onSetInitialValue parses a value.
   */
  private int hour = 0;
  private int minute = 0;
  private TimePicker timePicker = null;

  public TimePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    setPositiveButtonText("Set");
    setNegativeButtonText("Cancel");
  }

  // support summary text
  @Override
  public CharSequence getSummary() {
    final String CURRENT_LABEL = "\nCurrent: ";
    String prefix = super.getSummary().toString();
    StringBuilder sb = new StringBuilder( prefix );
    String zero = "";
    if(minute < 10){
      zero = "0";
    }
    if(hour>=12){
      // Hours from 12 are shown with "pm", above 12 minus 12, and minutes are padded to two digits:
      // 14:05 becomes "2:05pm", 12:05 "12:05pm".
      sb.append(CURRENT_LABEL).append(hour>12 ? hour-12 : hour).append(":").append(zero).append(minute).append("pm");
    }else{
      // Midnight's hour is shown as 12: 0:05 becomes "12:05am".
      sb.append(CURRENT_LABEL).append(hour==0 ? 12 : hour).append(":").append(zero).append(minute).append("am");
    }
    return sb.toString();
  }

  // shows the stored time in the picker
  @Override
  protected void onBindDialogView(View view) {
    super.onBindDialogView(view);
    timePicker.setCurrentHour(hour);
    timePicker.setCurrentMinute(minute);
  }

  @Override
  protected View onCreateDialogView() {
    timePicker = new TimePicker(getContext());
    timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
    return timePicker;
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    if (positiveResult) {
      int newHour = timePicker.getCurrentHour();
      int newMinute = timePicker.getCurrentMinute();

      // Not zero-padded, so 9:05 is stored as "9:5". Integer.parseInt still reads it back as 9 and
      // 5.
      String time = String.valueOf(newHour) + ":" + String.valueOf(newMinute);

      // The change listener can veto storing; hour and minute keep the stored time then.
      if (callChangeListener(time)) {
        hour = newHour;
        minute = newMinute;
        persistString(time);
      }
    }
    // Runs after either button, so the summary is refreshed even after Cancel.
    notifyChanged();
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    return a.getString(index);
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    String time;

    if (restoreValue) {
      if (defaultValue == null) {
        // With no default given, a missing stored value falls back to "00:00", which parses to
        // 0:00 and shows as 12:00am.
        time = getPersistedString("00:00");
      } else {
        time = getPersistedString(defaultValue.toString());
      }
    }
    else {
      // Without restore, defaultValue is used directly, so it must be a non-null "H:M" string.
      time = defaultValue.toString();
    }
    // For example, "14:30" gives hour 14 and minute 30. A string without ':' or with non-numeric
    // parts throws.
    hour = Integer.parseInt(time.split(":")[0]);
    minute = Integer.parseInt(time.split(":")[1]);
  }
}
