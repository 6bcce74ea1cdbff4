/*
 * Robolectric tests of the about screen: its link views, the sound and old-markers checkboxes and
 * how other screens follow them, the purchases line, and the version and debug lines. Each test
 * calls TestSupport.reset and takes the application context first. Several build a fresh
 * AboutActivity after changing a flag, because the asserted text or checkbox state is read from
 * that newly built screen.
 */
package com.caltatia.android;

import static com.caltatia.android.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.widget.CheckBox;
import android.widget.TextView;

import com.caltatia.android.utils.PrefsUtils;
import com.caltatia.android.utils.PrefsUtils.PathEnum;
import com.caltatia.android.utils.SaleProcessor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AboutActivityTest {

    Context ctx;

    @Before
    public void setUp() {
        TestSupport.reset();
        ctx = RuntimeEnvironment.getApplication();
    }

    private AboutActivity about() {
        // setup runs create, start and resume, so views are laid out and listeners attached before
        // a test clicks them.
        return Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    private static String text(AboutActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void linksOpenTheirPagesAndBackFinishes() {
        AboutActivity a = about();
        for (int id : new int[] {R.id.about_logobtn, R.id.about_youtubetext, R.id.about_faceswitchtext}) {
            a.findViewById(id).performClick();
            Intent page = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertTrue(page.getDataString().startsWith("http://www."));
        }
        // The back button is a compound view; as in the other screens' tests, the click goes to
        // its inner custom_image child.
        a.findViewById(R.id.about_backBtn).findViewById(R.id.custom_image).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void theSoundCheckboxTurnsEverySoundOffAndOn() {
        // Counts every MediaPlayer created while the test runs and uses that count as the number
        // of sounds played; the one-element array lets the lambda change it.
        final int[] played = {0};
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0]++);
        AboutActivity a = about();
        CheckBox sounds = (CheckBox) a.findViewById(R.id.about_checkboxSounds);
        assertFalse(sounds.isChecked());
        // Ticking the box switches sound off, so the stored preference reads false.
        sounds.setChecked(true);
        assertFalse(PrefsUtils.isSoundEnabled(ctx));
        a.findViewById(R.id.about_backBtn).findViewById(R.id.custom_image).performClick();
        // With sound off, the back click created no player.
        assertEquals(0, played[0]);
        // A newly built screen reads the stored preference and so shows the box ticked.
        sounds = (CheckBox) about().findViewById(R.id.about_checkboxSounds);
        assertTrue(sounds.isChecked());
        sounds.setChecked(false);
        a.findViewById(R.id.about_backBtn).findViewById(R.id.custom_image).performClick();
        // After unticking, the back click creates exactly one player.
        assertEquals(1, played[0]);
    }

    private int mouthMarker(SelectPicActivity s, Point mouth) {
        // Renders the selector view into a bitmap and reads the pixel at the mouth point, mapped
        // from picture coordinates through the chosen rect into view pixels; e.g. mouth.x 300 with
        // rect left 0 and width 600 on a 360-pixel-wide view reads column 180.
        Bitmap shown = Bitmap.createBitmap(s.image.getWidth(), s.image.getHeight(), Bitmap.Config.ARGB_8888);
        s.image.draw(new Canvas(shown));
        RectF r = s.image.getChoosenRect();
        return shown.getPixel((int) ((mouth.x - r.left) / r.width() * s.image.getWidth()), (int) ((mouth.y - r.top) / r.height() * s.image.getHeight()));
    }

    private int blackRows(Bitmap b) {
        // Counts rows whose middle-column pixel has red below 60, a fingerprint of what is drawn
        // down the centre of the bitmap.
        int rows = 0;
        for (int y = 0; y < b.getHeight(); y++)
            if (Color.red(b.getPixel(b.getWidth() / 2, y)) < 60)
                rows++;
        return rows;
    }

    @Test
    public void theOldMarkersCheckboxIsFollowedByTheSelectorAndTheMixer() throws Exception {
        // Stores a plain white 600x800 bottom picture, so the pixels checked later differ only by
        // what the screens draw over it.
        TestSupport.save(ctx, PathEnum.PICT_BOTTOM_PATH, TestSupport.picture(600, 800, Color.WHITE));
        Robolectric.buildActivity(MixActivity.class).setup();
        Point mouth = Gallery4Fragment.getFaceConfiguration(0).mouth;
        SelectPicActivity s = Robolectric.buildActivity(SelectPicActivity.class, new Intent().putExtra("top", true)).setup().get();
        idle();
        // With the default setting, the mouth marker is drawn in the expected colour at the mouth
        // point.
        assertTrue(TestSupport.near(mouthMarker(s, mouth), Color.parseColor("#3498db")));
        // Records the dark-row count of the matcher's bottom bitmap before the checkbox changes.
        int stretched = blackRows(CaltaTiaServices.getInstance(null).getFaceMatcher(ctx).getBottomBitmap());

        CheckBox old = (CheckBox) about().findViewById(R.id.about_checkboxOldMarkers);
        // The box starts ticked, and unticking it turns the old-markers preference on.
        assertTrue(old.isChecked());
        old.setChecked(false);
        assertTrue(PrefsUtils.isOldMarkersEnabled(ctx));
        // The selector is still open from before, so it is invalidated and redrawn to pick up the
        // new preference.
        s.image.invalidate();
        assertFalse(TestSupport.near(mouthMarker(s, mouth), Color.parseColor("#3498db")));
        // The matcher's bottom bitmap must also change its dark-row count, showing the preference
        // reaches the mixer too.
        assertNotEquals(stretched, blackRows(CaltaTiaServices.getInstance(null).getFaceMatcher(ctx).getBottomBitmap()));
    }

    @Test
    public void thePaymentsLineNamesThePurchasesHeld() {
        // Expected text is the purchased label and a space, followed by the held purchase names
        // joined by ", ", or the none label when nothing is held.
        String bought = ctx.getString(R.string.iappurchased) + " ";
        assertEquals(bought + ctx.getString(R.string.iapnone), text(about(), R.id.about_payments));
        // setG adds the iapgallery name; setV then adds iapvip after it; clearing G leaves iapvip
        // alone.
        CaltaTiaServices.setG(true);
        assertEquals(bought + ctx.getString(R.string.iapgallery), text(about(), R.id.about_payments));
        CaltaTiaServices.setV(true);
        assertEquals(bought + ctx.getString(R.string.iapgallery) + ", " + ctx.getString(R.string.iapvip), text(about(), R.id.about_payments));
        CaltaTiaServices.setG(false);
        assertEquals(bought + ctx.getString(R.string.iapvip), text(about(), R.id.about_payments));
    }

    /** A beta package: its name contains "beta". */
    public static class BetaAbout extends AboutActivity {
        @Override
        public String getPackageName() {
            return "com.caltatia.android.beta";
        }
    }

    @Test
    public void theVersionLineAndOnBetaBuildsTheDebugLine() {
        // SaleProcessor.rate is the static text the beta build shows on the debug line; setting it
        // first lets the test compare it exactly.
        SaleProcessor.rate = "exception while processing: test";
        AboutActivity a = about();
        assertEquals("Face Switch 1.2.4", text(a, R.id.about_appver));
        // The normal package shows an empty debug line even though rate is set.
        assertEquals("", text(a, R.id.about_debug));
        AboutActivity beta = Robolectric.buildActivity(BetaAbout.class).setup().get();
        assertEquals(SaleProcessor.rate, text(beta, R.id.about_debug));
    }
}
