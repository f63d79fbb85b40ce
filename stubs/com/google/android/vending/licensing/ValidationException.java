package com.google.android.vending.licensing;

/**
 * Stand-in for the licence library's exception for stored data that does not validate.
 */
public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
