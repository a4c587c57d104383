/*
 * A LinearLayout that carries its own checked state and mirrors every change onto each Checkable
 * view anywhere beneath it. After inflation, onFinishInflate walks the child tree once and records
 * those views. setChecked and toggle then update the row's flag and each recorded view.
 */
package com.drabevan.app.notifymyandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class NotificationItemLayout extends LinearLayout implements Checkable {

    public NotificationItemLayout(Context context, int orientation) {
        super(context);
        setOrientation(orientation);
        init();
    }

    public NotificationItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NotificationItemLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        init();
    }

    private boolean checked;

    private List<Checkable> checkableViews;

    private void init() {
        this.checked = false;
        this.checkableViews = new ArrayList<Checkable>(5);
    }

    /**
     * Depth-first walk: a view that is both Checkable and a ViewGroup is recorded and its children
     * are searched as well.
     */
    private void collectCheckables(View v) {
        if (v instanceof Checkable) {
            this.checkableViews.add((Checkable) v);
        }

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;

            for (int i = 0; i < vg.getChildCount(); i++) {
                collectCheckables(vg.getChildAt(i));
            }
        }
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    protected void onFinishInflate() {
        // Checkables are gathered only here. A layout built by the (Context, int) constructor
        // without inflation, or children added afterwards, have none recorded, so only the row's
        // own flag changes.
        super.onFinishInflate();
        for (int i = 0; i < this.getChildCount(); i++) {
            collectCheckables(this.getChildAt(i));
        }
    }

    @Override
    public void setChecked(boolean b) {
        // An exception from one child stops the loop, leaving the remaining children unchanged; it
        // is logged and ignored, and the row's flag keeps the new value.
        try {
            this.checked = b;
            for (Checkable c : this.checkableViews) {
                c.setChecked(b);
            }
        } catch (Exception e) {
            Log.d("setChecked", "Failed to setChecked() a View. Ignoring.");
        }
    }

    @Override
    public void toggle() {
        // Each child is flipped from its own current state rather than set to the row's new value,
        // so a child changed separately stays out of step until setChecked is called.
        this.checked = !this.checked;
        for(Checkable c: this.checkableViews) {
            c.toggle();
        }
    }
}
