/*
 * Robolectric tests of the two picture galleries: the four-page GalleryNormalActivity with four
 * pictures per page and the seven-page GalleryVipActivity with one picture per page, each opened
 * for the top or bottom face by the "top" extra. They check paging and dot indicators, survival of
 * recreation, storing a chosen picture with its face configuration, and the purchase path through
 * IabHelper, with ownership faked by setOwnedForTest.
 */
package com.caltatia.android;

import static com.caltatia.android.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltatia.android.iab.IabHelper;
import com.caltatia.android.utils.Const;
import com.caltatia.android.utils.FaceConfiguration;
import com.caltatia.android.utils.PrefsUtils;
import com.caltatia.android.utils.PrefsUtils.PathEnum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GalleryTest {

    Context ctx;

    @Before
    public void setUp() {
        TestSupport.reset();
        ctx = RuntimeEnvironment.getApplication();
    }

    private GalleryNormalActivity normal(boolean top) {
        // Builds the gallery for the requested face and then calls idle, so work posted during
        // setup has run before asserting.
        GalleryNormalActivity a = Robolectric.buildActivity(GalleryNormalActivity.class, new Intent().putExtra("top", top)).setup().get();
        idle();
        return a;
    }

    private GalleryVipActivity vip(boolean top) {
        GalleryVipActivity a = Robolectric.buildActivity(GalleryVipActivity.class, new Intent().putExtra("top", top)).setup().get();
        idle();
        return a;
    }

    private static View page(android.support.v4.view.ViewPager pager, int n) {
        // getView is non-null only for a fragment that is attached and has created its view, so
        // the test reads pages that the pager has shown.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(n).getView();
    }

    private static int resOf(ImageView v) {
        // Returns the drawable resource the dot image was made from, which tells a selected dot
        // from a normal one.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pagesShowScaledPicturesAndTheDotsAndLastPageFollowTheSwipes() {
        GalleryNormalActivity a = normal(true);
        assertEquals(4, a.pager.getAdapter().getCount());
        assertEquals(R.drawable.dot_selected, resOf(a.dots[0]));
        ImageView pic = (ImageView) page(a.pager, 0).findViewById(R.id.fragment_gallery4Image1);
        Bitmap shown = ((BitmapDrawable) pic.getDrawable()).getBitmap();
        assertEquals(a.picWidth, shown.getWidth());
        // The shown picture is scaled to picWidth at 3:4 within one pixel, e.g. picWidth 150 gives
        // height 200, and picWidth must stay under half the pager width.
        assertEquals(a.picWidth * 4 / 3, shown.getHeight(), 1);
        assertTrue(a.picWidth > 0 && a.picWidth < a.pager.getWidth() / 2);

        a.pager.setCurrentItem(2);
        assertEquals(R.drawable.dot_selected, resOf(a.dots[2]));
        assertEquals(R.drawable.dot_normal, resOf(a.dots[0]));
        // A newly built gallery opens on page 2, so the current page is kept between openings.
        assertEquals(2, normal(true).pager.getCurrentItem());

        GalleryVipActivity v = vip(true);
        // The one-picture gallery has seven pages, and its dots and remembered page work the same
        // way.
        assertEquals(7, v.pager.getAdapter().getCount());
        assertEquals(R.drawable.dot_selected, resOf(v.dots[0]));
        v.pager.setCurrentItem(5);
        assertEquals(R.drawable.dot_selected, resOf(v.dots[5]));
        assertEquals(5, vip(true).pager.getCurrentItem());
    }

    @Test
    public void galleriesRecreatedByTheSystemStillShowAndStoreTheirPictures() {
        ActivityController<GalleryNormalActivity> c = Robolectric.buildActivity(GalleryNormalActivity.class, new Intent().putExtra("top", true)).setup();
        // recreate destroys and rebuilds the activity as after a configuration change; the rebuilt
        // one must still react to clicks and store a configuration.
        c.recreate();
        idle();
        c.get().findViewById(R.id.fragment_gallery4Image1).performClick();
        assertTrue(c.get().isFinishing());
        // The first picture on page 0 stores face configuration 0 for the top face and closes the
        // gallery.
        assertEquals(Gallery4Fragment.getFaceConfiguration(0).leftEye, PrefsUtils.getFaceConfiguration(ctx, true).leftEye);

        ActivityController<GalleryVipActivity> v = Robolectric.buildActivity(GalleryVipActivity.class, new Intent().putExtra("top", true)).setup();
        v.recreate();
        idle();
        // After recreation the first page of the one-picture gallery still shows its locked text.
        assertEquals(View.VISIBLE, v.get().findViewById(R.id.fragment_gallery1ScarfText).getVisibility());
    }

    @Test
    public void aFreePictureIsStoredFullSizeWithItsFaceConfigurationAndClosesTheGallery() {
        GalleryNormalActivity a = normal(false);
        View first = page(a.pager, 0);
        // Page 0 is free: its scarf overlay is hidden.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.fragment_gallery4Scarf).getVisibility());
        // The second picture of page 0 maps to face configuration 1; it is saved full size at
        // 600x800 to the bottom picture path with dontCrop set.
        first.findViewById(R.id.fragment_gallery4Image2).performClick();
        assertTrue(a.isFinishing());
        Bitmap stored = BitmapFactory.decodeFile(PrefsUtils.getPictPath(ctx, PathEnum.PICT_BOTTOM_PATH));
        assertEquals(600, stored.getWidth());
        assertEquals(800, stored.getHeight());
        assertEquals(Gallery4Fragment.getFaceConfiguration(1).rightEye, PrefsUtils.getFaceConfiguration(ctx, false).rightEye);
        assertTrue(PrefsUtils.getFaceConfiguration(ctx, false).dontCrop);
    }

    @Test
    public void lockedPicturesStartOnePurchaseWhichTheStoreAnswersUnpaid() {
        // galleryPrice is appended to the unlock label, giving e.g. the label followed by " - 0,99
        // EUR".
        CaltaTiaServices.galleryPrice = "0,99 EUR";
        GalleryNormalActivity a = normal(true);
        View locked = page(a.pager, 1);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.fragment_gallery4Scarf).getVisibility());
        TextView text = (TextView) locked.findViewById(R.id.fragment_gallery4ScarfText);
        assertEquals(ctx.getString(R.string.unlockgallery) + " - 0,99 EUR", text.getText().toString());

        // Clicking a locked picture starts an asynchronous purchase; the scarf click while it runs
        // must not start a second one, and after idle the store answers unpaid, so nothing unlocks
        // and the gallery stays open.
        locked.findViewById(R.id.fragment_gallery4Image1).performClick();
        assertTrue(a.mHelper.isAsyncInProgress());
        locked.findViewById(R.id.fragment_gallery4Scarf).performClick();
        idle();
        assertFalse(a.mHelper.isAsyncInProgress());
        assertFalse(a.isFinishing());
        assertFalse(PrefsUtils.loadG(ctx) || CaltaTiaServices.getG());

        // Once the helper is disposed a purchase cannot start, so the click shows the playerror
        // toast instead.
        a.mHelper.dispose();
        locked.findViewById(R.id.fragment_gallery4Image1).performClick();
        assertEquals(ctx.getString(R.string.playerror), ShadowToast.getTextOfLatestToast());

        GalleryVipActivity v = vip(true);
        View vipPage = page(v.pager, 0);
        assertEquals(View.VISIBLE, vipPage.findViewById(R.id.fragment_gallery1ScarfText).getVisibility());
        // The one-picture gallery's first page is locked too, and an unpaid answer leaves the V
        // flag unset.
        vipPage.findViewById(R.id.fragment_gallery1Image1).performClick();
        idle();
        assertFalse(v.isFinishing() || CaltaTiaServices.getV());
    }

    @Test
    public void aPurchaseTheStoreReportsUnlocksTheGallery() {
        // With the gallery item reported as owned, the purchase completes: the gallery closes and
        // the flag is set both in the preferences and in CaltaTiaServices.
        IabHelper.setOwnedForTest(Const.IAB_GALLERY, true);
        GalleryNormalActivity a = normal(true);
        page(a.pager, 1).findViewById(R.id.fragment_gallery4Image1).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertTrue(PrefsUtils.loadG(ctx) && CaltaTiaServices.getG());

        a = normal(true);
        View page = page(a.pager, 1);
        assertEquals(View.INVISIBLE, page.findViewById(R.id.fragment_gallery4Scarf).getVisibility());
        // Page 1 is now unlocked; its fourth picture is configuration 7, i.e. page 1 times four
        // pictures plus index 3, just as page 0's second picture was 1.
        page.findViewById(R.id.fragment_gallery4Image4).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Gallery4Fragment.getFaceConfiguration(7).leftEye, PrefsUtils.getFaceConfiguration(ctx, true).leftEye);
        a = normal(true);
        a.pager.setCurrentItem(3);
        page(a.pager, 3).findViewById(R.id.fragment_gallery4Image2).performClick();
        FaceConfiguration fc = PrefsUtils.getFaceConfiguration(ctx, true);
        // Only checks that the skin colour source lies horizontally between the eyes.
        assertTrue(fc.leftEye.x < fc.skinColorSource.x && fc.skinColorSource.x < fc.rightEye.x);

        IabHelper.setOwnedForTest(Const.IAB_VIP, true);
        GalleryVipActivity v = vip(false);
        // With the VIP item owned, clicking the scarf on page 0 buys it, closes the gallery and
        // sets the V flag.
        page(v.pager, 0).findViewById(R.id.fragment_gallery1Scarf).performClick();
        idle();
        assertTrue(v.isFinishing() && CaltaTiaServices.getV());
        v = vip(false);
        v.pager.setCurrentItem(3);
        // Page 3 of the one-picture gallery maps to Gallery1Fragment configuration 3 and is stored
        // for the bottom face at its full 800-pixel height.
        page(v.pager, 3).findViewById(R.id.fragment_gallery1Image1).performClick();
        assertTrue(v.isFinishing());
        assertEquals(Gallery1Fragment.getFaceConfiguration(3).mouth, PrefsUtils.getFaceConfiguration(ctx, false).mouth);
        assertEquals(800, BitmapFactory.decodeFile(PrefsUtils.getPictPath(ctx, PathEnum.PICT_BOTTOM_PATH)).getHeight());
    }
}
