package com.facebook;

/**
 * Stand-in for the Facebook session states.
 */
public enum SessionState {
    CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, CLOSED
}
