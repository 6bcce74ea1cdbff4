/*
 * Drives SelectPicActivity under Robolectric; it is the screen where the face in the top or bottom
 * picture slot is marked. The tests cover face detection and its thumb-up or thumb-down answer,
 * the draggable eye markers and pinch zoom of the image view, the camera, system-gallery and
 * editor round trips, the skin toggle, navigation buttons and billing on resume. Each test resets
 * through TestSupport, stores a picture or configuration, and opens the activity with a "top"
 * extra choosing the slot. Detection answers later, so awaitDetection polls the main looper for
 * the thumb drawable. Launched activities are answered by hand with receiveResult, and
 * MediaProvider is registered under the MediaStore authority to answer Uri lookups.
 */
package com.caltatia.android;

import static com.caltatia.android.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.PointF;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.caltatia.android.iab.IabHelper;
import com.caltatia.android.pinchable.PinchableImageView;
import com.caltatia.android.utils.Const;

import com.caltatia.android.utils.FaceConfiguration;
import com.caltatia.android.utils.PrefsUtils;
import com.caltatia.android.utils.PrefsUtils.PathEnum;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectPicActivityTest {

    /**
     * Robolectric's application context, set again before each test.
     */
    Context ctx;

    @Before
    public void setUp() throws Exception {
        // TestSupport.reset runs before the context is taken, so each test starts from the same
        // base.
        TestSupport.reset();
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Decodes the astronaut.png resource from the test classpath. RulesTest also uses it, and it
     * yields null if decoding fails.
     */
    static Bitmap astronaut() {
        return BitmapFactory.decodeStream(SelectPicActivityTest.class.getResourceAsStream("/astronaut.png"));
    }

    /**
     * setup() takes the activity through create, start and resume. The "top" extra picks the top
     * slot when true and the bottom slot when false.
     */
    private ActivityController<SelectPicActivity> open(boolean top) {
        return Robolectric.buildActivity(SelectPicActivity.class, new Intent().putExtra("top", top)).setup();
    }

    /** Runs the main looper until detection has answered with its thumb. */
    private int awaitDetection(SelectPicActivity a) throws InterruptedException {
        // Up to 600 rounds of 50 ms, about 30 s, before failing. Each round first drains the main
        // looper so that posted results reach the view.
        for (int i = 0; i < 600; i++) {
            idle();
            if (a.animation.getDrawable() != null) {
                // Robolectric records which resource a drawable came from. Any drawable other than
                // the two thumbs, such as the running animation, keeps the loop waiting.
                int res = shadowOf(a.animation.getDrawable()).getCreatedFromResId();
                if (res == R.drawable.thumbup || res == R.drawable.thumbdown)
                    return res;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("detection did not finish");
    }

    @Test
    public void detectionPutsTheEyeMarkersOnTheAstronautsEyes() throws Exception {
        // With the provider cleared, getFaceClassifierProvider has no cached provider to return.
        CaltaTiaServices.getInstance(null).faceClassifierProvider = null; // a fresh install: cascades still packed
        TestSupport.save(ctx, PathEnum.PICT_TOP_PATH, astronaut());
        SelectPicActivity a = open(true).get();
        assertEquals(View.VISIBLE, a.animation.getVisibility());
        assertEquals(R.drawable.thumbup, awaitDetection(a));
        FaceConfiguration fc = a.image.getFaceConfiguration();
        // Expected windows in picture pixels: the left eye x in 176–223, the right eye x in
        // 225–272, and both y in 66–139. The value 224 separates the two eyes.
        assertTrue(fc.leftEye.x > 175 && fc.leftEye.x < 224 && fc.leftEye.y > 65 && fc.leftEye.y < 140);
        assertTrue(fc.rightEye.x > 224 && fc.rightEye.x < 273 && fc.rightEye.y > 65 && fc.rightEye.y < 140);
        // With a single face found, the next-face button stays hidden.
        assertEquals(View.INVISIBLE, a.btnNext.getVisibility());
    }

    @Test
    public void withNoFaceTheDefaultMarkersTurnRedAndTheThumbGoesDown() throws Exception {
        // A flat grey 300×400 picture has no face. The default left eye is expected at (90,120),
        // 30% of each side, along with the red-eye hint text.
        TestSupport.save(ctx, PathEnum.PICT_TOP_PATH, TestSupport.picture(300, 400, Color.GRAY));
        SelectPicActivity a = open(true).get();
        assertEquals(R.drawable.thumbdown, awaitDetection(a));
        assertEquals(new Point(90, 120), a.image.getFaceConfiguration().leftEye);
        assertEquals(ctx.getString(R.string.redeyehint), a.helpText.getText().toString());

        TestSupport.save(ctx, PathEnum.PICT_TOP_PATH, TestSupport.picture(225, 300, Color.GRAY));
        a = open(true).get(); // small enough for detection to use it unscaled
        assertEquals(R.drawable.thumbdown, awaitDetection(a));
        // Drawing the view into an offscreen bitmap must not throw with markers placed this way.
        a.image.draw(new Canvas(Bitmap.createBitmap(a.image.getWidth(), a.image.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void withSeveralFacesPrevAndNextStepThroughThemEachWithItsOwnEyes() throws Exception {
        // The 150×150 face is drawn at (30,40). The canvas is then mirrored about x 425 (x → 850 −
        // x), so drawing at 350 puts a flipped face over x 500 down to 350 and y 240–390.
        Bitmap face = Bitmap.createBitmap(astronaut(), 150, 30, 150, 150);
        Bitmap two = Bitmap.createBitmap(600, 520, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(two);
        c.drawBitmap(face, 30, 40, null);
        c.scale(-1, 1, 425, 0);
        c.drawBitmap(face, 350, 240, null);
        TestSupport.save(ctx, PathEnum.PICT_TOP_PATH, two);
        SelectPicActivity a = open(true).get();
        assertEquals(R.drawable.thumbup, awaitDetection(a));
        // Two faces make the next button visible. Next moves to the second face and prev returns
        // to the first, and each has eyes within its own 150-px span.
        assertEquals(View.VISIBLE, a.btnNext.getVisibility());
        assertTwoEyesAndMouth(a.image.getFaceConfiguration(), 30);
        a.btnNext.performClick();
        assertTwoEyesAndMouth(a.image.getFaceConfiguration(), 350);
        a.btnPrev.performClick();
        assertTwoEyesAndMouth(a.image.getFaceConfiguration(), 30);
    }

    private static void assertTwoEyesAndMouth(FaceConfiguration fc, int faceX) {
        String at = fc.leftEye + " " + fc.rightEye + " " + fc.mouth;
        // The eyes must lie inside the face's span starting at faceX and be more than 20 px apart.
        // The mouth must be over 20 px below the lower eye, the one with the larger y. The points
        // form the failure message.
        assertTrue(at, fc.leftEye.x > faceX && fc.rightEye.x < faceX + 150 && fc.rightEye.x - fc.leftEye.x > 20);
        assertTrue(at, fc.mouth.y > Math.max(fc.leftEye.y, fc.rightEye.y) + 20);
    }

    private static MotionEvent touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event at view coordinates, with equal down and event times and no meta
        // keys.
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    private static MotionEvent pinch(float spread) {
        // Two pointers need distinct ids; PointerProperties ids start at 0, so the second is set
        // to 1.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The fingers sit on one row at y 384, spread ±spread around x 288 in view pixels. A
        // rising spread across calls means a pinch outwards.
        coords[0].x = 288 - spread;
        coords[1].x = 288 + spread;
        coords[0].y = coords[1].y = 384;
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Where an image point shows in the view. */
    private static PointF onView(SelectPicActivity a, Point p) {
        // getChoosenRect gives the shown part of the picture in picture pixels, mapped linearly
        // onto the view. For example, with a rect 0–600 wide and a 300-px-wide view, picture x 150
        // lands at view x 75.
        RectF r = a.image.getChoosenRect();
        return new PointF((p.x - r.left) / r.width() * a.image.getWidth(), (p.y - r.top) / r.height() * a.image.getHeight());
    }

    @Test
    public void showsTheStoredMarkersWhichMoveByDragAndAreStoredOnPause() {
        // The bottom slot gets gallery configuration 3, and after loading the view must show the
        // same left eye.
        PrefsUtils.setFaceConfiguration(ctx, false, Gallery4Fragment.getFaceConfiguration(3));
        ActivityController<SelectPicActivity> c = open(false);
        SelectPicActivity a = c.get();
        idle();
        assertEquals(Gallery4Fragment.getFaceConfiguration(3).leftEye, a.image.getFaceConfiguration().leftEye);

        Point eye = Gallery4Fragment.getFaceConfiguration(3).leftEye;
        float x = onView(a, eye).x;
        float y = onView(a, eye).y;
        // Pressing on the eye marker shows the point-eye hint. Dragging it by (30,20) view pixels
        // must move the eye right and down in picture pixels.
        a.image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        idle();
        assertEquals(ctx.getString(R.string.pointeye), a.helpText.getText().toString());
        a.image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 30, y + 20));
        a.image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x + 30, y + 20));
        Point moved = a.image.getFaceConfiguration().leftEye;
        assertTrue(moved.x > eye.x && moved.y > eye.y);
        PointF at = onView(a, moved);
        // A drag ended by ACTION_CANCEL, then a drag from (5,5) away from any marker, must both
        // leave the eye where the first drag put it.
        a.image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, at.x, at.y));
        a.image.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, at.x, at.y)); // a parent took the gesture
        a.image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        a.image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 45, 45));
        a.image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 45, 45));
        assertEquals(moved, a.image.getFaceConfiguration().leftEye);

        // Spreads of 50, 100 and 150 zoom in until the shown rect is under 500 picture pixels
        // wide.
        for (int spread = 50; spread <= 150; spread += 50)
            a.image.dispatchTouchEvent(pinch(spread));
        RectF zoomed = new RectF(a.image.getChoosenRect());
        assertTrue(zoomed.width() < 500);
        // While zoomed, a one-finger move from (5,5) to (45,45) pans. The content follows the
        // finger, so the rect's left and top decrease.
        a.image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        a.image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, 5));
        a.image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 45, 45));
        assertTrue(a.image.getChoosenRect().left < zoomed.left && a.image.getChoosenRect().top < zoomed.top);
        RectF r = new RectF(a.image.getChoosenRect());
        for (int spread : new int[] {50, 50, 400}) // beyond the largest zoom: the point under the fingers stays
            a.image.dispatchTouchEvent(pinch(spread));
        // The picture point under the pinch centre is r.left + r.width() × 288 / view width (and
        // likewise for y with 384). Before and after the over-large pinch, these must agree within
        // 1 px.
        RectF max = a.image.getChoosenRect();
        assertTrue(max.width() < r.width());
        assertEquals(r.left + r.width() * 288 / a.image.getWidth(), max.left + max.width() * 288 / a.image.getWidth(), 1);
        assertEquals(r.top + r.height() * 384 / a.image.getHeight(), max.top + max.height() * 384 / a.image.getHeight(), 1);
        Bitmap shown = ((BitmapDrawable) a.image.getDrawable()).getBitmap();
        // Setting the bitmap that is already shown must not recycle it.
        a.image.setImageBitmap(shown);
        assertFalse(shown.isRecycled());
        PinchableImageView empty = new PinchableImageView(a); // no picture yet
        // Laid out at 100×100 with no drawable, a press and drag must pass without throwing.
        empty.layout(0, 0, 100, 100);
        empty.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        empty.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, 5));
        empty.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 45, 5));

        // Pausing writes the moved eye to preferences, and resuming must show it unchanged.
        c.pause();
        assertEquals(moved, PrefsUtils.getFaceConfiguration(ctx, false).leftEye);
        c.resume();
        assertEquals(moved, a.image.getFaceConfiguration().leftEye);
    }

    private File jpeg(File f, int w, int h, String orientation) throws Exception {
        // Writes a grey w×h JPEG at quality 90 and then stamps the given EXIF orientation into it,
        // so a file can pose as a camera or gallery picture.
        java.io.FileOutputStream out = new java.io.FileOutputStream(f);
        TestSupport.picture(w, h, Color.GRAY).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        exif.saveAttributes();
        return f;
    }

    /**
     * The device's media provider: it turns the camera's file Uri into a content Uri (here it keeps
     * the file Uri) and gives the file of a picked picture.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * The path the next query reports, set by tests. When it is null, the row's single value
         * is null.
         */
        static File picked;

        /**
         * Any call is answered by wrapping arg as a file Uri under EXTRA_STREAM.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        public boolean onCreate() { return true; }
        /**
         * One row for any query: the picked path, in a cursor whose columns are the requested
         * projection.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[] {picked == null ? null : picked.getPath()});
            return c;
        }
        /**
         * The remaining operations return null or 0.
         */
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aCameraPhotoIsTurnedByItsExifOrientationAndDetectedAgain() throws Exception {
        // MediaProvider is registered under the MediaStore authority before the camera button is
        // pressed.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        PrefsUtils.setFaceConfiguration(ctx, true, Gallery4Fragment.getFaceConfiguration(0));
        ActivityController<SelectPicActivity> c = open(true);
        SelectPicActivity a = c.get();
        a.findViewById(R.id.select_photoBtn).findViewById(R.id.custom_image).performClick();
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera must write straight to the top slot's stored picture path.
        assertEquals(PrefsUtils.getPictPath(ctx, PathEnum.PICT_TOP_PATH), out.getPath());

        // While paused, the camera writes a 400×300 JPEG tagged rotate-90. On return the stored
        // file must be 300×400, and detection must run again, ending thumb-down on the faceless
        // grey picture.
        c.pause();
        jpeg(new File(out.getPath()), 400, 300, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        shadowOf(a).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        c.resume();
        Bitmap stored = BitmapFactory.decodeFile(out.getPath());
        assertEquals(300, stored.getWidth());
        assertEquals(400, stored.getHeight());
        assertEquals(R.drawable.thumbdown, awaitDetection(a));
    }

    @Test
    public void aPictureFromTheSystemGalleryIsCopiedIntoTheSlotAndDetectedOnTheNextLoad() throws Exception {
        PrefsUtils.setFaceConfiguration(ctx, false, Gallery4Fragment.getFaceConfiguration(0));
        ActivityController<SelectPicActivity> c = open(false);
        SelectPicActivity a = c.get();
        // The system-gallery button must launch ACTION_PICK for any image type.
        a.findViewById(R.id.select_sysgalleryBtn).findViewById(R.id.custom_image).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A 400×300 JPEG tagged rotate-270, which must be stored turned to 300 wide.
        File picked = jpeg(new File(ctx.getCacheDir(), "picked.jpg"), 400, 300, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        MediaProvider.picked = picked;
        // A content Uri whose file lookup is answered by MediaProvider.query.
        Uri uri = Uri.parse("content://media/external/images/media/7");
        c.pause();
        MediaProvider.picked = null; // a provider with no file path: the slot keeps its picture
        shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(Gallery4Fragment.getFaceConfiguration(0).leftEye, PrefsUtils.getFaceConfiguration(ctx, false).leftEye);
        // With a real path, the picture is copied into the bottom slot and its configuration
        // cleared, so detection must run on resume and end thumb-down.
        MediaProvider.picked = picked;
        shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        Bitmap stored = BitmapFactory.decodeFile(PrefsUtils.getPictPath(ctx, PathEnum.PICT_BOTTOM_PATH));
        assertEquals(300, stored.getWidth());
        assertEquals(null, PrefsUtils.getFaceConfiguration(ctx, false));
        c.resume();
        assertEquals(R.drawable.thumbdown, awaitDetection(a));
    }

    @Test
    public void anEditedPictureOfAnotherSizeGetsItsMarkersCheckedAndRed() throws Exception {
        // A 600×800 top picture with gallery configuration 9, later replaced by an edited 400×500
        // file.
        TestSupport.save(ctx, PathEnum.PICT_TOP_PATH, TestSupport.picture(600, 800, Color.GRAY));
        FaceConfiguration fc = Gallery4Fragment.getFaceConfiguration(9);
        PrefsUtils.setFaceConfiguration(ctx, true, fc);
        ActivityController<SelectPicActivity> c = open(true);
        SelectPicActivity a = c.get();
        // The edit button must open the editor with the stored file as both its data and its
        // "output" extra.
        a.btnEdit.performClick();
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(FeatherActivity.class.getName(), edit.getComponent().getClassName());
        File file = new File(edit.getData().getPath());
        assertEquals(edit.getData(), edit.getParcelableExtra("output"));
        c.pause();

        // Run with that intent, the editor must finish at once with RESULT_OK and leave the
        // 800-high file as it was.
        FeatherActivity editor = Robolectric.buildActivity(FeatherActivity.class, edit).setup().get();
        assertTrue(editor.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(800, BitmapFactory.decodeFile(file.getPath()).getHeight());

        jpeg(file, 400, 500, "0");
        shadowOf(a).receiveResult(edit, android.app.Activity.RESULT_OK, null);
        c.resume();
        idle();
        // After a size change the markers are checked again. The left eye becomes (120,150), 30%
        // of 400 and of 500, it is drawn in the expected marker colour, and dontCrop is false.
        assertEquals(new Point(120, 150), a.image.getFaceConfiguration().leftEye);
        Bitmap shown = Bitmap.createBitmap(a.image.getWidth(), a.image.getHeight(), Bitmap.Config.ARGB_8888);
        a.image.draw(new Canvas(shown));
        PointF eye = onView(a, new Point(120, 150));
        assertTrue(TestSupport.near(shown.getPixel((int) eye.x, (int) eye.y), Color.parseColor("#e74c3c")));
        assertFalse(a.image.getFaceConfiguration().dontCrop);
    }

    @Test
    public void theSkinToggleShowsOrHidesTheSampledColour() {
        PrefsUtils.setFaceConfiguration(ctx, true, Gallery4Fragment.getFaceConfiguration(0));
        SelectPicActivity a = open(true).get();
        // The toggle must lie inside the window. Off stores false and clears the sample background
        // to transparent; on stores true, shows the point-nose hint and a visible sample.
        assertTrue(TestSupport.insideWindow(a.pipetatogglebtn));
        a.pipetatogglebtn.setChecked(false);
        assertFalse(PrefsUtils.isSkinEnabled(ctx));
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) a.pipetaBg.getBackground()).getColor());
        a.pipetatogglebtn.setChecked(true);
        assertTrue(PrefsUtils.isSkinEnabled(ctx));
        assertEquals(ctx.getString(R.string.pointnose), a.helpText.getText().toString());
        assertNotEquals(Color.TRANSPARENT, ((ColorDrawable) a.pipetaBg.getBackground()).getColor());
    }

    @Test
    public void galleryButtonsOpenTheGalleriesForTheSlotAndBackFinishes() {
        PrefsUtils.setFaceConfiguration(ctx, false, Gallery4Fragment.getFaceConfiguration(0));
        SelectPicActivity a = open(false).get();
        // The gallery button opens GalleryNormalActivity for the same bottom slot, the VIP button
        // opens GalleryVipActivity, and back finishes the screen.
        a.findViewById(R.id.select_galleryBtn).findViewById(R.id.custom_image).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(GalleryNormalActivity.class.getName(), i.getComponent().getClassName());
        assertFalse(i.getBooleanExtra("top", true));
        a.findViewById(R.id.select_vipBtn).findViewById(R.id.custom_image).performClick();
        assertEquals(GalleryVipActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.select_backBtn).findViewById(R.id.custom_image).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void billingOnResumeRefreshesThePurchaseFlags() {
        PrefsUtils.setFaceConfiguration(ctx, true, Gallery4Fragment.getFaceConfiguration(0));
        // With VIP marked as owned through the billing test hook, the resume flow must set both
        // the in-memory flag and the stored one.
        IabHelper.setOwnedForTest(Const.IAB_VIP, true);
        open(true);
        idle();
        assertTrue(CaltaTiaServices.getV() && PrefsUtils.loadV(ctx));
    }
}
