package com.facebook;

/**
 * Stand-in for a Facebook graph response: null error on success.
 */
public class Response {
    private final FacebookRequestError error;

    Response(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
