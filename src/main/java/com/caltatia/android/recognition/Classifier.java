/*
 * Wraps an OpenCV cascade detector whose XML is unpacked from a zipped asset into the app cache
 * directory, then finds objects in a Mat with a configurable scale factor, neighbour count, flags
 * and size limits. The static block loads the OpenCV native library when the class is first
 * initialised. The constructor either loads a cached XML directly or starts the unpacking thread.
 * recognize joins that thread before detecting, so the setters can run while unpacking is still in
 * progress. Results are rects in the pixel coordinates of the Mat passed in.
 */
package com.caltatia.android.recognition;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.ZipInputStream;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.objdetect.CascadeClassifier;

class Classifier {
    final CascadeClassifier classifier = new CascadeClassifier();
    /**
     * Each detection pass enlarges the search window by this factor, 10% per step at 1.1.
     */
    float scaleFactor = 1.1F;
    /**
     * A detection is kept only when at least this many overlapping candidates support it.
     */
    int minNeighbors = 3;
    int flags = 0;
    final Size minSize = new Size(0, 0);
    /**
     * Both sizes start at 0x0; OpenCV treats an empty maximum as no upper limit.
     */
    final Size maxSize = new Size();
    /**
     * Set only when the cached XML was absent; it stays null when the cached file was loaded
     * directly.
     */
    private Thread loading;

    static {
        // A failure here aborts class initialisation, so no Classifier can be built without the
        // native library.
        if (!OpenCVLoader.initDebug()) {
            throw new RuntimeException("Failed loading OpenCV");
        }
    }

    public Classifier(final Context context,final String cascade) {
        final File cascadeFile = new File(
                context.getCacheDir(), "cascade-" + cascade + ".xml");

        // On first use the cascade is unpacked on a background thread, so the constructor returns
        // before the cascade is loaded; recognize waits for that thread.
        if (!cascadeFile.exists()) {
            loading = new Thread(new Runnable() {

                @Override
                public void run() {
                    Log.d("!!!","start loading "+cascade);
                    try {
                        byte[] buffer = new byte[4096];

                        InputStream is = context.getAssets().open(
                                "cascades/" + cascade + ".zip");
                        ZipInputStream zip = new ZipInputStream(is);
                        // Only the first entry of the archive is copied to the cache file.
                        zip.getNextEntry();

                        OutputStream os = new FileOutputStream(cascadeFile);

                        int read;
                        while ((read = zip.read(buffer)) != -1) {
                            os.write(buffer, 0, read);
                        }

                        zip.closeEntry();
                        zip.close();

                        os.close();
                        is.close();

                        // Loading runs on the background thread; recognize's join is what
                        // guarantees it has finished before detection.
                        classifier.load(cascadeFile.getAbsolutePath());
                    } catch (IOException e) {
                        throw new RuntimeException("Failed to read cascade", e);
                    }
                    Log.d("!!!","end loading "+cascade);
                }
            });
            loading.start();

        } else {
            Log.d("!!!","loading existing "+cascade);
            try {
                classifier.load(cascadeFile.getAbsolutePath());
            } catch (CvException e) {
                // Deleting an unreadable cached file makes the next construction unpack it again
                // from the asset; this instance keeps an unloaded detector.
                cascadeFile.delete();
            }
        }
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setMinSize(double w, double h) {
        minSize.width = w;
        minSize.height = h;
    }

    public Rect[] recognize(Mat image) {
        try {
            if (loading != null) {
                // After the first join returns, later calls join an already finished thread and
                // return at once.
                loading.join();
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        MatOfRect results = new MatOfRect();
        Date start = new Date();
        classifier.detectMultiScale(image, results, scaleFactor, minNeighbors,
                flags, minSize, maxSize);
        // The elapsed time is in milliseconds, divided by 1000f in the log to give seconds.
        long amount = new Date().getTime() - start.getTime();
        Log.i("Classifier", "Classified in " + amount / 1000f + "s");
        // One Rect per detection; an empty array when nothing is found.
        return results.toArray();
    }
}
