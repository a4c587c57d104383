/*
 * Handles the upgrade dialog's Open Google Play button: it logs the click to analytics and as an
 * OPEN_GOOGLE_PLAY stats event, makes the bottom image unclickable, and starts the in-app purchase
 * flow for the activity's current premium product id. The purchase result goes to the activity's
 * purchaseListener, and the username is passed as the final argument.
 */
package com.drabevan.app.notifymyandroid;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

final class OpenGooglePlayListener implements DialogInterface.OnClickListener {

  final UpgradeTask upgradeTask;

  OpenGooglePlayListener(UpgradeTask task) {
    upgradeTask = task;
  }

  public final void onClick(DialogInterface dialog, int which) {
    if ("premium".equals("android.test.purchased")
        || "premium".equals("android.test.calceled")) {
      upgradeTask.notifications.premiumProductId = "premium";
    }
    Log.d("NMA_ViewNotifications", "ProductId: " + upgradeTask.notifications.premiumProductId);
    upgradeTask.notifications.analytics.logEvent("purchase", "upgrade_to_premium",
        "open_googleplay");
    (new PushStatsTask(upgradeTask.notifications, upgradeTask.notifications.username,
        System.currentTimeMillis(), StatsEvent.OPEN_GOOGLE_PLAY,
        upgradeTask.notifications.premiumProductId))
        .execute(upgradeTask.notifications.contextHolder);
    // Made unclickable before the flow starts, so the image cannot begin a second purchase
    // meanwhile.
    upgradeTask.notifications.bottomImage.setClickable(false);
    upgradeTask.notifications.billingHelper.launchPurchaseFlow((Activity)upgradeTask.notifications.context,
        upgradeTask.notifications.premiumProductId, "inapp",
        upgradeTask.notifications.purchaseListener, upgradeTask.notifications.username);
  }
}
