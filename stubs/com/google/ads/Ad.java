package com.google.ads;

/**
 * Stand-in for the old ad SDK's ad type; no ad service is here.
 */
public interface Ad {
}
