/*
 * Static helpers for an Android app: copying files, checking whether a package is installed,
 * mapping and measuring points through a Matrix, fitting a 3:4 box, sending analytics events,
 * playing sounds, converting dp to pixels, gating watermarks and ads on preferences, and launching
 * the editor and gallery activities. The class keeps no state of its own, and each method stands
 * alone. Some calls are shared: the two-argument trackEvent and the Point overload of mapPoint
 * hand off to their fuller forms, and waterStop, waterStop2 and disableAds all consult isUnlocked.
 */
package com.caltatia.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.caltatia.android.ApplicationController;
import com.caltatia.android.MixGalleryActivity;
import com.caltatia.android.R;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
	
	public static void copy(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    OutputStream out = null;
	    try {
	        out = new FileOutputStream(dst);
	
	        // Transfer bytes from in to out
	        byte[] buf = new byte[1024];
	        int len;
	        // read returns -1 at end of file, which ends the loop; each pass writes only the len
	        // bytes just read, not the whole 1024-byte buffer.
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	    } finally {
	        // Both streams are closed, also when an IOException ends the copy.
	        in.close();
	        if (out != null) out.close();
	    }
	}
	
	public static boolean appGratisExists(Context ctx) {
		return packageExists("com.imediapp.appgratisv3", ctx);
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, so reaching
	 * the return below means it exists.
	 */
	public static boolean packageExists(String targetPackage, Context ctx){
	    PackageManager pm=ctx.getPackageManager();
	    try {
	        pm.getPackageInfo(targetPackage,PackageManager.GET_META_DATA);     
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Math.round rounds halves up, so factor 1.5 on (3, 5) gives (4.5, 7.5) and then (5, 8).
	 */
	public static Point translatePoint(float factor, Point p) {
		Point ret = new Point();
		ret.x = Math.round(p.x * factor);
		ret.y = Math.round(p.y * factor);
		return ret;
	}
	
	/**
	 * Matrix.mapPoints needs one interleaved array [x0, y0, x1, y1, ...], so the points are packed
	 * into it, mapped, and written back into the caller's own PointF objects; an empty array
	 * changes nothing.
	 */
	public static void mapPoints(Matrix m, PointF[] points)  {
		float[] pointsf = new float[points.length * 2];
		int i;
		for (i = 0; i < points.length; i++) {
			pointsf[i*2] = points[i].x;
			pointsf[i*2+1] = points[i].y;
		}
		m.mapPoints(pointsf);
		for (i = 0; i < points.length; i++) {
			points[i].x = pointsf[i*2];
			points[i].y = pointsf[i*2+1];
		}
	}
	
	public static void mapPoint(Matrix m, PointF point) {
		float[] pointsf = new float[2];
		pointsf[0] = point.x;
		pointsf[1] = point.y;
		
		m.mapPoints(pointsf);
		point.x = pointsf[0];
		point.y = pointsf[1];
	}
	
	/**
	 * The Point is mapped at float precision and rounded only once at the end, so no error builds
	 * up between steps.
	 */
	public static void mapPoint(Matrix m, Point point) {
		PointF pointf = new PointF(point.x, point.y);
		mapPoint(m, pointf);
		point.set(Math.round(pointf.x), Math.round(pointf.y));
	}
	
	public static float dist(PointF p1, PointF p2) {
		return (float) Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
	}
	
	/**
	 * Returns {width, height} of the largest 3:4 box that fits. For 1000x1000 the ratio 1.0 is
	 * above 0.75, so the full height is kept and the width is 750. For 600x1000 the ratio 0.6
	 * keeps the width and gives a height of 800. Casting to int truncates any fraction.
	 */
	public static int[] getFit43Width(int width, int height) {
	    double ratioCurr = 1.0*width/height;
	    int[] ret;
	    if (ratioCurr > 0.75) {
	        int singleHeight = height;
	        int singleWidth = (int) (3.0 * singleHeight / 4.0);
	        ret = new int[] {singleWidth, singleHeight};
	    }
	    else {
	        int singleWidth = width;
	        int singleHeight = (int) (4.0 * singleWidth / 3.0);
	        ret = new int[] {singleWidth, singleHeight};
	    }
	    return ret;
	}
	
	public static void trackEvent(String category, String action, long longParam) {
		ApplicationController.getTracker().send(new HitBuilders.EventBuilder(category, action)
		  .setValue(longParam)
		  .build());
	}
	
	public static void trackEvent(String category, String action) {
		// -1 is sent as the event value when the caller gives none.
		trackEvent(category, action, -1);
	}
	
	public static void playSound(Context ctx, int soundId) {
		boolean isSoundEnabled = PrefsUtils.isSoundEnabled(ctx);
		if (isSoundEnabled) {
			// Each player is released when its sound ends; create returns null if the resource
			// cannot be played, which would throw.
			MediaPlayer player = MediaPlayer.create(ctx, soundId);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
	}
	
	/**
	 * The product is truncated, not rounded: 3 dp at density 1.33 is 3.99 and becomes 3 px.
	 */
	public static int dptopx(Context ctx, int dp) {
		float d = ctx.getResources().getDisplayMetrics().density; 
		int margin = (int)(dp * d);
		return margin;
	}
	
	public static boolean isUnlocked(Context ctx) {
		return PrefsUtils.loadG1(ctx) || PrefsUtils.loadV1(ctx);
	}
	
	/**
	 * Returns true when the watermark should be skipped: the image is under 260x248, the app is
	 * unlocked, or the watermark preference is off. waterStop below applies the same rule with
	 * 360x348.
	 */
	public static boolean waterStop2(Context ctx, int w, int h) {
		return w < 260 || h < 248 || isUnlocked(ctx) || !PrefsUtils.waterShow(ctx);
	}
	
	public static boolean waterStop(Context ctx, int w, int h) {
		return w < 360 || h < 348 || isUnlocked(ctx) || !PrefsUtils.waterShow(ctx);
	}
	
	/**
	 * The activity's layout must contain a view with id ad, because the findViewById result is
	 * used without a check.
	 */
	public static void disableAds(Activity act) {
		act.findViewById(R.id.ad).setVisibility(isUnlocked(act) || !PrefsUtils.showAd(act) ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * The edited JPEG goes to out at quality 97. The result comes back to the caller's
	 * onActivityResult under resultID.
	 */
	public static void showAviary(Activity actctx, Uri src, Uri out, int resultID) {
		final Intent newIntent = new Intent(actctx, FeatherActivity.class);

		newIntent.setData(src);

		newIntent.putExtra("output", out);

		newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
		newIntent.putExtra("output-quality", 97);

		newIntent.putExtra("effect-enable-fast-preview", true);
		newIntent.putExtra("extra-api-key-secret", "YOUR_API_KEY_SECRET");

		actctx.startActivityForResult(newIntent, resultID);

	}
	
	public static String md5(String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance("MD5");
	        // getBytes uses the platform's default charset.
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++)        {
	            // A byte below 0x10 gives a single hex digit, so a leading zero is added: 0x0A
	            // becomes "0a" and the digest always gives 32 characters.
	            if (Integer.toHexString(0xFF & messageDigest[i]).length() < 2) {
					hexString.append('0');
	            }
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
	        }
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    // An empty string is returned only when MD5 is not available.
	    return "";
	}
	
	public static String getSec(Context ctx) {
		String android_id = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID); 
		
		// ANDROID_ID can be null, so a fixed fallback string is used and the method never returns
		// null.
		if (android_id == null) {
			android_id = "9774d56d682e549c";
		}
		
		return android_id;
	}
	
	public static boolean isBeta(Context ctx) {
		// The check ignores case, so any package name containing "Beta" or "BETA" also counts.
		return ctx.getPackageName().toLowerCase().contains("beta");
	}
	
	public static void showMixGallery(Activity actctx, Uri src) {
		final Intent newIntent = new Intent(actctx, MixGalleryActivity.class);
		newIntent.setData(src);
		// This is a plain startActivity call, so unlike showAviary no result comes back.
		actctx.startActivity(newIntent);
	}
}
