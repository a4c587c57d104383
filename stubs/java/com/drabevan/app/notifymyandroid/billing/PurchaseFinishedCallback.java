// Stand-in for the store's purchase callback (part of the billing stand-in).
package com.drabevan.app.notifymyandroid.billing;

public interface PurchaseFinishedCallback {
    void onPurchaseFinished(BillingResult result, PurchasedItem purchase);
}
