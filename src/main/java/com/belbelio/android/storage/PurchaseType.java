/*
 * Kinds of purchase flow. PurchaseDao stores the ordinal, so the order of the constants must stay
 * fixed.
 */
package com.belbelio.android.storage;

public enum PurchaseType {
    TOP_UP,
    NEW_PROFILE,
    RENEW_PROFILE,
}
