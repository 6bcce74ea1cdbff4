package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics tracker: logs each hit and keeps it in memory.
 */
public class Tracker {

    /**
     * This list is extra to the real tracker, for tests to read.
     */
    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    public void send(Map<String, String> hit) {
        Log.d("Tracker", "hit " + hit);
        hits.add(hit);
    }
}
