package org.opencv.android;

/**
 * Replacement for OpenCV's Android loader: loads the native library that org.openpnp:opencv ships
 * for this machine.
 */
public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
