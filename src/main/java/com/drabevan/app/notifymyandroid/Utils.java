package com.drabevan.app.notifymyandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Toasts, the error dialog, stream reading and the app description sent to the server.
 */
final class Utils {

	static void showMessage(String message, Context context) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	static void showError(String message, Context context) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	static String readStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Package, version name and code, and Android release, sent as the X-Pushfy-App header.
	 */
	static String getAppInfo(Context context) {
		String version = "unknown";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = info.versionName + " (" + info.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
			// the version stays unknown
		}
		return context.getPackageName() + " " + version + "; Android " + Build.VERSION.RELEASE;
	}

	/**
	 * Builds the error dialog; the caller shows it.
	 */
	static AlertDialog showErrorDialog(Activity activity, String message) {
		return new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Error")
				.setMessage(message)
				.setPositiveButton("Dismiss", null)
				.create();
	}
}
