/*
 * Checked exception for API errors, with an optional message.
 */
package com.garrebex.core;

public class ApiException extends Exception {
    public ApiException() {
    }

    public ApiException(String message) {
        super(message);
    }
}
