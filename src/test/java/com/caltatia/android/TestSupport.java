/*
 * Puts the test environment into a known state before each test: sounds that play, a store with
 * nothing bought and no prices, and the app's purchase flags cleared. It also makes and saves test
 * pictures and checks layout and colours. idle runs the main-looper work that the stub billing and
 * Facebook callbacks post.
 */
package com.caltatia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.caltatia.android.iab.IabHelper;
import com.caltatia.android.utils.Const;
import com.caltatia.android.utils.PrefsUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.shadows.ShadowMediaPlayer;

/** Shared setup: a device that plays the sounds, a store with nothing bought, and test pictures. */
class TestSupport {

    static void reset() {
        // Every data source becomes a 100 ms clip with no preparation delay, so sound playback has
        // media info to work with.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The stub store keeps owned SKUs and prices in static sets that outlive one test, so both
        // are cleared here.
        IabHelper.setOwnedForTest(Const.IAB_GALLERY, false);
        IabHelper.setOwnedForTest(Const.IAB_VIP, false);
        IabHelper.setPriceForTest(Const.IAB_GALLERY, null);
        IabHelper.setPriceForTest(Const.IAB_VIP, null);
        // The app's own static flags and prices also persist between tests and are reset to unpaid
        // and empty.
        CaltaTiaServices.setG(false);
        CaltaTiaServices.setV(false);
        CaltaTiaServices.vipPrice = "";
        CaltaTiaServices.galleryPrice = "";
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the control lies whole inside its window and its label, if any, shows its whole word. */
    static boolean insideWindow(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View window = v.getRootView();
        TextView label = (TextView) v.findViewById(R.id.custom_label);
        // findViewById also matches v itself. The label's width must cover the measured text plus
        // its left padding. For example, a 100 px label with 10 px padding fits text up to 90 px
        // wide.
        return v.getWidth() > 0 && at[0] >= 0 && at[0] + v.getWidth() <= window.getWidth() && at[1] + v.getHeight() <= window.getHeight()
                && (label == null || label.getWidth() >= label.getPaint().measureText(label.getText().toString()) + label.getPaddingLeft());
    }

    /** A picture of one colour with a black square in the middle. */
    static Bitmap picture(int w, int h, int color) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(color);
        // A default Paint fills in black. For a 90×90 picture, the square spans 30 to 60 on both
        // axes.
        c.drawRect(w / 3f, h / 3f, w * 2 / 3f, h * 2 / 3f, new android.graphics.Paint());
        return bmp;
    }

    static File save(Context ctx, PrefsUtils.PathEnum slot, Bitmap bmp) throws Exception {
        File f = new File(PrefsUtils.getPictPath(ctx, slot));
        FileOutputStream out = new FileOutputStream(f);
        // The alpha slot is stored as PNG to keep transparency. Other slots are stored as JPEG,
        // whose lossy colours are why near allows a tolerance.
        bmp.compress(slot == PrefsUtils.PathEnum.PICT_ALPHA_PATH ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        return f;
    }

    static boolean near(int color, int expected) {
        // Each channel must differ by less than 40, and alpha is ignored. For example, red 0x30
        // against 0x00 differs by 48, so the result is false.
        return Math.abs(Color.red(color) - Color.red(expected)) < 40
                && Math.abs(Color.green(color) - Color.green(expected)) < 40
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
    }
}
