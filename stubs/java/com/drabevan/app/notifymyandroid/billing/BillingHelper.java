// Stand-in for the Google Play in-app billing service, which can't be had here. It answers unpaid:
// every purchase flow ends canceled with no item. Only a test's own call to
// completePurchasesForTest() makes it hand back a purchased item.
package com.drabevan.app.notifymyandroid.billing;

import android.app.Activity;

import java.util.UUID;

public final class BillingHelper {

    private boolean completePurchases;

    public void completePurchasesForTest() {
        completePurchases = true;
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType,
            PurchaseFinishedCallback listener, String payload) {
        if (completePurchases) {
            listener.onPurchaseFinished(new BillingResult(BillingResult.RESULT_OK, "Purchase completed"),
                    new PurchasedItem(sku, UUID.randomUUID().toString(), payload));
        } else {
            listener.onPurchaseFinished(new BillingResult(BillingResult.RESULT_USER_CANCELED,
                    "Purchase canceled: no store is available"), null);
        }
    }

    public void consumeAsync(PurchasedItem purchase, ConsumeFinishedCallback listener) {
        listener.onConsumeFinished(purchase, new BillingResult(BillingResult.RESULT_OK, "Consumed"));
    }
}
