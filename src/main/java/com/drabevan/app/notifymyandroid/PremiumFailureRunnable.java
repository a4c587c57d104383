/*
 * A Runnable that shows a dismiss-only alert on the verification's activity, saying the premium
 * upgrade failed over a communication problem and suggesting signing out and in again.
 */
package com.drabevan.app.notifymyandroid;

import android.app.AlertDialog;

final class PremiumFailureRunnable implements Runnable {

  final PurchaseVerificationRunnable owner;

  PremiumFailureRunnable(PurchaseVerificationRunnable verification) {
    owner = verification;
  }

  public final void run() {
    new AlertDialog.Builder(owner.notifications).setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("Premium Account")
        .setMessage(
            "Your account upgrade failed due to a communication problem. Please, try to sign out and then sign in again.")

        .setPositiveButton("Dismiss", null)
        .show();
  }
}
