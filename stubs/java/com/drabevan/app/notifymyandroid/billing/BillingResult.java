// Stand-in for the store's in-app billing result (part of the billing stand-in, see BillingHelper).
package com.drabevan.app.notifymyandroid.billing;

public final class BillingResult {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isCanceled() {
        return response == RESULT_USER_CANCELED;
    }

    @Override
    public String toString() {
        return message + " (response " + response + ")";
    }
}
