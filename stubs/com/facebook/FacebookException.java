package com.facebook;

/**
 * Stand-in for Facebook's error (see CallbackManager).
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
