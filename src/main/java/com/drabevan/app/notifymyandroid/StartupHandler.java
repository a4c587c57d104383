/*
 * Runs on the startup service's looper and, for each message, makes sure the device of a signed-in
 * user is registered for push notifications. It reads the stored credentials and stops early when
 * any are missing or the user is not authenticated. Otherwise it compares the installed version
 * code and the stored registration id with what GCMRegistrar holds. From that it decides between
 * registering anew and sending the existing id to the server. Most paths end by stopping the
 * service with msg.arg1 as the start id.
 */
package com.drabevan.app.notifymyandroid;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gcm.GCMRegistrar;

@SuppressLint("HandlerLeak")
final class StartupHandler extends Handler {

	final NMAStartupSvc service;
	
	public StartupHandler(NMAStartupSvc service, Looper looper)
	{
		super(looper);
		this.service = service;
	}

	@Override
	public final void handleMessage(Message msg) {
		// Mode 0 makes the preferences file private to this app.
		SharedPreferences settings = this.service.getSharedPreferences("UserInfoFile", 0);
		if(settings != null)
		{
			String userName = settings.getString("username", null);
			String password = settings.getString("password", null);
			boolean authenticated = settings.getBoolean("authenticated", false);
			// A missing username or password, or an authenticated flag that is false or absent,
			// means no registration is attempted.
			if ((userName == null || password == null) || !authenticated)
			{
				/* 
				 * Only register for push notifications if authenticated
				 */
				service.stopSelf(msg.arg1);
				return;
			}
			int myVersionCode = 0;
			try
			{
				PackageManager packageManager = service.getPackageManager();
				String packageName = service.getPackageName();
				PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
				myVersionCode = packInfo.versionCode;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
				return;
			}
			// When no version code was stored, the default of 0 differs from any nonzero installed
			// version, which triggers a fresh registration.
			int lastRegisteredVersion = settings.getInt("versioncode", 0);
			String registrationId = settings.getString("regid", "");
			// The device registers anew when GCMRegistrar has no id, when the version changed
			// since the last stored registration, or when the GCM id differs from the stored
			// regid; for example, a stored versioncode of 5 with 6 installed registers again.
			String gcmRegistrationId = GCMRegistrar.getRegistrationId(service.serviceContext);
			// Register again unless already registered with Google for the current app version
			if (gcmRegistrationId.equals("") || (myVersionCode != lastRegisteredVersion) || !gcmRegistrationId.equals(registrationId))
			{
				// Register this device with Google for push notifications
				GCMRegistrar.register(service.serviceContext, new String[] {"YOUR_GCM_SENDER_ID"});
			} 
			else 
			{
				// Device is already registered with Google
				if (!GCMRegistrar.isRegisteredOnServer(service.serviceContext)) 
				{
					// Register the existing registration id with the server
					boolean registered = ServerUtilities.registerDevice(service.serviceContext, gcmRegistrationId);
					// When the server call fails, the user is asked to reopen the app; no retry
					// happens here.
					if (!registered)
					{
						Utils.showMessage( "Unable to register your device with Google to receive push notifications from Notify My Android. Please check your connectivity and open Notify My Android app to try again.", service.serviceContext);
					}
				}
			}
		}
		// Passing the start id lets Service.stopSelf stop the service only if no newer start
		// request has arrived since.
		service.stopSelf(msg.arg1);
	}

}
