/*
 * Completes a premium upgrade on the verification's activity: it starts asynchronous consumption
 * of the verified product, reporting to the activity's consumeListener, shows a congratulation
 * dialog, then refreshes the account status.
 */
package com.drabevan.app.notifymyandroid;

import android.app.AlertDialog;

final class PremiumSuccessRunnable implements Runnable {

  final PurchaseVerificationRunnable owner;

  PremiumSuccessRunnable(PurchaseVerificationRunnable verification) {
    owner = verification;
  }

  public final void run() {
    owner.notifications.billingHelper.consumeAsync(owner.product,
        owner.notifications.consumeListener);

    new AlertDialog.Builder(owner.notifications)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle("Premium Account")
        .setMessage("Congratulations, you now have a Premium account.")
        .setPositiveButton("Dismiss", null).show();

    owner.notifications.refreshAccountStatus();
  }
}
