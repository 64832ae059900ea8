/*
 * Stand-in for the in-app billing library (net.robotmedia.billing), which no registry serves.
 * Only the members this app calls. See BillingController.
 */
package net.robotmedia.billing;

import android.app.PendingIntent;

public interface IBillingObserver {
    void onBillingChecked(boolean supported);

    void onPurchaseIntent(String itemId, PendingIntent purchaseIntent);

    void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state);

    void onRequestPurchaseResponse(String itemId, ResponseCode response);

    void onTransactionsRestored();
}
