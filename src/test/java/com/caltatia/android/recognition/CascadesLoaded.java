package com.caltatia.android.recognition;

/**
 * Waits until the provider's cascades are unpacked and loaded: the first use unpacks them on
 * threads of their own, as the app does at its start.
 */
public class CascadesLoaded {

    public static void await(FaceClassifierProvider provider) throws InterruptedException {
        FaceClassifier fc = provider.getFaceClassifier();
        for (int i = 0; i < 300 && (fc.faceClassifier.classifier.empty() || fc.leftEyeClassifier.classifier.empty()
                || fc.rightEyeClassifier.classifier.empty() || fc.mouthClassifier.classifier.empty()); i++)
            Thread.sleep(100);
    }
}
