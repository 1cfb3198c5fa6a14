/*
 * Checked exception carrying a BillingResult; every constructor funnels into the (result, cause)
 * one, which takes the exception message from the result and keeps the result for getError. The
 * code-and-message forms build the result first.
 */
package com.garrebex.core;

public class ServiceException extends Exception {

    BillingResult error;

    public ServiceException(BillingResult error) {
        this(error, null);     
    }

    public ServiceException(int response, String message) {

        this(new BillingResult(response, message));
    }

    public ServiceException(BillingResult error,
                            Exception cause) {
        super(error.getMessage(), cause);

        this.error = error;
    }

    public ServiceException(int response, String message, Exception cause) {

        this(new BillingResult(response, message), cause);
    }

    public BillingResult getError() {
        return error;
    }
}
