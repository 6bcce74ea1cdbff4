package com.google.android.gms.ads;

/**
 * Stand-in for a banner ad request; no ad service is here to receive it.
 */
public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
