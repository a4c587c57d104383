/*
 * Sends the activity's stored username and password, with the purchase's product id and token, to
 * the server's verifyPurchase call. It then dismisses the activity's progress dialog and picks the
 * UI-thread follow-up from the API status: 200 means success, 403 means reload and any other
 * status means failure.
 */
package com.drabevan.app.notifymyandroid;

import java.util.HashMap;
import java.util.Map;

import com.drabevan.app.notifymyandroid.billing.PurchasedItem;

/**
 * Runs on a background thread: asks the server to verify the purchase, then reports the outcome on
 * the UI thread.
 */
final class PurchaseVerificationRunnable implements Runnable {

  final ViewNotifications notifications;
  final PurchasedItem product;

  PurchaseVerificationRunnable(ViewNotifications activity, PurchasedItem purchase) {
    notifications = activity;
    product = purchase;
  }

  public final void run() {
    Map<String, String> params = new HashMap<String, String>();
    params.put("u", notifications.username);
    params.put("p", notifications.password);
    params.put("productid", product.productId);
    params.put("token", product.token);
    // Returns only once the reply has arrived, which is why this work runs off the UI thread.
    ServerJsonResponse response =
        ServerUtilities.postForJsonResponse("/privateapi/verifyPurchase", params, notifications);
    notifications.progressDialog.dismiss();
    if (response.getApiStatus() == 200) {
      notifications.runOnUiThread(new PremiumSuccessRunnable(this));
    } else if (response.getApiStatus() == 403) {
      notifications.runOnUiThread(new ReloadRunnable(this));
    } else {
      notifications.runOnUiThread(new PremiumFailureRunnable(this));
    }
  }
}
