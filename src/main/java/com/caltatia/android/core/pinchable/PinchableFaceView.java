/*
 * Places two eye markers, a skin colour sampling marker and a guide tied to both eyes on the face
 * image, and turns their positions into a FaceConfiguration. Positions come from defaults relative
 * to the image size, from a given configuration, or from faces found by an asynchronous
 * FaceClassifierTask; with several faces the host can step through them. Committing the skin
 * marker's position resamples the image colour around it and reports it to the listener, and
 * showing an eye's or the skin marker's magnifier posts a message that the handler forwards to the
 * host. After positions are applied, the view is recentred between the eyes at the current scale.
 */
package com.caltatia.android.core.pinchable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.caltatia.android.core.R;
import com.caltatia.android.core.recognition.Face;
import com.caltatia.android.core.recognition.FaceClassifierProvider;
import com.caltatia.android.core.recognition.FaceClassifierTask;
import com.caltatia.android.core.utils.FaceConfiguration;
import com.caltatia.android.core.utils.ISelectPict;
import com.caltatia.android.core.utils.Utils;

import java.util.List;

/**
 * Detects faces, set face configurations, enables/disables touching features,
 * changes skin color, notify features (skin, eye) touching.
 */
public class PinchableFaceView extends PinchableCompositeView {
    /**
     * Message codes posted when a marker's magnifier appears; the skin marker posts MSG_NOSE.
     */
    public static final int MSG_EYE = 1;
    public static final int MSG_NOSE = 2;
    Component leftEye;
    Component rightEye;
    Component skin;
    /**
     * Its sprite is loaded in onResume and dropped in onPause; it is added first, so it is drawn
     * beneath the markers.
     */
    RulerComponent faceShapeGuide;
    /**
     * Opaque white also means no colour sampled yet: setAttributeListener reports only a colour
     * that differs from it.
     */
    int skinColor = 0xFFFFFFFF;
    /**
     * Set once a configuration has been applied, so reset no longer overwrites the positions with
     * defaults.
     */
    boolean positionsLoaded = false;
    boolean dontCrop = false;
    AttributeListener attributeListener = null;
    FaceClassifierTask faceClassifierTask = null;
    ISelectPict host = null;
    List<Face> faces = null;
    /**
     * Index of the face currently applied from faces, wrapped by setNextFace and setPrevFace.
     */
    int facesIdx = 0;
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages arriving while no host is set are dropped.
            if (MSG_EYE == msg.what && host != null) {
                host.eyeTouched();
            }
            if (MSG_NOSE == msg.what && host != null) {
                host.noseTouched();
            }
        }
    };

    public PinchableFaceView(Context context) {
        super(context);
        init(context);
    }

    public PinchableFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PinchableFaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Shows or hides the skin color component
     */
    public void setNoseEnabled(boolean enabled)
    {
        skin.setEnabled(enabled);
        invalidate();
    }

    private void init(Context context) {
        Bitmap se = BitmapFactory.decodeResource(getResources(), R.drawable.eye);
        Bitmap scred = BitmapFactory.decodeResource(getResources(), R.drawable.eyered);
        Bitmap sc = BitmapFactory.decodeResource(getResources(), R.drawable.skincolordotted);
        Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.crosshair);
        // The border is converted from 9 dp to px, and the marker-to-magnifier distance is 0.40 cm
        // converted to px through xdpi.
        Magnifier magnifier = new Magnifier(img, getResources().getDisplayMetrics(), Utils.dptopx(context,9),0.40f  );

        skin = new Component(sc, null, magnifier, handler, MSG_NOSE);
        // Both eyes share the same bitmaps, and all three markers share one Magnifier.
        leftEye = new Component(se, scred, magnifier, handler, MSG_EYE);
        rightEye = new Component(se, scred, magnifier, handler, MSG_EYE);

        // Called on each skin commit, including every move step of a drag, so the colour is
        // resampled continuously.
        this.skin.setAttributeListener(new Component.AttributeListener() {
            @Override
            public void onPositionChanged(float x, float y) {
                setSkinColorFromPosition(x, y);
            }
        });

        faceShapeGuide = new RulerComponent();

        faceShapeGuide.setStickyComponent1(leftEye, new Point(116, 247));
        faceShapeGuide.setStickyComponent2(rightEye, new Point(231, 247));

        addComponent(faceShapeGuide);
        addComponent(skin);
        // Adding the eyes last puts them on top, so they win touches where they overlap the skin
        // marker or the guide.
        addComponent(leftEye);
        addComponent(rightEye);

        // Runs after the components are added; it places them only if a drawable is already set.
        reset();
    }

    /**
     * used to get notification on eye and skin touch and on face detection progress
     * @param host the host to be notified
     */
    public void setHost(ISelectPict host) { this.host = host; }

    private void setSkinColorFromPosition(float x, float y) {
        skinColor = getSkinColorFromPosition(x, y);
        if (attributeListener != null) attributeListener.onSkinColorChanged(skinColor);
    }

    /**
     * Averages the image color in a 25x25 pixel area around the given image position
     */
    private int getSkinColorFromPosition(float x, float y) {
        // Example: sampling at (10, 10) in a 200x200 image gives tw = 10 - 12.5 = -2.5, clamped to
        // 0, so the window covers pixels 0 to 24 on both axes.
        int size = 25, pix = size * size;
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        Drawable img = getDrawable();
        int w = img.getIntrinsicWidth(), h = img.getIntrinsicHeight();
        float tw = x - size / 2f, th = y - size / 2f;
        if (tw < 0)
            tw = 0;
        if (th < 0)
            th = 0;
        if (tw > w - size)
            tw = w - size;
        if (th > h - size)
            th = h - size;
        // Shifting the bounds by (-tw, -th) draws the chosen area into the origin of the 25x25
        // bitmap; the bounds are restored right after because the view draws the same drawable.
        img.setBounds((int) -tw, (int) -th, w - (int) tw, h - (int) th);
        img.draw(cv);
        img.setBounds(0, 0, w, h);
        int[] colors = new int[pix];
        bmp.getPixels(colors, 0, size, 0, 0, size, size);
        bmp.recycle();
        int r = 0, g = 0, b = 0;
        // Each channel sum stays at most 625 * 255 = 159375, well within int; the averages
        // truncate, and alpha is ignored so the result is opaque.
        for (int i = 0; i < colors.length; i++) {
            r += Color.red(colors[i]);
            g += Color.green(colors[i]);
            b += Color.blue(colors[i]);
        }
        r /= colors.length;
        g /= colors.length;
        b /= colors.length;
        return Color.rgb(r, g, b);
    }

    public interface AttributeListener {
        /**
         * Called when skin color changes
         */
        void onSkinColorChanged(int skinColor);
    }

    /**
     * Sets the listener to receive skin color change events. See interface definition for details.
     */
    public void setAttributeListener(AttributeListener listener) {
        this.attributeListener = listener;
        // A colour sampled before the listener was set is delivered to it at once.
        if (listener != null && skinColor != 0xFFFFFFFF) {
            listener.onSkinColorChanged(skinColor);
        }
    }

    @Override
    public void reset() {

        if (getDrawable() != null &&! positionsLoaded) {
            // place components at default positions relative to the image size
            float w = getDrawable().getIntrinsicWidth(), h = getDrawable().getIntrinsicHeight();
            // For a 1000x800 image the eyes go to (300, 240) and (700, 240) and the skin marker to
            // (500, 320); committing the skin samples the colour there.
            leftEye.setPosition(0.3f * w, 0.3f * h);
            rightEye.setPosition(0.7f * w, 0.3f * h);
            skin.setPosition(0.5f * w, 0.4f * h);
            skin.commitPosition();
            invalidate();
        }

        super.reset();

        // Runs last, rebuilding imgMatrix from its current scale around the eye midpoint.
        centerFace();
    }

    public FaceConfiguration getFaceConfiguration() {
        Point left = new Point(Math.round(leftEye.getPosition().x), Math.round(leftEye.getPosition().y));
        Point right = new Point(Math.round(rightEye.getPosition().x), Math.round(rightEye.getPosition().y));
        // Swapped so the point with the smaller x is always reported as the left eye, whichever
        // marker the user dragged there; the skin point is truncated rather than rounded.
        if (left.x > right.x) {
            Point tmp = left;
            left = right;
            right = tmp;
        }
        FaceConfiguration fconf = new FaceConfiguration(left, right,
                new Point((int) skin.getPosition().x,(int)skin.getPosition().y), skinColor);
        fconf.dontCrop = dontCrop;
        return fconf;
    }

    /**
     * Cancels any running detection, then applies the positions; setPosition also clears each
     * eye's secondary image.
     */
    public void setFaceConfiguration(FaceConfiguration fconf)
    {
        // cancel already running classifier tasks
        synchronized(this) {if (faceClassifierTask != null) faceClassifierTask.cancel(true);}
        // set positions
        leftEye.setPosition(fconf.leftEye.x, fconf.leftEye.y);
        rightEye.setPosition(fconf.rightEye.x, fconf.rightEye.y);
        skin.setPosition(fconf.skinColorSource.x, fconf.skinColorSource.y);
        skinColor = fconf.skinColor;
        dontCrop = fconf.dontCrop;
        // Goes through the skin listener, which resamples the colour at the new position and
        // replaces the skinColor copied above.
        skin.commitPosition();
        positionsLoaded = true;
        centerFace();
    }

    private void setFaces(List<Face> faces) {
        this.faces = faces;
        facesIdx = 0;
        // Requires a host; the multi-face buttons are enabled only when more than one face was
        // found.
        if (faces != null && faces.size() > 1) host.enableMultifaceButtons();
        else host.disableMultifaceButtons();
        if (faces != null && faces.size() != 0) {
            Face face = null;
            if (faces != null && faces.size() > 0) face = faces.get(0);
            // Cleared before setFaceConfiguration so it does not cancel the task that is
            // delivering these results.
            faceClassifierTask = null;
            if (face != null) {
                setFaceConfiguration(new FaceConfiguration(face.faceRect,face.leftEye, face.rightEye));
            }
        }else{
            // With no faces found, the eyes switch to their secondary images.
            enableRedCircles();
        }
    }

    /**
     * Centers the view on the point between the eyes, keeping the current scale
     */
    private void centerFace() {
        if (getDrawable() != null) {

            final float vals[] = new float[9];
            PointF pos = leftEye.getPosition();
            PointF pos2 = rightEye.getPosition();
            // Example: eyes at (300, 240) and (700, 240) give (500, 240); with scale 2 in a
            // 1080x1920 view the matrix maps that point to (540, 576).
            pos.x = (pos.x + pos2.x) / 2f;
            pos.y = (pos.y + pos2.y) / 2f;

            // The current scale is kept
            imgMatrix.getValues(vals);
            // Only the x scale is read and applied to both axes.
            float scale = vals[Matrix.MSCALE_X];

            imgMatrix.setTranslate(-pos.x, -pos.y);
            imgMatrix.postScale(scale, scale);

            // Horizontally centered, at 30% of the view height
            imgMatrix.postTranslate(getWidth() * 0.5f, getHeight() * 0.3f);

            updateMatrix(imgMatrix, pos);
            invalidate();
        }
    }

    /**
     * Show next face found
     */
    public void setNextFace() {
        if (faces != null && faces.size() > 1) {
            facesIdx++;
            // With three faces, index 2 wraps to 0.
            facesIdx %= faces.size();
            Face face = faces.get(facesIdx);
            setFaceConfiguration(new FaceConfiguration(face.faceRect,face.leftEye, face.rightEye));
        }
    }

    /**
     * Show previous face found
     */
    public void setPrevFace() {
        if (faces != null && faces.size() > 1) {
            facesIdx--;
            // With three faces, index 0 becomes -1 and wraps to 2.
            facesIdx = facesIdx < 0 ? facesIdx + faces.size() : facesIdx;
            Face face = faces.get(facesIdx);
            setFaceConfiguration(new FaceConfiguration(face.faceRect, face.leftEye, face.rightEye));
        }
    }

    /**
     * Show the red eye rings
     */
    public void enableRedCircles()
    {
        // Each eye shows its secondary sprite until its next setPosition clears it.
        leftEye.enableSecondaryBitmap();
        rightEye.enableSecondaryBitmap();
        host.redEyesEnabled();
        invalidate();
    }

    public void autogenFaceConfiguration(FaceClassifierProvider provider, Bitmap bmp) {

        // The check and assignment are synchronized so only one task can be started; a call while
        // one is running returns at once.
        synchronized(this) {
            if (faceClassifierTask != null) return;
            faceClassifierTask = new FaceClassifierTask(provider);
        }

        faceClassifierTask.setCallback(new FaceClassifierTask.Callback() {
            @Override
            public void done(List<Face> faces) {
                host.stopProcessingAnimation(faces != null && faces.size() > 0);
                setFaces(faces);
                faceClassifierTask = null;
            }
            @Override
            public void cancelled() {
                host.stopProcessingAnimation(false);
                faceClassifierTask = null;
                setFaces(null);
            }
        });

        // A host must be set before this call, since both callbacks and this line use it.
        host.startProcessingAnimation();
        faceClassifierTask.execute(bmp);
    }

    public void onPause() {
        // Unloads the face shape guide bitmap.
        faceShapeGuide.setSprite(null);
    }

    public void onResume() {
        // A fresh bitmap is decoded on each resume, because onPause recycled the previous one.
        Bitmap faceShapeGuideBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.faceshapeguide);
        faceShapeGuide.setSprite(faceShapeGuideBitmap);
    }
}
