/*
 * Checks, under Robolectric on a 360×640 dp xhdpi screen, the rules the screens rely on, without
 * starting any activity. It covers how stored pictures are scaled when loaded, how FaceMatcher
 * levels and crops a tilted top face, how FinalMixer sizes miniatures, and how Face and
 * FaceConfiguration fill in missing or misplaced eyes and mouth. Several tests build pictures in
 * memory, either storing them through TestSupport or handing them straight to the classes, and
 * then assert on sizes, pixel positions or points. The dark helper finds drawn eye dots in a
 * result bitmap so that levelling and cropping can be measured.
 */
package com.caltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.caltatia.android.mix.FaceMatcher;
import com.caltatia.android.mix.FinalMixer;
import com.caltatia.android.recognition.Face;
import com.caltatia.android.utils.FaceConfiguration;
import com.caltatia.android.utils.PrefsUtils.PathEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules under the screens: picture loading, face levelling and cropping, miniatures, face fill-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RulesTest {

    /**
     * Robolectric's application context, shared by the tests in this class for storage paths,
     * services and FaceMatcher.
     */
    final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void storedPicturesAreShrunkToTheSourceLimitKeepingTheirShapeAndFinalOnesCanBeStretched() throws Exception {
        // A 2000×1000 source must come back 600×300. The longer side is capped at 600 and the 2:1
        // shape is kept, a scale of 600/2000 = 0.3 on both sides.
        TestSupport.save(ctx, PathEnum.PICT_TOP_PATH, TestSupport.picture(2000, 1000, Color.RED));
        Bitmap top = CaltaTiaServices.getInstance(null).getPictTopBmp(ctx);
        assertEquals(600, top.getWidth());
        assertEquals(300, top.getHeight());
        // A final picture is instead scaled to exactly the requested 200×100, even though its
        // 300×400 source has a different shape.
        TestSupport.save(ctx, PathEnum.PICT_FINAL_PATH, TestSupport.picture(300, 400, Color.RED));
        Bitmap fin = CaltaTiaServices.getInstance(null).getPictFinalBitmap(ctx, 200, 100);
        assertEquals(200, fin.getWidth());
        assertEquals(100, fin.getHeight());
    }

    /** Mean position of the dark pixels in one half of the picture. */
    private static float[] dark(Bitmap b, boolean left) {
        // Running sums of x and y and a count of dark pixels. If a half has none, n stays 0 and
        // both returned values are NaN.
        float sx = 0, sy = 0, n = 0;
        // The left half covers columns 0 to width/2 − 1 and the right half covers width/2 to the
        // end, so each eye dot is measured on its own.
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = left ? 0 : b.getWidth() / 2; x < (left ? b.getWidth() / 2 : b.getWidth()); x++)
                if (Color.red(b.getPixel(x, y)) < 60) {
                    sx += x;
                    sy += y;
                    n++;
                }
        return new float[] {sx / n, sy / n};
    }

    @Test
    public void aTiltedFaceIsLevelledAndCroppedThreeByFourWithTheEyesAtTwoFifths() {
        // A white 1000×1400 photo with two black eye dots, the right one 80 px lower over 200 px
        // across, so the eye line is tilted by atan(80/200) ≈ 21.8°.
        Bitmap photo = Bitmap.createBitmap(1000, 1400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        Canvas c = new Canvas(photo);
        Paint black = new Paint();
        c.drawCircle(400, 600, 12, black);
        c.drawCircle(600, 680, 12, black);
        FaceMatcher fm = new FaceMatcher(ctx);
        fm.setTopBitmap(photo);
        fm.setBottomBitmap(TestSupport.picture(600, 800, Color.WHITE));
        fm.setTopConfiguration(new FaceConfiguration(new Point(400, 600), new Point(600, 680), new Point(470, 860), new Point(500, 700), Color.GRAY));
        fm.setBottomConfiguration(Gallery4Fragment.getFaceConfiguration(0));
        // After levelling, the result must be 3:4 and at most 960 wide. Both dots must sit on one
        // row within 3 px, that row must be at 40% of the height, and the dots' midpoint must be
        // on the centre column.
        Bitmap top = fm.getTopBitmap();
        assertEquals(0.75, top.getWidth() / (double) top.getHeight(), 0.01);
        assertTrue(top.getWidth() <= 960);
        float[] l = dark(top, true), r = dark(top, false);
        assertEquals(l[1], r[1], 3);
        assertEquals(0.4 * top.getHeight(), l[1], 6);
        assertEquals(top.getWidth() / 2f, (l[0] + r[0]) / 2, 6);

        // Gallery configuration 0 used on a 1200×1600 top picture. The width must still be capped
        // at 960, and the same configuration object's dontCrop must end up false.
        FaceConfiguration big = Gallery4Fragment.getFaceConfiguration(0);
        fm = new FaceMatcher(ctx);
        fm.setTopBitmap(TestSupport.picture(1200, 1600, Color.WHITE));
        fm.setBottomBitmap(TestSupport.picture(600, 800, Color.WHITE));
        fm.setTopConfiguration(big);
        fm.setBottomConfiguration(Gallery4Fragment.getFaceConfiguration(3));
        assertTrue(fm.getTopBitmap().getWidth() <= 960);
        assertFalse("a picture too large to keep whole is cropped after all", big.dontCrop);
    }

    @Test
    public void miniaturesAreAtMostFourHundredHighAndAtLeastThreeHundred() {
        // 600×800 halves to 300×400, meeting the 400-high cap. 900×300 is already at the 300
        // floor, so its size is kept.
        Bitmap tall = FinalMixer.prepareMixMiniature(Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888));
        assertEquals(300, tall.getWidth());
        assertEquals(400, tall.getHeight());
        Bitmap wide = FinalMixer.prepareMixMiniature(Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888));
        assertEquals(300, wide.getHeight());
        assertEquals(900, wide.getWidth());
    }

    @Test
    public void missingEyesAndMouthAreFilledInFromTheFace() {
        // Only the right eye is given, centred at (240,160) in a face box centred at x 200. The
        // left eye must be mirrored to 200 − 40 = 160, and a mouth marked red must be placed below
        // the eyes.
        Face face = new Face(new Rect(100, 100, 300, 300), null, new Rect(230, 150, 250, 170), null);
        face.correctTooCloseEyes();
        assertEquals(160, face.leftEye.centerX());
        assertEquals(160, face.leftEye.centerY());
        assertTrue(face.mouthRed);
        assertTrue(face.mouth.centerY() > 160);

        // The point version fills in the same way. The mouth is at the face's centre x and 140 px
        // down a 200-high box (100 + 0.7 × 200 = 240), and skinColor is left at -1.
        FaceConfiguration fc = new FaceConfiguration(new Rect(100, 100, 300, 300), null, new Rect(230, 150, 250, 170), null);
        assertEquals(new Point(160, 160), fc.leftEye);
        assertEquals(new Point(200, 240), fc.mouth);
        assertEquals(-1, fc.skinColor);

        // With no eyes at all, both eyes must still be created, non-empty, with the left one
        // wholly left of the right.
        Face none = new Face(new Rect(100, 100, 300, 300), null, null, null);
        none.correctTooCloseEyes();
        assertTrue(none.leftEye.width() > 0 && none.rightEye.width() > 0 && none.leftEye.right < none.rightEye.left);
    }

    @Test
    public void theEyesAndMouthOfAFaceLowInThePictureAreFound() {
        Bitmap b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        // A 150×150 crop of the astronaut's face is pasted at y 150 in a 300×400 white frame, so
        // the face lies in the lower part of the picture.
        new Canvas(b).drawBitmap(Bitmap.createBitmap(SelectPicActivityTest.astronaut(), 150, 30, 150, 150), 60, 150, null);
        Face[] faces = CaltaTiaServices.getInstance(null).getFaceClassifierProvider(RuntimeEnvironment.getApplication()).getFaceClassifier().recognize(b);
        assertEquals(1, faces.length);
        assertTrue(faces[0].leftEye != null && faces[0].rightEye != null && faces[0].mouth != null);
        // The mouth must start below the bottom edge of the left eye.
        assertTrue(faces[0].mouth.top > faces[0].leftEye.bottom);
    }

    @Test
    public void eyesAndAMouthFoundInPlausiblePlacesAreKept() {
        // All features are already plausible, even with the right eye 10 px higher than the left,
        // so correctTooCloseEyes must leave every rectangle unchanged.
        Face face = new Face(new Rect(100, 100, 300, 300), new Rect(140, 150, 160, 170), new Rect(250, 140, 270, 160), new Rect(180, 240, 220, 260));
        face.correctTooCloseEyes();
        assertEquals(new Rect(140, 150, 160, 170), face.leftEye);
        assertEquals(new Rect(250, 140, 270, 160), face.rightEye);
        assertEquals(new Rect(180, 240, 220, 260), face.mouth);
    }
}
