/*
 * Stand-in for the in-app billing library (net.robotmedia.billing), which no registry serves and
 * whose store cannot be reached here. Billing is unavailable: nothing is ever purchased, a purchase
 * request is answered RESULT_BILLING_UNAVAILABLE, and no transaction is ever recorded.
 */
package net.robotmedia.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingController {

    private static final Set<IBillingObserver> observers = new HashSet<IBillingObserver>();
    private static final List<Transaction> transactions = new ArrayList<Transaction>();

    public static void registerObserver(IBillingObserver observer) {
        observers.add(observer);
    }

    public static void unregisterObserver(IBillingObserver observer) {
        observers.remove(observer);
    }

    public static void checkBillingSupported(Context context) {
        post(new Runnable() {
            @Override
            public void run() {
                for (IBillingObserver observer : new ArrayList<IBillingObserver>(observers)) {
                    observer.onBillingChecked(false);
                }
            }
        });
    }

    /** The store cannot be reached, so there is nothing to restore and no answer comes. */
    public static void restoreTransactions(Context context) {
    }

    public static void requestPurchase(Context context, final String itemId) {
        post(new Runnable() {
            @Override
            public void run() {
                for (IBillingObserver observer : new ArrayList<IBillingObserver>(observers)) {
                    observer.onRequestPurchaseResponse(itemId, ResponseCode.RESULT_BILLING_UNAVAILABLE);
                }
            }
        });
    }

    public static void startPurchaseIntent(Activity activity, PendingIntent purchaseIntent, Intent intent) {
    }

    public static List<Transaction> getTransactions(Context context, String itemId) {
        List<Transaction> result = new ArrayList<Transaction>();
        for (Transaction t : transactions) {
            if (t.productId.equals(itemId)) {
                result.add(t);
            }
        }
        return result;
    }

    /** True when the latest recorded transaction of the item is a purchase. */
    public static boolean isPurchasedNet(Context context, String itemId) {
        Transaction latest = null;
        for (Transaction t : getTransactions(context, itemId)) {
            if (latest == null || t.purchaseTime > latest.purchaseTime) {
                latest = t;
            }
        }
        return latest != null && latest.purchaseState == Transaction.PurchaseState.PURCHASED;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
