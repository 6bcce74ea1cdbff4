package com.facebook;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for Facebook graph requests; nothing is sent anywhere. The /me request answers with a
 * user, and a photo upload reads its file and succeeds when the file holds a decodable image.
 * Callbacks run on the main looper.
 */
public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface Callback {
        void onCompleted(Response response);
    }

    private final File photo;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private Request(File photo, Callback callback) {
        this.photo = photo;
        this.callback = callback;
    }

    /**
     * Sends nothing and posts an empty user. It returns no task, unlike the SDK's method.
     */
    public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
        final GraphUser user = new GraphUser() {
        };
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onCompleted(user, new Response(null));
            }
        });
    }

    public static Request newUploadPhotoRequest(Session session, File file, Callback callback) throws FileNotFoundException {
        if (!file.isFile())
            throw new FileNotFoundException(file.getPath());
        return new Request(file, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Only checks that the file decodes as an image. The parameters are ignored and nothing is
     * uploaded.
     */
    public void executeAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(photo.getPath(), options);
                final FacebookRequestError error = options.outWidth > 0 ? null
                        : new FacebookRequestError("Not an image: " + photo.getName());
                main.post(new Runnable() {
                    public void run() {
                        if (callback != null)
                            callback.onCompleted(new Response(error));
                    }
                });
            }
        }).start();
    }
}
