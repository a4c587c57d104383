// Stand-in for the store's record of a completed purchase (part of the billing stand-in).
package com.drabevan.app.notifymyandroid.billing;

public final class PurchasedItem {

    public final String productId;
    public final String token;
    public final String developerPayload;

    public PurchasedItem(String productId, String token, String developerPayload) {
        this.productId = productId;
        this.token = token;
        this.developerPayload = developerPayload;
    }
}
