/*
 * Drives StartActivity under Robolectric; it is the first screen, showing the top and bottom
 * pictures in frames. The tests cover default pictures and configurations, swapping slots, opening
 * the selector, the start and about actions, importing shared images, AppRater's rate and
 * beta-release dialogs, the promo request and its one-day period, billing prices and purchases,
 * click sounds, tracking and ads, the uncaught-exception reporter and unmounted storage. Each test
 * resets through TestSupport and seeds preferences, stored pictures or billing test values. It
 * then starts the activity and inspects views, started intents, dialogs, toasts and stored
 * preferences. The centre helpers sample one pixel to tell which picture an image view holds.
 */
package com.caltatia.android;

import static com.caltatia.android.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.caltatia.android.utils.AppRater;
import com.caltatia.android.utils.Const;
import com.caltatia.android.utils.FaceConfiguration;
import com.caltatia.android.utils.PrefsUtils;
import com.caltatia.android.utils.PrefsUtils.PathEnum;
import com.caltatia.android.utils.SaleProcessor;
import com.caltatia.android.iab.IabHelper;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartActivityTest {

    /**
     * Robolectric's application context, set again before each test.
     */
    Context ctx;

    @Before
    public void setUp() {
        TestSupport.reset();
        ctx = RuntimeEnvironment.getApplication();
    }

    private StartActivity start() {
        // Each call builds a new activity taken through setup.
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private static int centre(ImageView v) {
        // Expects a BitmapDrawable in the view; any other drawable type makes the cast throw.
        return centre(((BitmapDrawable) v.getDrawable()).getBitmap());
    }

    private static int centre(Bitmap b) {
        // Samples the pixel at one eighth of the width and height, e.g. (75,100) in a 600×800
        // picture.
        return b.getPixel(b.getWidth() / 8, b.getHeight() / 8);
    }

    @Test
    public void showsTheDefaultPicturesInTheirFramesWithTheirFaceConfigurations() throws Exception {
        // With nothing stored, both frames show their default pictures and the switch and edit
        // controls are visible. The image is narrower than its frame, and gallery configurations 0
        // and 3 are stored for top and bottom.
        StartActivity a = start();
        idle();
        assertTrue(TestSupport.near(centre(a.imgTop), Color.parseColor("#c0392b")));
        assertTrue(TestSupport.near(centre(a.imgBottom), Color.parseColor("#27ae60")));
        assertEquals(View.VISIBLE, a.frameTop.getVisibility());
        assertEquals(View.VISIBLE, a.switchLeft.getVisibility());
        assertEquals(View.VISIBLE, a.editBottom.getVisibility());
        assertTrue(a.imgTop.getWidth() > 0 && a.frameTop.getWidth() > a.imgTop.getWidth());
        assertEquals(Gallery4Fragment.getFaceConfiguration(0).leftEye, PrefsUtils.getFaceConfiguration(a, true).leftEye);
        assertEquals(Gallery4Fragment.getFaceConfiguration(3).mouth, PrefsUtils.getFaceConfiguration(a, false).mouth);

        // Text bytes written over the stored top picture cannot be decoded as an image.
        java.nio.file.Files.write(new File(PrefsUtils.getPictPath(ctx, PathEnum.PICT_TOP_PATH)).toPath(), "not a picture".getBytes());
        a = start(); // an undecodable stored picture shows as the default one
        assertTrue(TestSupport.near(centre(a.imgTop), Color.parseColor("#c0392b")));
    }

    @Test
    public void switchButtonSwapsTheStoredPicturesAndConfigurations() throws Exception {
        // Red on top with configuration 1 and blue below with 2.
        TestSupport.save(ctx, PathEnum.PICT_TOP_PATH, TestSupport.picture(600, 800, Color.RED));
        TestSupport.save(ctx, PathEnum.PICT_BOTTOM_PATH, TestSupport.picture(600, 800, Color.BLUE));
        PrefsUtils.setFaceConfiguration(ctx, true, Gallery4Fragment.getFaceConfiguration(1));
        PrefsUtils.setFaceConfiguration(ctx, false, Gallery4Fragment.getFaceConfiguration(2));
        StartActivity a = start();
        assertTrue(TestSupport.near(centre(a.imgTop), Color.RED));

        // One press must swap the files and configurations themselves while leaving the swapped
        // flag false.
        a.switchRight.performClick();

        assertTrue(TestSupport.near(centre(a.imgTop), Color.BLUE));
        assertTrue(TestSupport.near(centre(a.imgBottom), Color.RED));
        assertEquals(Gallery4Fragment.getFaceConfiguration(2).leftEye, PrefsUtils.getFaceConfiguration(ctx, true).leftEye);
        assertEquals(Gallery4Fragment.getFaceConfiguration(1).leftEye, PrefsUtils.getFaceConfiguration(ctx, false).leftEye);
        assertFalse(PrefsUtils.isFacesSwapped(ctx));
    }

    @Test
    public void swapAfterTheMixersSwapShowsTheOtherPictureOnTopAndKeepsIt() throws Exception {
        TestSupport.save(ctx, PathEnum.PICT_TOP_PATH, TestSupport.picture(600, 800, Color.RED));
        TestSupport.save(ctx, PathEnum.PICT_BOTTOM_PATH, TestSupport.picture(600, 800, Color.BLUE));
        // The mixer's switch button sets a swap that StartActivity must honour on its next start,
        // showing blue on top.
        ActivityController<MixActivity> mix = Robolectric.buildActivity(MixActivity.class).setup();
        mix.get().findViewById(R.id.mix_switchBtn).findViewById(R.id.custom_image).performClick();
        mix.pause();
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity a = c.get();
        assertTrue(TestSupport.near(centre(a.imgTop), Color.BLUE));

        // switchLeft puts red back on top, and this must survive pause and resume. Tapping top
        // must open the slot whose file is red, and FaceMatcher's top bitmap must be red too.
        a.switchLeft.performClick();
        c.pause().resume();
        assertTrue(TestSupport.near(centre(a.imgTop), Color.RED));
        a.imgTop.performClick();
        boolean top = shadowOf(a).getNextStartedActivity().getBooleanExtra("top", false);
        Bitmap edited = BitmapFactory.decodeFile(PrefsUtils.getPictPath(ctx, top ? PathEnum.PICT_TOP_PATH : PathEnum.PICT_BOTTOM_PATH));
        assertTrue(TestSupport.near(edited.getPixel(10, 10), Color.RED));
        assertTrue(TestSupport.near(centre(CaltaTiaServices.getInstance(a).getFaceMatcher(a).getTopBitmap()), Color.RED));
    }

    @Test
    public void tappingAPictureOpensTheSelectorForItsSlot() {
        StartActivity a = start();
        // With no swap, tapping the top picture opens the selector for the top slot. With the
        // swapped flag on, top maps to the bottom slot and bottom to the top.
        a.imgTop.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SelectPicActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("top", false));

        PrefsUtils.setFacesSwapped(a, true);
        a.imgTop.performClick();
        assertFalse(shadowOf(a).getNextStartedActivity().getBooleanExtra("top", true));
        a.imgBottom.performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("top", false));
    }

    @Test
    public void startButtonDropsTheSavedMaskAndOpensTheMixer() throws Exception {
        // The stored alpha picture must be deleted by the start button before the mixer opens.
        File alpha = TestSupport.save(ctx, PathEnum.PICT_ALPHA_PATH, TestSupport.picture(256, 256, Color.WHITE));
        StartActivity a = start();
        a.findViewById(R.id.start_startBtn).performClick();
        assertFalse(alpha.exists());
        assertEquals(MixActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutMenuItemOpensAbout() {
        StartActivity a = start();
        assertTrue(shadowOf(a).clickMenuItem(R.id.about));
        assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private Intent share(Bitmap bmp, String name) throws Exception {
        // Writes the bitmap as PNG into the cache, or plain text when bmp is null. It then wraps
        // the file Uri in an ACTION_SEND intent, as a share from another app would arrive.
        File f = new File(ctx.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        if (bmp != null)
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        else
            out.write("not an image".getBytes());
        out.close();
        return new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
    }

    @Test
    public void sharedImagesAreImportedOnceIntoTopThenBottomAndOpenTheSelectorWithDetection() throws Exception {
        // The first share fills the top slot and opens the selector with eye recognition requested
        // and the "top" extra true.
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class, share(TestSupport.picture(300, 400, Color.YELLOW), "a.png")).setup();
        Intent i = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(SelectPicActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra(Const.EYES_RECOGNITION, false));
        assertTrue(i.getBooleanExtra("top", false));
        assertTrue(TestSupport.near(centre(c.get().imgTop), Color.YELLOW));

        // Pause and resume must not import the same share again.
        c.pause().resume();
        assertNull(shadowOf(c.get()).getNextStartedActivity());

        // A second share in a new activity fills the bottom slot.
        StartActivity b = Robolectric.buildActivity(StartActivity.class, share(TestSupport.picture(300, 400, Color.CYAN), "b.png")).setup().get();
        assertFalse(shadowOf(b).getNextStartedActivity().getBooleanExtra("top", true));
        assertTrue(TestSupport.near(centre(b.imgBottom), Color.CYAN));

        // A shared file that is not an image must show a toast starting with "Error".
        Robolectric.buildActivity(StartActivity.class, share(null, "c.png")).setup();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
    }

    private static Button button(View v, String text) {
        // Depth-first search for the first Button whose text equals text; returns null if there is
        // none.
        if (v instanceof Button && ((Button) v).getText().toString().equals(text))
            return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null)
                    return b;
            }
        return null;
    }

    private void launches(long count, long remindAt) {
        // Seeds the rater's preferences: the launch count and the remind time in epoch
        // milliseconds.
        ctx.getSharedPreferences("apprater", 0).edit().putLong("launch_count", count).putLong("date_when_remind", remindAt).commit();
    }

    @Test
    public void rateDialogShowsFromTheSeventhLaunchOnceThreeDaysHavePassed() {
        // A remind time one second in the past counts as passed.
        long past = System.currentTimeMillis() - 1000;
        // Five earlier launches make this start the sixth, one short of the seventh, so no dialog
        // appears.
        launches(5, past);
        start();
        assertNull(ShadowDialog.getLatestDialog());

        // A remind time of zero must be replaced by one more than two days ahead.
        launches(3, 0);
        start();
        long remind = ctx.getSharedPreferences("apprater", 0).getLong("date_when_remind", 0);
        assertTrue(remind > System.currentTimeMillis() + 2 * 24 * 3600 * 1000L);

        // This is the seventh launch, but the remind time is an hour ahead, so there is still no
        // dialog.
        launches(6, System.currentTimeMillis() + 3600 * 1000L);
        start();
        assertNull(ShadowDialog.getLatestDialog());

        // The seventh launch with the time passed shows the dialog. "Later" closes it and moves
        // the remind time into the future.
        launches(6, past);
        StartActivity a = start();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        button(d.getWindow().getDecorView(), ctx.getString(R.string.rateapplater)).performClick();
        assertFalse(d.isShowing());
        assertTrue(ctx.getSharedPreferences("apprater", 0).getLong("date_when_remind", 0) > System.currentTimeMillis());

        launches(9, past);
        a = start();
        d = ShadowDialog.getLatestDialog();
        // "Yes" must start a view of this package's market details Uri.
        button(d.getWindow().getDecorView(), ctx.getString(R.string.rateappyes)).performClick();
        assertEquals("market://details?id=com.caltatia.android", shadowOf(a).getNextStartedActivity().getDataString());

        launches(10, past);
        start();
        d = ShadowDialog.getLatestDialog();
        // "No" sets dontshowagain. After the latest dialog is cleared, even a twenty-first launch
        // shows nothing.
        button(d.getWindow().getDecorView(), ctx.getString(R.string.rateappno)).performClick();
        assertTrue(ctx.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
        ShadowDialog.reset();
        launches(20, past);
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** A beta package: its name contains "beta". */
    public static class BetaActivity extends Activity {
        @Override
        public String getPackageName() {
            return "com.caltatia.android.beta";
        }
    }

    @Test
    public void betaBuildsShowTheReleaseDialogOnTheFirstAndEverySeventhLaunch() {
        // dontshowagain keeps the rate dialog away, so the alerts counted below come from the
        // release dialog.
        ctx.getSharedPreferences("apprater", 0).edit().putBoolean("dontshowagain", true).commit();
        Activity beta = Robolectric.buildActivity(BetaActivity.class).setup().get();
        int shown = 0;
        // Across eight launches the dialog must show only on launches 1 and 8, seven apart.
        for (int launch = 1; launch <= 8; launch++) {
            ShadowAlertDialog.reset();
            AppRater.app_launched(beta);
            if (ShadowAlertDialog.getLatestAlertDialog() != null) {
                shown++;
                assertTrue(launch == 1 || launch == 8);
            }
        }
        assertEquals(2, shown);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no store app on the device
        // Pressing the positive button with no app able to handle it must still dismiss the dialog
        // without throwing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A launch from the non-beta StartActivity must leave the release launch counter at the 8
        // counted above.
        AppRater.app_launched(start());
        assertEquals(8, ctx.getSharedPreferences("releaseVersion", 0).getLong("launch_count", 0));
    }

    @Test
    public void promoRequestFailsWithoutAServerAndShowsNothingAndThePromoPeriodEndsAfterADay() throws Exception {
        // The sentinel value lets the loop see when the request has finished. The loop waits up to
        // 200 × 50 ms = 10 s for a result starting with "exception".
        SaleProcessor.rate = "not yet processed";
        start();
        for (int i = 0; i < 200 && !SaleProcessor.rate.startsWith("exception"); i++)
            Thread.sleep(50);
        idle();
        assertTrue(SaleProcessor.rate, SaleProcessor.rate.startsWith("exception while processing"));
        // The failed request must show no toast.
        assertNull(ShadowToast.getLatestToast());

        SharedPreferences prefs = ctx.getSharedPreferences("SHARED_PREFS", 0);
        long hour = 3600 * 1000L;
        // PROMO_INIT 23 h ago is inside the 24-hour period and 25 h ago is outside it. Afterwards
        // a start must report that it is too late instead of sending a request.
        prefs.edit().putLong("PROMO_INIT", System.currentTimeMillis() - 23 * hour).commit();
        assertTrue(PrefsUtils.isSalePeriod(ctx));
        prefs.edit().putLong("PROMO_INIT", System.currentTimeMillis() - 25 * hour).commit();
        assertFalse(PrefsUtils.isSalePeriod(ctx));
        start();
        assertEquals("not processing, too late", SaleProcessor.rate);
    }

    @Test
    public void billingOnResumeLoadsPricesAndPurchasesAndIsDisposedOnPause() {
        // With no prices or purchases set in the billing test hooks, prices stay empty and both
        // flags stay false. Pausing must drop the helper.
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
        idle();
        assertEquals("", CaltaTiaServices.vipPrice);
        assertFalse(CaltaTiaServices.getG() || CaltaTiaServices.getV());
        c.pause();
        assertNull(c.get().mHelper);

        // After a VIP price is set and the gallery item is owned, resume must load the VIP price
        // and leave the gallery price empty. Only the gallery flag is set, both in memory and in
        // preferences.
        IabHelper.setPriceForTest(Const.IAB_VIP, "1,99 EUR");
        IabHelper.setOwnedForTest(Const.IAB_GALLERY, true);
        c.resume();
        idle();
        assertEquals("1,99 EUR", CaltaTiaServices.vipPrice);
        assertEquals("", CaltaTiaServices.galleryPrice);
        assertTrue(PrefsUtils.loadG(ctx) && CaltaTiaServices.getG());
        assertFalse(PrefsUtils.loadV(ctx) || CaltaTiaServices.getV());
    }

    @Test
    public void clicksPlayTheirSoundsWhileSoundsAreOnAreTrackedAndAdsHideWhenUnlocked() {
        final int[] played = {0};
        final ShadowMediaPlayer[] player = {null};
        // Counts every MediaPlayer created and keeps the shadow of the latest one.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> { played[0]++; player[0] = shadow; });
        StartActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ad).getVisibility());
        // One switch click plays one sound. After 200 ms of looper time the player must be
        // released, and the last tracking hit must carry category StartActivity and action
        // SwitchImages.
        a.switchLeft.performClick();
        assertEquals(1, played[0]);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState()); // released once the sound ends
        Tracker tracker = ApplicationController.getTracker();
        Map<String, String> hit = tracker.hits.get(tracker.hits.size() - 1);
        assertEquals("StartActivity", hit.get("&ec"));
        assertEquals("SwitchImages", hit.get("&ea"));

        // With sounds off, a click creates no player.
        PrefsUtils.setSoundEnabled(a, false);
        a.switchLeft.performClick();
        assertEquals(1, played[0]);

        // The ad view must hide for a VIP owner, and it must also hide after storeAds with these
        // values.
        PrefsUtils.saveV(a, true);
        assertEquals(View.GONE, start().findViewById(R.id.ad).getVisibility());
        PrefsUtils.saveV(a, false);
        PrefsUtils.storeAds(a, "0", "1", "3");
        assertEquals(View.GONE, start().findViewById(R.id.ad).getVisibility());
    }

    @Test
    public void errorReporterWritesUncaughtExceptionsToAFileAndHandsThemOn() {
        final Throwable[] handed = {null};
        // The handler set before start is the one the app's reporter must pass the exception on
        // to; start installs the reporter on top of it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
        start();
        RuntimeException boom = new RuntimeException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
        assertEquals(boom, handed[0]);
        // Exactly one file ending in .stacktrace must appear in the files directory.
        File[] traces = ctx.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
        assertEquals(1, traces.length);
    }

    @Test
    public void removedExternalStorageFinishesTheScreen() {
        StartActivity a = start();
        // An unmounted-storage broadcast must finish the screen once the main looper runs.
        ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
        idle();
        assertTrue(a.isFinishing());
    }
}
