/*
 * Receives the billing purchase result for the activity and ignores it once the activity's billing
 * helper is null. A canceled result is logged to analytics and as a PURCHASE_CANCELED stats event,
 * shown in an alert, and brings back the trial button. Every other result, success or failure,
 * goes to ViewNotifications.handlePurchase.
 */
package com.drabevan.app.notifymyandroid;

import android.util.Log;

import com.drabevan.app.notifymyandroid.billing.BillingResult;
import com.drabevan.app.notifymyandroid.billing.PurchaseFinishedCallback;
import com.drabevan.app.notifymyandroid.billing.PurchasedItem;

final class PurchaseListener implements PurchaseFinishedCallback {

  final ViewNotifications notifications;

  PurchaseListener(ViewNotifications activity) {
    notifications = activity;
  }

  public final void onPurchaseFinished(BillingResult result,
      PurchasedItem purchase) {
    Log.d("NMA_ViewNotifications", "Purchase finished: " + result + ", purchase: " + purchase);
    if (notifications.billingHelper == null)
      return;
    if (result.isCanceled()) {
      notifications.analytics.logEvent("purchase", "upgrade_to_premium",
          "googleplay_purchase_canceled");
      (new PushStatsTask(notifications, notifications.username, System
          .currentTimeMillis(), StatsEvent.PURCHASE_CANCELED, notifications.premiumProductId))
          .execute(notifications.contextHolder);
      notifications.showAlert("Unable to buy item: " + result);
      Log.i("NMA_ViewNotifications", "user canceled purchase");
      notifications.showTrialButton();
    } else
      ViewNotifications.handlePurchase(notifications, purchase);
  }
}
