/*
 * Opens the URL shown in a notification row with any app that can view it. It reads the text of
 * the urlView inside the clicked layout and launches it through the adapter's context.
 */
package com.drabevan.app.notifymyandroid;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

final class UrlClickListener implements View.OnClickListener {

	final NotificationCursorAdapter adapter;
	
	UrlClickListener(NotificationCursorAdapter notificationCursorAdapter)
	{
		super();
		this.adapter = notificationCursorAdapter;
	}
	
	@Override
	public final void onClick(View v) {
		try
		{
			Intent launchUriIntent = new Intent(Intent.ACTION_VIEW);
			TextView uriView = (TextView)v.findViewById(R.id.urlView);
			// If the clicked view has no urlView child, nothing happens.
			if(uriView != null)
			{
				Uri uri = Uri.parse(uriView.getText().toString());
				launchUriIntent.setData(uri);
				adapter.context.startActivity(launchUriIntent);
			}
		
		} catch(ActivityNotFoundException e) {
			// When no installed app can handle the URI, an error is shown; any other failure, such
			// as an unparsable URI, is only logged.
			Utils.showError( "Could not find any application that can handle this type of URI.", adapter.context);
		} catch(Exception e) {
			Log.d("MENU_FOLLOW_URL", "Failed to follow this type of URI.");
			e.printStackTrace();
		}
	}



}
