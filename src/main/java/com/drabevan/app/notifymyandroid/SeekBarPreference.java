/*
 * A dialog preference that picks an integer from minValue to maxValue on a seek bar. Opening the
 * dialog loads the persisted value and offsets the bar by minValue. Each bar move updates the
 * shown number and vibrates for a time that grows with the value. Only a positive close persists
 * the value, and the summary text is used as a format string filled with the stored value.
 */
package com.drabevan.app.notifymyandroid;

import android.content.Context;
import android.os.Vibrator;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public final class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

  private SeekBar seekBar;
  private TextView valueText;
  private int currentValue;
  private final int defaultValue;
  private final int minValue;
  private final int maxValue;
  Vibrator vibrator;

  public SeekBarPreference(Context context, AttributeSet attributes) {
    super(context, attributes);

    // minValue and maxValue come from the app's own attribute namespace and fall back to 1 and 10.
    // defaultValue comes from the standard android:defaultValue attribute and falls back to 5.
    String namespace = "http://schemas.android.com/apk/res/com.drabevan.app.notifymyandroid";
    this.minValue = attributes.getAttributeIntValue(namespace, "minValue", 1);
    this.maxValue = attributes.getAttributeIntValue(namespace, "maxValue", 10);
    this.defaultValue = attributes.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 5);
    vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
  }

  @Override
  public final CharSequence getSummary() {
    // For example, a summary of "Level %d" with a stored 3 gives "Level 3".
    return String.format(super.getSummary().toString(), getPersistedInt(defaultValue));
  }

  @Override
  protected final View onCreateDialogView() {
    currentValue = getPersistedInt(defaultValue);
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.dialog_slider, null);
    ((TextView) view.findViewById(R.id.min_value)).setVisibility(View.GONE);
    ((TextView) view.findViewById(R.id.max_value)).setVisibility(View.GONE);
    seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
    // SeekBar counts from 0, so the range is shifted. With min 1 and max 10 the bar runs 0..9, and
    // a stored 5 sits at progress 4.
    seekBar.setMax(maxValue - minValue);
    seekBar.setProgress(currentValue - minValue);
    seekBar.setOnSeekBarChangeListener(this);
    valueText = (TextView) view.findViewById(R.id.current_value);
    valueText.setText(Integer.toString(currentValue));
    return view;
  }

  @Override
  protected final void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    if (positiveResult) {
      if (shouldPersist()) {
        persistInt(currentValue);
      }
      notifyChanged();
    }
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
    currentValue = minValue + progress;
    valueText.setText(Integer.toString(currentValue));
    // Vibrates once, with no delay and no repeat (index -1), for currentValue*100 ms. A value of 5
    // gives 500 ms.
    long[] pattern = { 0, currentValue*100 };
    vibrator.vibrate(pattern, -1);
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {
  }
}
