package com.facebook;

/**
 * Stand-in for the error of a failed Facebook request.
 */
public class FacebookRequestError {
    private final String message;

    FacebookRequestError(String message) {
        this.message = message;
    }

    public String toString() {
        return message;
    }
}
