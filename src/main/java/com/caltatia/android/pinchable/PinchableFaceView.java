/*
 * Lets the user place two eye markers, a mouth marker and a skin sampler over a photo on top of
 * the pan-and-zoom view it extends, and converts their image positions to and from a
 * FaceConfiguration. Positions come from three sources: defaults in reset, a stored configuration,
 * or faces found by an asynchronous classifier task, which can then be stepped through. Each move
 * of the skin sampler re-samples skinColor by averaging a small square of the image. Touches on a
 * marker reach the host through the handler's message codes. After each placement the view
 * recentres on the point between the eyes, and a ruler guide follows the eyes.
 */
package com.caltatia.android.pinchable;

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

import com.caltatia.android.R;
import com.caltatia.android.recognition.Face;
import com.caltatia.android.recognition.FaceClassifierProvider;
import com.caltatia.android.recognition.FaceClassifierTask;
import com.caltatia.android.utils.FaceConfiguration;
import com.caltatia.android.utils.ISelectPict;
import com.caltatia.android.utils.Utils;

import java.util.List;

@SuppressWarnings("deprecation")
public class PinchableFaceView extends PinchableCompositeView {

    /**
     * Message codes the markers post to handler; both eyes share MSG_EYE and the skin sampler uses
     * MSG_NOSE.
     */
    public static final int MSG_EYE=1;
    public static final int MSG_NOSE=2;
    public static final int MSG_MOUTH=3;

    /**
     * Static, so every instance shares it; it holds the application context of the most recently
     * built view, and RulerComponent.draw reads it to check a preference.
     */
    public static Context context;

    Component leftEye;
    Component rightEye;
    Component mouth;
    Component skin;
    RulerComponent faceShapeGuide;
    int skinColor=Color.WHITE;
    /**
     * Set once a configuration is applied, so a later reset keeps the loaded positions instead of
     * laying down defaults.
     */
    boolean positionsLoaded=false;
    boolean dontCrop=false;

    AttributeListener attributeListener=null;
    /**
     * Non-null while a classification runs; autogenFaceConfiguration will not start another until
     * a callback clears it.
     */
    FaceClassifierTask faceClassifierTask=null;
    ISelectPict host=null;
    List<Face> faces=null;
    /**
     * Index into faces of the face shown; next and previous keep it within range by wrapping.
     */
    int facesIdx=0;

    /**
     * Forwards marker touches to the host; while no host is set the messages are dropped.
     */
    public Handler handler = new Handler() {//android.os.Handler
        @Override public void handleMessage( Message msg ) {
            if( MSG_EYE == msg.what && host!=null) {
                host.eyeTouched();
            }
            if( MSG_NOSE == msg.what && host!=null) {
                host.noseTouched();
            }
            if( MSG_MOUTH == msg.what && host!=null) {
                host.mouthTouched();
            }
        }
    };

    public PinchableFaceView(Context context) {
        super(context);
        this.context=context.getApplicationContext();
        init(context);
    }

    public PinchableFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context.getApplicationContext();
        init(context);
    }

    public PinchableFaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context.getApplicationContext();
        init(context);
    }

    public void setNoseEnabled(boolean enabled) {
        skin.setEnabled(enabled);
        invalidate();
    }

    private void init(Context context) {

        Bitmap eyeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.eye);
        Bitmap eyeBitmapRed = BitmapFactory.decodeResource(getResources(), R.drawable.eyered);
        Bitmap mouthBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mouth);
        Bitmap mouthBitmapRed = BitmapFactory.decodeResource(getResources(), R.drawable.mouthred);
        Bitmap skinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.skincolordotted);

        // One magnifier is shared by all four markers.
        Magnifier crosshair=new Magnifier(
          BitmapFactory.decodeResource(getResources(), R.drawable.crosshair), getResources().getDisplayMetrics(),
                Utils.dptopx(context, 9), 0.4f);

        // The skin sampler is the only marker without a secondary bitmap, so the red-marker
        // switches below leave it out.
        skin=new Component(skinBitmap, null, crosshair, handler, MSG_NOSE);
        leftEye =new Component(eyeBitmap, eyeBitmapRed, crosshair, handler, MSG_EYE);
        rightEye =new Component(eyeBitmap, eyeBitmapRed, crosshair, handler, MSG_EYE);
        mouth=new Component(mouthBitmap, mouthBitmapRed, crosshair, handler, MSG_MOUTH);
        mouth.name="mouth";
        leftEye.name="left";
        rightEye.name="right";


        skin.setAttributeListener(new Component.AttributeListener() {
            @Override public void onPositionChanged(float x, float y) {
                setSkinColorFromPosition(x, y);
            }
        });

        // Anchors are points on the guide sprite, in dp, where the left eye, right eye and mouth
        // should sit; the two eye anchors are 115 dp apart.
        faceShapeGuide=new RulerComponent();
        faceShapeGuide.setStickyComponent1(leftEye, new Point(116, 247));
        faceShapeGuide.setStickyComponent2(rightEye, new Point(231, 247));
        faceShapeGuide.setStickyComponent3(mouth, new Point(173, 247));

        addComponent(faceShapeGuide);
        addComponent(skin);
        addComponent(leftEye);
        addComponent(rightEye);
        addComponent(mouth);
        // While no image is set, the default placement inside reset is skipped.
        reset();
    }

    public void setHost(ISelectPict host) {
        this.host = host;
    }

    private void setSkinColorFromPosition(float x, float y) {
        skinColor=getSkinColorFromPosition(x, y);
        if(attributeListener!=null) {
            attributeListener.onSkinColorChanged(skinColor);
        }
    }

    /**
     * Renders a 25x25 window of the drawable centred on (x, y) into a scratch bitmap and returns
     * the mean colour of its 625 pixels; x and y are in the drawable's own pixels. At the borders
     * the window is shifted, not shrunk: with a 1000-pixel-wide image and x=995, x becomes 982.5
     * and is then clamped to 975.
     */
    private int getSkinColorFromPosition(float x, float y) {
        int s=25;
        Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Drawable img = getDrawable();
        int imgWidth=img.getIntrinsicWidth();
        int imgHeight=img.getIntrinsicHeight();

        x=x-s/2.0f;
        y=y-s/2.0f;
        if(x<0) { x=0; }
        if(y<0) { y=0; }
        if(x>imgWidth-s) { x=imgWidth-s; }
        if(y>imgHeight-s) { y=imgHeight-s; }
        // Offsets the drawable so the chosen window lands at the bitmap origin; the bounds are
        // restored at once because this is the same drawable the view draws.
        img.setBounds((int)-x, (int)-y, imgWidth-(int)x, imgHeight-(int)y);
        img.draw(canvas);
        img.setBounds(0, 0, imgWidth, imgHeight);

        int[] pix = new int[s*s];
        bmp.getPixels(pix, 0, s, 0, 0, s, s);
        bmp.recycle();

        // Each channel sum is at most 255*625, well within int; the integer division then
        // truncates each mean.
        int R = 0, G = 0, B = 0;
        for (int i = 0; i < pix.length; i++)
        {
            R += Color.red(pix[i]);
            G += Color.green(pix[i]);
            B += Color.blue(pix[i]);
        }

        R /= pix.length;
        G /= pix.length;
        B /= pix.length;

        return Color.rgb(R, G, B);
    }

    public static interface AttributeListener {
        void onSkinColorChanged(int color);
    }

    public void setAttributeListener(AttributeListener attributeListener) {
        this.attributeListener=attributeListener;
        // Fires the current colour straight away so a new listener starts in sync; -1, which is
        // also the starting white, means no sampled colour and is not sent.
        if(attributeListener!=null && skinColor!=-1) {
            attributeListener.onSkinColorChanged(skinColor);
        }
    }

    /**
     * Defaults are fractions of the image: for a 1000x800 image the eyes go to (300,240) and
     * (700,240), the mouth to (500,560) and the sampler to (500,320). centerFace runs last so it
     * works on the matrix that super.reset leaves.
     */
    @Override
    public void reset() {
        if( (getDrawable()!=null) && (!positionsLoaded)) {
            float w=getDrawable().getIntrinsicWidth();
            float h=getDrawable().getIntrinsicHeight();
            leftEye.setPosition(0.3f * w, 0.3f * h);
            rightEye.setPosition(0.7f * w, 0.3f * h);
            mouth.setPosition(0.5f * w, 0.7f * h);
            skin.setPosition(0.5f * w, 0.4f * h);
            skin.commitPosition();
            invalidate();
        }
        super.reset();
        centerFace();
    }

    /**
     * Rounds marker positions to whole pixels and swaps the eyes when needed so that left has the
     * smaller x. A mouth at exactly (0,0) counts as unset and is placed below the eye midpoint at
     * 1.1 times the eye spacing: eyes at (100,200) and (300,200) give (200,420). The sampler
     * position is truncated rather than rounded.
     */
    public FaceConfiguration getFaceConfiguration() {
        FaceConfiguration fconf;
        Point left=new Point(Math.round(leftEye.getPosition().x), Math.round(leftEye.getPosition().y));
        Point right=new Point(Math.round(rightEye.getPosition().x), Math.round(rightEye.getPosition().y));
        Point mouthPos=new Point(Math.round(mouth.getPosition().x), Math.round(mouth.getPosition().y));
        if(left.x>right.x) {
            Point t=left;
            left=right;
            right=t;
        };

        if((mouthPos.x==0) && (mouthPos.y==0)) {
            mouthPos=new Point(left.x + (right.x - left.x)/2, left.y + (int)((right.x-left.x)*1.1f) );
        }

        fconf=new FaceConfiguration(
                left,
                right,
                mouthPos,
                new Point((int)skin.getPosition().x, (int)skin.getPosition().y),
                skinColor
        );
        fconf.dontCrop=dontCrop;
        return fconf;
    }

    /**
     * Applies the eyes without swapping them and uses the same (0,0) mouth fallback. The stored
     * skinColor is taken as is, not re-sampled. Marks positions as loaded so that reset keeps
     * them.
     */
    public void setFaceConfiguration(FaceConfiguration fconf) {
        leftEye.setPosition(fconf.leftEye.x, fconf.leftEye.y);
        rightEye.setPosition(fconf.rightEye.x, fconf.rightEye.y);
        mouth.setPosition(fconf.mouth.x, fconf.mouth.y);
        if((fconf.mouth.x==0) && (fconf.mouth.y==0)) {
            mouth.setPosition(fconf.leftEye.x+(fconf.rightEye.x-fconf.leftEye.x)/2, fconf.leftEye.y+(int)((fconf.rightEye.x-fconf.leftEye.x)*1.1f) );
        }

        skin.setPosition(fconf.skinColorSource.x, fconf.skinColorSource.y);
        skinColor=fconf.skinColor;
        dontCrop=fconf.dontCrop;
        skin.commitPosition();
        positionsLoaded=true;
        centerFace(); //calls invalidate() inside
    }

    /**
     * Shows the first face, or switches the markers to their red bitmaps when there are none. The
     * multi-face buttons are enabled only for two or more faces. A host must be set, since it is
     * called on every path.
     */
    private void setFaces(List<Face> faces) {
        this.faces=faces;
        this.facesIdx=0;
        if((faces!=null) && (faces.size()>1)) {
            host.enableMultifaceButtons();
        } else {
            host.disableMultifaceButtons();
        }
        if((faces==null) || (faces.size()==0)) {
            enableRedCircles();
        } else {
            Face f=null;
            if((faces!=null) && (faces.size()>0) ) {
                f=faces.get(0);
            }
            if(f!=null) {
                setFaceConfiguration(new FaceConfiguration(f.faceRect, f.leftEye, f.rightEye, f.mouth));
            }
        }
    }

    /**
     * Keeps the current zoom and moves the image so the point midway between the eyes lands at
     * half the view's width and 30% of its height. For a midpoint of (500,240) at scale 0.5 in a
     * 1080-wide view, that point maps to x = (500-500)*0.5 + 540 = 540. updateMatrix may then
     * shift it to keep the image covering the view.
     */
    private void centerFace() {
        if(getDrawable()!=null) {
            float[] mv = new float[9];
            PointF m = leftEye.getPosition();
            PointF n = rightEye.getPosition();
            m.x = (m.x + n.x) / 2.0f;
            m.y = (m.y + n.y) / 2.0f;
            imgMatrix.getValues(mv);
            float s = mv[Matrix.MSCALE_X];
            imgMatrix.setTranslate(-m.x, -m.y);
            imgMatrix.postScale(s, s);
            imgMatrix.postTranslate(getWidth() * 0.5f, getHeight() * 0.3f);
            updateMatrix(imgMatrix, m);
            invalidate();
        }
    }

    /**
     * Cycles forward with wrap-around, so with three faces index 2 goes to 0; zero or one face
     * leaves everything unchanged.
     */
    public void setNextFace() {
        if((faces!=null) && (faces.size()>1)) {
            facesIdx++;
            facesIdx %= faces.size();
            Face f=faces.get(facesIdx);
            setFaceConfiguration(new FaceConfiguration(f.faceRect, f.leftEye, f.rightEye, f.mouth));
        }
    }

    /**
     * Cycles backward, with index 0 wrapping to the last face.
     */
    public void setPrevFace() {
        if((faces!=null) && (faces.size()>1)) {
            facesIdx--;
            if(facesIdx<0) {
                facesIdx+=faces.size();
            }
            Face f=faces.get(facesIdx);
            setFaceConfiguration(new FaceConfiguration(f.faceRect, f.leftEye, f.rightEye, f.mouth));
        }
    }

    /**
     * Switches all three markers to their secondary (red) bitmaps and tells the host, which must
     * be set.
     */
    public void enableRedCircles() {
        leftEye.enableSecondaryBitmap();
        rightEye.enableSecondaryBitmap();
        mouth.enableSecondaryBitmap();
        host.redEyesEnabled();
        invalidate();
    }

    /**
     * Starts classifying bmp unless a run is pending; only the check and the creation are under
     * the lock. Either callback stops the host's processing animation and clears the task so that
     * a later call can run. The animation is stopped with true only when at least one face was
     * found.
     */
    public void autogenFaceConfiguration(FaceClassifierProvider classifierProvider, final Bitmap bmp) {
        synchronized (this) {
            if(faceClassifierTask!=null) {
                return;
            }
            faceClassifierTask = new FaceClassifierTask(classifierProvider);
        }
        faceClassifierTask.setCallback(new FaceClassifierTask.Callback() {
            @Override
            public void done(List<Face> faces) {
                host.stopProcessingAnimation( (faces!=null) && (faces.size()>0) );
                setFaces(faces);
                faceClassifierTask=null;
            }

            @Override
            public void cancelled() {
                host.stopProcessingAnimation(false);
                faceClassifierTask=null;
                setFaces(null);
            }
        });
        host.startProcessingAnimation();
        faceClassifierTask.execute(bmp);
    }

    /**
     * Drops the guide sprite while paused; the ruler draws nothing without one, and onResume
     * decodes it again.
     */
    public void onPause() {
        faceShapeGuide.setSprite(null);
    }

    public void onResume() {
        Bitmap faceShapeGuideBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.faceshapeguide);
        faceShapeGuide.setSprite(faceShapeGuideBitmap);
    }

    public void enableRedLeftEye() {
        leftEye.enableSecondaryBitmap();
    }

    /**
     * Restores the primary bitmaps of the three markers; the skin sampler is left as it is.
     */
    public void enableWhiteComponents() {
        leftEye.enablePrimaryBitmap();
        rightEye.enablePrimaryBitmap();
        mouth.enablePrimaryBitmap();
    }

    public void enableRedRightEye() {
        rightEye.enableSecondaryBitmap();
    }

    public void enableRedMouth() {
        mouth.enableSecondaryBitmap();
    }

}
