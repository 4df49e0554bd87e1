/*
 * Carries one billing outcome from the billing helper to its listeners: an action naming what
 * happened, plus optional error text for logs and for display.
 */
package com.weltenix.imnotme.billing;

public class BillingEvent {
    public enum Action {
        PRICE_CHANGED,
        ERROR,
        PURCHASED,
        CANCELED,
        SERVER_REGISTERED,
        CONSUMED,
        SERVER_CONSUMED,
        CONSUME_ERROR,
        SERVER_CONSUME_ERROR,
        SERVER_REGISTER_ERROR
    }

    public final Action action;
    /**
     * Left at 0 by every constructor and set afterwards only for errors that carry a billing
     * response code.
     */
    public int code;
    public String error;
    public String displayError;

    public BillingEvent(Action action, String error, String displayError) {
        this.action = action;
        this.error = error;
        this.displayError = displayError;
    }

    public BillingEvent(Action action, String error) {
        this.action = action;
        this.error = error;
    }

    public BillingEvent(Action action) {
        this.action = action;
    }
}
