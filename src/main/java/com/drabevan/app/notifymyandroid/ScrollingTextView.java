/*
 * A TextView that always reports itself focused, so its marquee text keeps scrolling. Focus-loss
 * events are dropped before they reach TextView, while focus gains are still passed on.
 */
package com.drabevan.app.notifymyandroid;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

// support for marquee text
public class ScrollingTextView extends TextView {
  public ScrollingTextView(Context context) {
    super(context);
  }

  public ScrollingTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  // force marquee
  @Override
  public boolean isFocused() {
    return true;
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    // Only focus gains are forwarded, because passing a loss to TextView would stop the marquee.
    if (focused) {
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    // Window focus is handled the same way, so the marquee keeps running while the window is
    // unfocused, for example behind a dialog.
    if (hasWindowFocus) {
      super.onWindowFocusChanged(hasWindowFocus);
    }
  }
}
