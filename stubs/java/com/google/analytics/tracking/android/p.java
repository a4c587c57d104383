// Stand-in for Google Analytics' EasyTracker entry point (obfuscated name p): Google's analytics
// service can't be had here, so this only logs activity starts and stops and sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

public final class p {
    private static final p instance = new p();
    private static final bp tracker = new bp();

    public static p a() {
        return instance;
    }

    public static bp b() {
        return tracker;
    }

    // activity start
    public void a(Context context) {
        Log.d("Analytics", "activity start: " + context.getClass().getSimpleName());
    }

    // activity stop
    public void b(Context context) {
        Log.d("Analytics", "activity stop: " + context.getClass().getSimpleName());
    }
}
