/*
 * Robolectric tests of the result screen, opened with the final picture's file URI. Each test
 * starts from a solid green 600x800 final picture, so watermarked can tell a watermark from the
 * picture by one corner pixel and the centre. They cover saving to the public pictures folder,
 * sharing through the system chooser, the upload button with its network check and one-at-a-time
 * rule, the photo editor round trip, the interstitial schedule and the menu.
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
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.caltatia.android.iab.IabHelper;
import com.caltatia.android.utils.Const;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MixGalleryActivityTest {

    Context ctx;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        ctx = RuntimeEnvironment.getApplication();
        final_(600, 800);
    }

    private void final_(int w, int h) throws Exception {
        // Writes a solid w x h picture in rgb(0,128,0) to the final path; callers pass the size to
        // test the small-picture case.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(0, 128, 0));
        TestSupport.save(ctx, PathEnum.PICT_FINAL_PATH, b);
    }

    private ActivityController<MixGalleryActivity> open() {
        // The screen reads its picture from the intent data, here a file URI for the final path.
        Uri mix = Uri.fromFile(new File(PrefsUtils.getPictPath(ctx, PathEnum.PICT_FINAL_PATH)));
        ActivityController<MixGalleryActivity> c = Robolectric.buildActivity(MixGalleryActivity.class, new Intent().setData(mix)).setup();
        idle();
        return c;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).findViewById(R.id.custom_image).performClick();
    }

    private static boolean watermarked(Bitmap b) {
        // A watermarked picture differs from the green at (20,20) but keeps it at (300,400), so
        // any picture checked this way must be at least 301x401.
        return !TestSupport.near(b.getPixel(20, 20), Color.rgb(0, 128, 0)) && TestSupport.near(b.getPixel(300, 400), Color.rgb(0, 128, 0));
    }

    @Test
    public void showsTheFinalPictureWithTheWatermarkOverlayAndEditButton() {
        MixGalleryActivity a = open().get();
        Bitmap shown = ((BitmapDrawable) a.image.getDrawable()).getBitmap();
        assertEquals(600, shown.getWidth());
        assertEquals(View.VISIBLE, a.watermarkOverlay.getVisibility());
        assertEquals(View.VISIBLE, a.btnEdit.getVisibility());
        // Only a lower bound on height is checked: width 300 needs a height of at least 398.
        assertTrue(a.image.getHeight() > 0 && a.image.getWidth() * 4 / 3 - a.image.getHeight() <= 2);
        assertTrue(TestSupport.insideWindow(a.findViewById(R.id.share_fbBtn)));
    }

    @Test
    public void saveWritesTheWatermarkedPictureToPicturesWhileLockedAndThePlainOneOnceBought() throws Exception {
        MixGalleryActivity a = open().get();
        // While locked, saving writes one watermarked file into the app's folder under Pictures,
        // named with the date and time to the second, toasts its name and hands the path to the
        // media scanner.
        click(a, R.id.share_photosBtn);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Face Switch");
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("Face-Switch-\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.jpg"));
        assertTrue(watermarked(BitmapFactory.decodeFile(saved[0].getPath())));
        assertEquals(ctx.getString(R.string.imagesaved) + " " + saved[0].getName(), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));

        // After StartActivity has run with the gallery item owned, a reopened screen hides the
        // overlay and writes the plain picture to the watermarked path.
        IabHelper.setOwnedForTest(Const.IAB_GALLERY, true);
        Robolectric.buildActivity(StartActivity.class).setup();
        idle();
        a = open().get();
        assertEquals(View.INVISIBLE, a.watermarkOverlay.getVisibility());
        click(a, R.id.share_photosBtn);
        assertFalse(watermarked(BitmapFactory.decodeFile(PrefsUtils.getPictPath(ctx, PathEnum.PICT_FINAL_WATERMARKED_PATH))));

        // Replacing the folder with a plain file leaves nowhere to save: the imagenotsaved toast
        // appears and no new scan is requested.
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
        assertTrue(dir.createNewFile()); // no folder to save into
        int scans = ShadowMediaScannerConnection.getSavedPaths().size();
        click(a, R.id.share_photosBtn);
        assertEquals(ctx.getString(R.string.imagenotsaved), ShadowToast.getTextOfLatestToast());
        assertEquals(scans, ShadowMediaScannerConnection.getSavedPaths().size());
    }

    @Test
    public void smallPicturesAndAWatermarkTurnedOffGoWithoutIt() throws Exception {
        // A 359x500 picture shows no overlay, whereas the 600x800 one does.
        final_(359, 500);
        MixGalleryActivity a = open().get();
        assertEquals(View.INVISIBLE, a.watermarkOverlay.getVisibility());
        final_(600, 800);
        // With storeAds("1", "0", "3") the overlay stays hidden even at 600x800, and the shared
        // file has no watermark.
        PrefsUtils.storeAds(ctx, "1", "0", "3");
        a = open().get();
        assertEquals(View.INVISIBLE, a.watermarkOverlay.getVisibility());
        click(a, R.id.share_systemBtn);
        assertFalse(watermarked(BitmapFactory.decodeFile(PrefsUtils.getPictPath(ctx, PathEnum.PICT_FINAL_WATERMARKED_PATH))));
    }

    @Test
    public void shareOffersTheWatermarkedPictureToTheSystemChooser() {
        MixGalleryActivity a = open().get();
        click(a, R.id.share_systemBtn);
        // Sharing sends the watermarked file as image/jpeg inside a chooser intent.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(PrefsUtils.getPictPath(ctx, PathEnum.PICT_FINAL_WATERMARKED_PATH), file.getPath());
        assertTrue(watermarked(BitmapFactory.decodeFile(file.getPath())));
    }

    @Test
    public void facebookAsksThenSignsInAndUploadsOneAtATimeAndNeedsANetwork() throws Exception {
        MixGalleryActivity a = open().get();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the real network info so it can be restored; with none, the click only toasts
        // networkunavailable and opens no dialog.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        click(a, R.id.share_fbBtn);
        assertEquals(ctx.getString(R.string.networkunavailable), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(cm).setActiveNetworkInfo(network);
        click(a, R.id.share_fbBtn);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.postonfacebook), shadowOf(ask).getMessage().toString());
        // Confirming starts sign-in; main-looper tasks run one at a time, at most 20, until the
        // uploadstarted toast appears, with the logon toast shown on the way.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 20 && !ShadowToast.showedToast(ctx.getString(R.string.uploadstarted)); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(ShadowToast.showedToast(ctx.getString(R.string.logon)));
        assertEquals(ctx.getString(R.string.uploadstarted), ShadowToast.getTextOfLatestToast());
        // A second click during an upload only toasts uploadinprogress; the loop then waits up to
        // 100 × 50 ms, 5 seconds, for uploading to clear, idling each time so the finish toast is
        // posted.
        click(a, R.id.share_fbBtn);
        assertEquals(ctx.getString(R.string.uploadinprogress), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 100 && a.uploading; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(ctx.getString(R.string.uploadfinished), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editOpensThePhotoEditorOnTheFinalPictureAndShowsItAgainAfter() {
        ActivityController<MixGalleryActivity> c = open();
        MixGalleryActivity a = c.get();
        // Edit starts the editor for a result on the final path and releases the shown bitmap
        // until it returns.
        a.btnEdit.performClick();
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(FeatherActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(PrefsUtils.getPictPath(ctx, PathEnum.PICT_FINAL_PATH), edit.getData().getPath());
        assertNull(((BitmapDrawable) a.image.getDrawable()).getBitmap());
        // Pauses, builds the editor, delivers RESULT_OK and resumes; the screen then reloads the
        // 600-wide picture.
        c.pause();
        Robolectric.buildActivity(FeatherActivity.class, edit).setup();
        shadowOf(a).receiveResult(edit, Activity.RESULT_OK, null);
        c.resume();
        idle();
        assertEquals(600, ((BitmapDrawable) a.image.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, a.btnEdit.getVisibility());
    }

    @Test
    public void everyThirdVisitRequestsAnInterstitialWhichHasNoFill() {
        // Opens are counted across visits: only the third builds an interstitial, while after
        // storeAds("1", "1", "0") none of the next three does.
        assertNull(open().get().interstitial);
        assertNull(open().get().interstitial);
        assertNotNull(open().get().interstitial);
        assertNull(open().get().interstitial);
        PrefsUtils.storeAds(ctx, "1", "1", "0");
        for (int i = 0; i < 3; i++)
            assertNull(open().get().interstitial);
    }

    @Test
    public void backFinishesAndTheMenuOpensAbout() {
        MixGalleryActivity a = open().get();
        // The about menu item starts AboutActivity, and the back button finishes the screen.
        assertTrue(shadowOf(a).clickMenuItem(R.id.about));
        assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(a, R.id.share_backBtn);
        assertTrue(a.isFinishing());
    }
}
