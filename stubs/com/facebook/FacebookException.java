package com.facebook;

/**
 * Stand-in for the Facebook SDK's exception (no Facebook service here).
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
