/*
 * Robolectric tests of the mixing screen, where strokes on the surface paint an alpha mask that
 * decides which face shows through. Every test starts with skin handling off and solid 600x800
 * pictures, red on top and blue at the bottom, so colours in the saved output show which face each
 * area came from. The mask is read only as written to the alpha path when the activity pauses: a
 * 256-pixel-wide bitmap where alpha 255 is untouched and lower values are painted.
 */
package com.caltatia.android;

import static com.caltatia.android.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.caltatia.android.utils.PrefsUtils;
import com.caltatia.android.utils.PrefsUtils.PathEnum;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MixActivityTest {

    Context ctx;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        ctx = RuntimeEnvironment.getApplication();
        // Turned off before any screen is built, so the colours checked later come straight from
        // the two pictures.
        PrefsUtils.setSkinEnabled(ctx, false);
        TestSupport.save(ctx, PathEnum.PICT_TOP_PATH, solid(Color.RED));
        TestSupport.save(ctx, PathEnum.PICT_BOTTOM_PATH, solid(Color.BLUE));
    }

    static Bitmap solid(int color) {
        Bitmap b = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private ActivityController<MixActivity> open() {
        ActivityController<MixActivity> c = Robolectric.buildActivity(MixActivity.class).setup();
        // Runs work posted during setup so the surface exists and has its size.
        idle();
        return c;
    }

    /** A horizontal stroke across the middle of the surface, from 30% to 70% of its width. */
    private static void stroke(MixActivity a, float y) {
        View s = a.surface;
        // All three events share one timestamp and only a single move is sent, so the part between
        // the two touch points must be filled by the surface itself; on a 360-pixel-wide surface x
        // runs from 108 to 252.
        long t = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, s.getWidth() * 0.3f, s.getHeight() * y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, s.getWidth() * 0.7f, s.getHeight() * y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, s.getWidth() * 0.7f, s.getHeight() * y, 0));
    }

    private Bitmap savedMask(ActivityController<MixActivity> c) {
        // Pausing makes the activity write the mask file; resume and idle bring the surface back
        // so the test can keep drawing on it.
        c.pause();
        Bitmap mask = BitmapFactory.decodeFile(PrefsUtils.getPictPath(ctx, PathEnum.PICT_ALPHA_PATH));
        c.resume();
        idle();
        return mask;
    }

    private static int alpha(Bitmap mask, float x, float y) {
        // Samples the mask at fractions of its size, multiplying by 255, so 0.5 reads pixel 127;
        // this assumes a 256x256 mask.
        return Color.alpha(mask.getPixel((int) (x * 255), (int) (y * 255)));
    }

    private static int paintedRow(Bitmap mask) {
        // Scans column 128 from top to bottom and returns the first row with the lowest alpha, the
        // most painted row; it stays 0 when every row has the same alpha.
        int row = 0;
        for (int y = 0; y < 256; y++)
            if (Color.alpha(mask.getPixel(128, y)) < Color.alpha(mask.getPixel(128, row)))
                row = y;
        return row;
    }

    @Test
    public void theSurfaceIsBuiltFromBothFacesAndSizedThreeByFour() {
        MixActivity a = open().get();
        assertNotNull(a.surface);
        // Height is 4/3 of width within 2 pixels, the surface fits inside abslay and touches it on
        // at least one side, making it the largest 3:4 box that fits.
        assertEquals(a.surface.getWidth() * 4 / 3, a.surface.getHeight(), 2);
        assertTrue(a.surface.getWidth() <= a.abslay.getWidth() && a.surface.getHeight() <= a.abslay.getHeight());
        assertTrue(a.surface.getWidth() == a.abslay.getWidth() || a.surface.getHeight() == a.abslay.getHeight());
        // The surface is abslay's first child, so other children are drawn over it.
        assertEquals(a.surface, a.abslay.getChildAt(0));
        assertTrue(TestSupport.insideWindow(a.findViewById(R.id.mix_doneBtn)));
    }

    @Test
    public void strokesPaintTheMaskAndTheEraserAndBrushSizeChangeHow() {
        ActivityController<MixActivity> c = open();
        MixActivity a = c.get();
        stroke(a, 0.5f);
        Bitmap mask = savedMask(c);
        assertEquals(256, mask.getWidth());
        // Both the stroke's start and the middle between the two touches are painted, while row
        // 0.1 is untouched.
        assertTrue(alpha(mask, 0.3f, 0.5f) < 200);
        assertTrue("the gap between touches is filled", alpha(mask, 0.5f, 0.5f) < 200);
        assertEquals(255, alpha(mask, 0.5f, 0.1f));

        ToggleButton eraser = (ToggleButton) a.findViewById(R.id.mix_switchToggle);
        // With the eraser on, the same stroke raises alpha back toward 255; the second click turns
        // it off again.
        eraser.performClick();
        stroke(a, 0.5f);
        int erased = alpha(savedMask(c), 0.5f, 0.5f);
        assertTrue(erased > alpha(mask, 0.5f, 0.5f));
        eraser.performClick();

        SeekBar size = (SeekBar) a.findViewById(R.id.mix_switchSeekbar);
        // Progress 0 still paints, yet 0.06 of the mask (about 15 rows) below the line is
        // untouched; at progress 100 the same distance is painted.
        size.setProgress(0);
        stroke(a, 0.2f);
        size.setProgress(100);
        stroke(a, 0.8f);
        mask = savedMask(c);
        assertTrue("smallest brush is still a brush", alpha(mask, 0.5f, 0.2f) < 255);
        assertEquals(255, alpha(mask, 0.5f, 0.2f + 0.06f));
        assertTrue("large brush is wider", alpha(mask, 0.5f, 0.8f + 0.06f) < 255);

        View slider = a.findViewById(R.id.mix_slider);
        // The brush button shows the slider at once; the second click hides it only after a delay,
        // so the looper is advanced one second first.
        a.findViewById(R.id.mix_brushBtn).findViewById(R.id.custom_image).performClick();
        assertEquals(View.VISIBLE, slider.getVisibility());
        a.findViewById(R.id.mix_brushBtn).findViewById(R.id.custom_image).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, slider.getVisibility());
    }

    @Test
    public void afterAResumeTheNewSurfaceKeepsTheEraserModeAndBrushSize() {
        ActivityController<MixActivity> c = open();
        MixActivity a = c.get();
        // Eraser and size 100 are set on the first surface; each savedMask pauses and resumes, and
        // the surface used afterwards must still erase and use the large brush.
        stroke(a, 0.5f);
        ToggleButton eraser = (ToggleButton) a.findViewById(R.id.mix_switchToggle);
        eraser.performClick();
        ((SeekBar) a.findViewById(R.id.mix_switchSeekbar)).setProgress(100);
        Bitmap painted = savedMask(c);
        stroke(a, 0.5f);
        assertTrue("erases", alpha(savedMask(c), 0.5f, 0.5f) > alpha(painted, 0.5f, 0.5f));
        eraser.setChecked(true);
        savedMask(c);
        stroke(a, 0.8f);
        // About 30 mask rows (0.12 of 255) below the stroke are still painted, so the size of 100
        // survived the resumes.
        assertTrue("large brush", alpha(savedMask(c), 0.5f, 0.8f + 0.12f) < 255);
    }

    @Test
    public void swapCarriesTheMaskResetClearsItAndBothAreKeptAcrossPause() {
        ActivityController<MixActivity> c = open();
        MixActivity a = c.get();
        stroke(a, 0.5f);
        // Swapping faces carries the mask into the other face's frame, so the most painted row
        // moves more than 10 rows away from the middle row 128.
        a.findViewById(R.id.mix_switchBtn).findViewById(R.id.custom_image).performClick();
        assertTrue(a.surface.isSwapped());
        Bitmap mask = savedMask(c);
        assertTrue(PrefsUtils.isFacesSwapped(ctx));
        int row = paintedRow(mask);
        assertTrue(Color.alpha(mask.getPixel(128, row)) < 230);
        assertTrue("the mask moved into the other face's frame", Math.abs(row - 128) > 10);
        assertTrue(a.surface.isSwapped());
        // Another pause and resume keeps both the swapped state and the mask row.
        assertEquals(row, paintedRow(savedMask(c)));

        a.findViewById(R.id.mix_resetBtn).findViewById(R.id.custom_image).performClick();
        // Reset clears the mask back to 255 where the stroke was.
        assertEquals(255, alpha(savedMask(c), 0.5f, 0.5f));
        a.findViewById(R.id.mix_backBtn).findViewById(R.id.custom_image).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void doneSavesAMixWithTheStrokedAreaFromTheOtherFaceAndOpensTheResult() {
        // The saved-mix counter starts at 4, so done must write mix4.jpg and mixs4.jpg to the
        // external files folder and raise the counter to 5.
        PrefsUtils.putInt(ctx, "MIX_GALLERY_PHOTOS", 4);
        MixActivity a = open().get();
        for (int i = 0; i < 3; i++)
            stroke(a, 0.5f);
        a.findViewById(R.id.mix_doneBtn).findViewById(R.id.custom_image).performClick();

        Bitmap mix = BitmapFactory.decodeFile(PrefsUtils.getPictPath(ctx, PathEnum.PICT_FINAL_PATH));
        assertEquals(600, mix.getWidth());
        // At the stroked centre (300,400) blue must exceed twice red, so the bottom face shows
        // there, while rows 100 and 700 keep the top face's red.
        assertTrue(Color.blue(mix.getPixel(300, 400)) > 2 * Color.red(mix.getPixel(300, 400)));
        assertTrue(TestSupport.near(mix.getPixel(300, 100), Color.RED));
        assertTrue(TestSupport.near(mix.getPixel(300, 700), Color.RED));
        assertTrue(new File(ctx.getExternalFilesDir(null), "mix4.jpg").exists());
        // The small copy is 400 high, half of the 800-pixel mix.
        assertEquals(400, BitmapFactory.decodeFile(new File(ctx.getExternalFilesDir(null), "mixs4.jpg").getPath()).getHeight());
        assertEquals(5, PrefsUtils.getInt(ctx, "MIX_GALLERY_PHOTOS", 0));
        assertTrue(a.isFinishing());
        // Done closes the mixer and opens MixGalleryActivity with the mixed picture's path as
        // data.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MixGalleryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PrefsUtils.getPictPath(ctx, PathEnum.PICT_MIXED_PATH), next.getData().getPath());
    }
}
