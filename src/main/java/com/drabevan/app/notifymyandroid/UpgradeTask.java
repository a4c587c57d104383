/*
 * Fetches the premium product id for a user from the server in the background while a progress
 * dialog shows, then offers the upgrade dialog. onPostExecute stores the id in the activity when
 * the reply is a 200 with a productid, falls back to "premium" if that key cannot be read, and
 * otherwise keeps the activity's previous value. The dialog's buttons hand off to
 * OpenGooglePlayListener and UpgradeCancelListener, which reach the activity through this task's
 * notifications field.
 */
package com.drabevan.app.notifymyandroid;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

final class UpgradeTask extends AsyncTask {

  final ViewNotifications notifications;
  private String user;

  public UpgradeTask(ViewNotifications activity, String userName) {
    notifications = activity;
    user = new String(userName);
  }

  protected final Object doInBackground(Object[] params) {
    // The first execute argument must be the Context passed to postForJsonResponse.
    Context context = ((Context[]) params)[0];
    Map map = new HashMap();
    map.put("u", user);
    ServerJsonResponse response =
        ServerUtilities.postForJsonResponse("/privateapi/getProductid", map, context);
    Log.i("NMA_ViewNotifications", "Server response: " + response.getBody());
    return response;
  }

  /**
   * AsyncTask's default onCancelled(Object) calls this; it only closes the progress dialog, and no
   * upgrade dialog is shown.
   */
  protected final void onCancelled() {
    if (notifications.progressDialog.isShowing()) {
      notifications.progressDialog.dismiss();
    }
  }

  protected final void onPostExecute(Object result) {
    ServerJsonResponse response = (ServerJsonResponse) result;
    // Three outcomes: a transport error, a non-200 status, or a 200 whose JSON is read; only the
    // last changes premiumProductId.
    if (!response.apiError) {
      if (response.getApiStatus() == 200) {
        try {
          notifications.premiumProductId = response.getJson().getString("productid");
          Log.i("NMA_ViewNotifications", "productid: " + notifications.premiumProductId);
          notifications.analytics.logEvent("api_call", "getproductid", "success");
        } catch (JSONException jsonexception) {
          Log.i("NMA_ViewNotifications", "JSONException, loading default productid.");
          notifications.analytics.logEvent("api_call", "getproductid", "fail_exception");
          // A 200 without a readable productid falls back to "premium".
          notifications.premiumProductId = "premium";
        }
      } else {
        Log.i("NMA_ViewNotifications", "Failed to load. Invalid status code.");
        notifications.analytics.logEvent("api_call", "getproductid", "fail_no_200");
      }
    } else {
      Log.i("NMA_ViewNotifications", "Error communicating with server.");
      notifications.analytics.logEvent("api_call", "getproductid", "fail");
    }
    // Closed before the upgrade dialog, whatever the reply was.
    if (notifications.progressDialog.isShowing()) {
      notifications.progressDialog.dismiss();
    }
    // The banner click is logged and the dialog shown even after a failed lookup, using whatever
    // product id the activity holds.
    notifications.analytics.logEvent(
        "purchase",
        "upgrade_to_premium",
        "upgradebanner_clicked");
    (new PushStatsTask(notifications, notifications.username, System.currentTimeMillis(),
            StatsEvent.UPGRADE_BANNER_CLICKED, notifications.premiumProductId))
        .execute(notifications.contextHolder);

    (new AlertDialog.Builder(notifications))
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle("Upgrade to Premium")
        .setMessage(
            "For a one time fee, you can upgrade to Premium and unlock unlimited notifications.\n\nProceed to Google Play to check the price on your local currency.")

        .setPositiveButton("Open Google Play", new OpenGooglePlayListener(this))
        .setNegativeButton("Dismiss", new UpgradeCancelListener(this)).show();
  }

  protected final void onPreExecute() {
    Log.i("NMA_ViewNotifications", "Loading product id for user " + user + " ...");
    notifications.progressDialog.setMessage("Loading info...");
    notifications.progressDialog.show();
  }
}
