// Stand-in for Google Play Billing's Purchase (see BillingClient). The stand-in client never
// creates one; only the result list type is used.
package com.android.billingclient.api;

import java.util.List;

/**
 * Abstract here, unlike Play Billing's concrete Purchase built from order JSON and signature.
 */
public abstract class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public abstract int getPurchaseState();

    public abstract boolean isAcknowledged();

    public abstract String getPurchaseToken();

    public abstract String getPackageName();

    public abstract String getDeveloperPayload();

    public abstract String getSku();

    public abstract String getOriginalJson();

    public abstract String getSignature();

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
