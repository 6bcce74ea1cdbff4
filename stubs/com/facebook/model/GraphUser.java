package com.facebook.model;

/**
 * Stand-in for a Facebook user as the /me request returns it.
 */
public interface GraphUser {
}
