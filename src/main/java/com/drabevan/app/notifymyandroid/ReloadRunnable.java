/*
 * A Runnable that logs the user out of the activity held by the purchase verification.
 */
package com.drabevan.app.notifymyandroid;

final class ReloadRunnable implements Runnable {

  final PurchaseVerificationRunnable owner;

  ReloadRunnable(PurchaseVerificationRunnable verification) {
    owner = verification;
  }

  public final void run() {
    owner.notifications.logout();
  }
}
