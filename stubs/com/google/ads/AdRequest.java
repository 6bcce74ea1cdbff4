package com.google.ads;

/**
 * Stand-in for the old ad SDK's request.
 */
public class AdRequest {

    public enum ErrorCode {
        INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
    }
}
