/*
 * Stand-in for the in-app billing library (net.robotmedia.billing): one purchase record.
 */
package net.robotmedia.billing;

/**
 * Records product, state and time, which BillingController filters by product and orders by time.
 */
public class Transaction {
    public enum PurchaseState {
        PURCHASED, CANCELLED, REFUNDED
    }

    public String productId;
    public PurchaseState purchaseState;
    public long purchaseTime;

    public Transaction(String productId, PurchaseState purchaseState, long purchaseTime) {
        this.productId = productId;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
    }
}
