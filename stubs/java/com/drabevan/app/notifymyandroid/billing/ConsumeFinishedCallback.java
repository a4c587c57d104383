// Stand-in for the store's consume callback (part of the billing stand-in).
package com.drabevan.app.notifymyandroid.billing;

public interface ConsumeFinishedCallback {
    void onConsumeFinished(PurchasedItem purchase, BillingResult result);
}
