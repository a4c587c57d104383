/*
 * Binds rows of the notifications cursor to list item views, reusing each row's view and the
 * NotificationViewHolder cached in its tag. For each position, getView moves the shared cursor and
 * syncs the ListView's checked state with the selectedIds set it shares with
 * SelectionChangeListener. It then fills the title, priority badge, app icon, date, event,
 * description and URL from that row's columns. The selection and URL listeners receive this
 * adapter so they can reach selectedIds, the two menu items and the context.
 */
package com.drabevan.app.notifymyandroid;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import java.text.DateFormat;
import java.util.HashSet;

public final class NotificationCursorAdapter extends SimpleCursorAdapter{

	private LayoutInflater inflater;
	Context context;
	private DateFormat dateFormat;
	private DateFormat timeFormat;
	/**
	 * Ids of the selected notifications, held as NotificationId keys built from the realid column;
	 * passed in by the caller and changed by SelectionChangeListener.
	 */
	HashSet selectedIds;
	/**
	 * SelectionChangeListener updates the title, icon and enabled state of these menu items as the
	 * selection grows or empties.
	 */
	MenuItem selectAllItem;
	MenuItem deleteItem;
	/**
	 * The same cursor that is given to the superclass; getView positions it and reads it directly.
	 */
	private Cursor cursor;

	/* Constructor
	 * (non-Javadoc)
	 * @see android.widget.SimpleCursorAdapter#SimpleCursorAdapter(Context, int layout, Cursor c, String[] from, int[] to)
	 * */
	public NotificationCursorAdapter(Context context, Cursor c, String[] from, int[] to, HashSet ids, MenuItem selectAll, MenuItem delete) {
		super(context, R.layout.notificationitem, c, from, to);
		cursor = c;
		this.context = context;
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		inflater = LayoutInflater.from(context);
		selectedIds = ids;
		selectAllItem = selectAll;
		deleteItem = delete;
	}

	@Override
	public final View getView(int pos, View inView, ViewGroup parent) {
		// The cursor is moved first because every column read below comes from its current row.
		cursor.moveToPosition(pos);
		NotificationViewHolder holder;

		// A null inView means there is no view to recycle, so a new one is inflated and its child
		// views are looked up once and cached in the holder tag. Recycled views reuse that tag.
		if (inView == null) {
			holder = new NotificationViewHolder();
			inView = inflater.inflate(R.layout.notificationitem, parent, false);
			holder.layout = (NotificationItemLayout)inView.findViewById(R.id.notificationItemLayout);
			holder.checkBox = (CheckBox) inView.findViewById(R.id.noteCheckbox);
			holder.appIconView = (ImageView) inView.findViewById(R.id.appIconView);
			holder.priorityView = (ImageView) inView.findViewById(R.id.priorityView);
			holder.titleLayout = (LinearLayout) inView.findViewById(R.id.titleLayout);
			holder.titleView = (TextView) inView.findViewById(R.id.titleView);
			holder.dateView = (TextView) inView.findViewById(R.id.dateView);
			holder.eventView = (TextView) inView.findViewById(R.id.eventView);
			holder.descriptionView = (TextView) inView.findViewById(R.id.descriptionView);
			holder.urlView = (TextView) inView.findViewById(R.id.urlView);
			holder.urlLayout = (LinearLayout) inView.findViewById(R.id.urlLayout);
			inView.setTag(holder);

		} else
		{
			holder = (NotificationViewHolder) inView.getTag();
		}
		// get the real id column first
		int realid = cursor.getInt(cursor.getColumnIndex("realid"));
		// The checkbox tag carries the realid so SelectionChangeListener can build the same
		// NotificationId key.
		holder.checkBox.setTag(realid);
		NotificationId id = new NotificationId(realid);
		// Mirrors set membership into the ListView's checked state for this position; parent must
		// be a ListView, or the cast throws.
		if (selectedIds.contains(id))
		{
			((ListView)parent).setItemChecked(pos, true);
		} 
		else
		{
			((ListView)parent).setItemChecked(pos, false);
		}
		// A new listener is attached on every bind, replacing the one left from the view's
		// previous row.
		holder.checkBox.setOnCheckedChangeListener(new SelectionChangeListener(this));

		int isNew = cursor.getInt(cursor.getColumnIndex("newflag"));
		// A newflag of 1 marks an unread row, which gets the highlighted title background; any
		// other value uses the plain one.
		if (isNew == 1)
		{
			holder.titleLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.title_bg_new));
		} else	{
			holder.titleLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.title_bg));
		}
		int priority = cursor.getInt(cursor.getColumnIndex("priority"));
		// Priority 1 shows the high badge and 2 the emergency badge; any other value, such as 0,
		// hides the badge.
		switch (priority) {
		case 1:
			holder.priorityView.setImageResource(R.drawable.indicator_high);
			holder.priorityView.setVisibility(View.VISIBLE);
			break;
		case 2:
			holder.priorityView.setImageResource(R.drawable.indicator_emergency);
			holder.priorityView.setVisibility(View.VISIBLE);
			break;
		default:
			holder.priorityView.setVisibility(View.GONE);
		}

		String app = cursor.getString(cursor.getColumnIndex("app"));
		int iconResource = NotificationSource.iconForApp(app);
		// iconForApp returns the launcher icon for apps it does not recognise, so that value means
		// there is no app-specific icon and the view is hidden.
		if (iconResource != R.drawable.ic_launcher_nma) {
			ImageView iconView = holder.appIconView;
			iconView.setImageResource(iconResource);
			iconView.setVisibility(View.VISIBLE);
			iconView.setAdjustViewBounds( true );
			iconView.setScaleType( ImageView.ScaleType.FIT_CENTER );
		} else {
			holder.appIconView.setVisibility(View.GONE);
		}

		holder.titleView.setText(app);

		// The time column holds seconds, which are multiplied by 1000 to get the milliseconds
		// DateFormat expects; for example, 1000 s becomes 1,000,000 ms.
		long time1970 =  cursor.getLong(cursor.getColumnIndex("time")) * 1000;
		String systemDate = dateFormat.format(System.currentTimeMillis());
		String eventDate = dateFormat.format(time1970);
		String displayString;
		// The formatted dates are compared as strings, so today's events show only the time, while
		// events on other days show the date followed by the time.
		if (eventDate.equals(systemDate)) {
			displayString = timeFormat.format(time1970);
		} else {
			displayString = eventDate + " " + timeFormat.format(time1970);
		}
		holder.dateView.setText(displayString);

		holder.eventView.setText(cursor.getString(cursor.getColumnIndex("event")));

		holder.descriptionView.setFocusableInTouchMode(true);
		holder.descriptionView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
		holder.descriptionView.setLinksClickable(true);
		// The description is rendered as HTML, with auto-linking for email addresses and web URLs
		// switched on.
		holder.descriptionView.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("desc"))));
		/* Now linkify */
		if (holder.descriptionView.getUrls().length == 0){
			/* Stop linkification */
			holder.descriptionView.setAutoLinkMask(0);
			// When no links were found, auto-linking is switched off and the text is set again
			// without it.
			holder.descriptionView.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("desc"))));
		}else{
			// LinkMovementMethod is needed for the found links to respond to taps.
			holder.descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		String url = cursor.getString(cursor.getColumnIndex("url"));
		// A null or empty url hides the URL row and clears its text, so a recycled view shows no
		// leftover link.
		if (url != null && !url.equals("")) {
			holder.urlView.setText(url);
			holder.urlLayout.setOnClickListener(new UrlClickListener(this));
			holder.urlLayout.setVisibility(View.VISIBLE);
		} else {
			holder.urlLayout.setVisibility(View.GONE);
			holder.urlView.setText("");
		}
		return inView;
	}
}
