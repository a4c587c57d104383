/*
 * Caches the child views of one notification list item, so NotificationCursorAdapter can refill a
 * recycled row without looking each view up again; the holder is stored as the row view's tag.
 */
package com.drabevan.app.notifymyandroid;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class NotificationViewHolder {
	NotificationItemLayout layout;
	CheckBox checkBox;
	ImageView appIconView;
	ImageView priorityView;
	TextView titleView;
	TextView dateView;
	TextView eventView;
	TextView descriptionView;
	TextView urlView;
	LinearLayout urlLayout;
	LinearLayout titleLayout;
}
