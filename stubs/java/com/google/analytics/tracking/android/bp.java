// Stand-in for Google Analytics' tracker (obfuscated name bp): events are written to the log and
// sent nowhere.
package com.google.analytics.tracking.android;

import android.util.Log;

public final class bp {
    public void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
