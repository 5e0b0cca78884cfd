package com.game.billing;

/**
 * Outcome of a purchase verification (PurchaseVerifyTask).
 */
public enum ErrorType {
    /**
     * NONE is the outcome with no error.
     */
    NONE,
    TIMEOUT,
    SERVER_VERIFY_ERROR,
    UNKNOWN
}
