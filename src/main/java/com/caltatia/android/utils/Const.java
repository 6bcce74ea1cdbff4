/*
 * Holds app-wide constants and picks sizes from the device's per-app memory limit. getKey returns
 * the beta or the release license key according to Utils.isBeta.
 */
package com.caltatia.android.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;

public class Const {
    public final static int PROMO_HOURS_AFTER_INSTALL = 24;
    public final static String IAB_GALLERY = "com.caltatia.fsgallery";// product SKU for the IAB gallery
    public final static String IAB_VIP = "com.caltatia.vipgallery";// product ID for the IAB premium gallery
    public final static String EYES_RECOGNITION = "EYES_RECOGNITION";
    public final static String TOP_IMAGE = "top";

    public final static String AVIARY_API_SECRET = "YOUR_AVIARY_API_SECRET";

    private static final String keyb= "YOUR_BETA_LICENSE_KEY";
    private static final String keyr = "YOUR_RELEASE_LICENSE_KEY";

    public static String getKey(Context ctx)
    {
        if (Utils.isBeta(ctx))
            return keyb;
        else
            return keyr;
    }

    /**
     * getMemoryClass gives the heap limit in megabytes: 24 or less gives 600x800, 32 gives
     * 768x1024, 40 gives 900x1200 and 64 gives 1200x1600.
     */
    public static final Point getSourceImageMaxDim(final Context ctx)
    {
    	// Maximum source image size depends on the available memory class
    	Point p;
    	ActivityManager activityManager = (ActivityManager)ctx.getSystemService( Context.ACTIVITY_SERVICE );
        int memoryClass = activityManager.getMemoryClass();
        if (memoryClass <= 24)
            p =  new Point(600,800);
        else if (memoryClass <= 32)
            p =  new Point(768,1024);
        else if (memoryClass <= 48)
            p =  new Point(900,1200);
        else
            p =  new Point(1200,1600);
        
        return p;
    }

    /**
     * The cut-off differs from getSourceImageMaxDim: a class of exactly 48 gets a 1024 texture
     * here but the 900x1200 source limit there.
     */
    public static final int textureSize(final Context ctx)
    {
    	ActivityManager activityManager = (ActivityManager)ctx.getSystemService( Context.ACTIVITY_SERVICE );
        final int memoryClass = activityManager.getMemoryClass();
        if (memoryClass < 48)
            return 512;
        else
            return 1024;
    }
}
