package com.drabevan.app.notifymyandroid;

import android.content.DialogInterface;

/**
 * Handles the upgrade dialog's Dismiss button by logging the cancellation to analytics and sending
 * an UPGRADE_BANNER_CANCELED stats event with the user and the current product id; nothing else is
 * done.
 */
final class UpgradeCancelListener implements DialogInterface.OnClickListener {

  final UpgradeTask upgradeTask;

  UpgradeCancelListener(UpgradeTask task) {
    upgradeTask = task;
  }

  public final void onClick(DialogInterface dialog, int which) {
    upgradeTask.notifications.analytics.logEvent("purchase", "upgrade_to_premium",
        "upgradebanner_canceled");
    (new PushStatsTask(upgradeTask.notifications, upgradeTask.notifications.username, System
        .currentTimeMillis(), StatsEvent.UPGRADE_BANNER_CANCELED,
        upgradeTask.notifications.premiumProductId))
        .execute(upgradeTask.notifications.contextHolder);
  }
}
