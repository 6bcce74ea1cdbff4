/*
 * Keeps the app's persistent settings in one SharedPreferences file named by SHARED_PREFS, and
 * builds the paths of the working picture files under the app's external files directory. Face
 * marker configurations are stored as ten separate keys per source, prefixed by FACE_CONF plus
 * TOP_ or BOTTOM_, and are read back only when a nonzero skin color is present. Several readers
 * also write: saveReceivedImageAsTop flips a stored flag, shouldShowInterstitial advances a
 * counter, isSalePeriod records the time of its first call, and getPictFilename advances the
 * shared MIX_GALLERY_IMAGES counter. Promotion and ad values written by storeSale and storeAds are
 * read back by loadV2, loadG2, getWallFreq, waterShow and showAd.
 */
package com.caltatia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;

import java.io.File;
import java.util.HashMap;

public class PrefsUtils {

	/**
	 * Key of the flag written by saveG and read by loadG1.
	 */
	private static final String G = "G";

	/**
	 * Key of the flag written by saveV and read by loadV1.
	 */
	private static final String V = "V";
	
	/**
	 * setFaceConfiguration and getFaceConfiguration add TOP_ or BOTTOM_ and a field suffix to this
	 * prefix, giving keys such as FACE_CONF_TOP_LEFT_X.
	 */
	private static final String FACE_CONF = "FACE_CONF_";
	
	private static final String SHARED_PREFS = "SHARED_PREFS";
	
	/**
	 * Key of the flag that saveReceivedImageAsTop inverts on each call.
	 */
	private static final String LASTSAVEDTOP = "LASTSAVEDTOP";
	
	/**
	 * Values are saved under this exact string, so renaming the constant is harmless but editing
	 * the string orphans values already stored.
	 */
	private static final String OLDMARKERS_ENABLED = "OLDMARKERS_ENSABLED";
	
	private static final String MIX_GALLERY_PHOTOS = "MIX_GALLERY_PHOTOS";
	
	private static final String SOUND_ENABLED = "SOUND_ENABLED";
	
	/**
	 * Holds the time in milliseconds of the first isSalePeriod call; absent or 0 means not yet
	 * recorded.
	 */
	private static final String PROMO_INIT = "PROMO_INIT";
	
	private static final String FACES_SWAPPED = "FACES_SWAPPED";
	
	private static final String SKIN_ENABLED = "SKIN_ENABLED";
	
	/**
	 * Raised by one on every shouldShowInterstitial call.
	 */
	private static final String INTERSTITIAL_AD_COUNTER = "INTERSTITIAL_AD_COUNTER";
	
	private static final String LAST_GALLERY_VIP = "LAST_GALLERY_VIP";
	
	private static final String LAST_GALLERY_NORMAL = "LAST_GALLERY_NORMAL";
	
	/**
	 * Key of the server-issued key that loadV2 and loadG2 compare against a hash built from
	 * Utils.getSec.
	 */
	private static final String PROMO_KEY = "PROMO_KEY";
	
	private static final String PROMO_KEYV = "PROMO_KEYV";
	
	private static final String PROMO_KEYG = "PROMO_KEYG";	
	
	private static final String ADS_ENABLED = "ADS_ENABLED";
	
	private static final String ADS_WALL_FREQ = "ADS_WALL_FREQ";
	
	/**
	 * Used when nothing is stored yet and when the server's wall value does not parse as an
	 * integer.
	 */
	private static final int ADS_WALL_FREQ_DEFAULT = 3;
	
	private static final String ADS_WATERMARK_ENABLED = "ADS_WATERMARK_ENABLED";
	
	/**
	 * Count of gallery pictures named so far. getPictFilename increments and persists it, and
	 * getMixGalleryPhotoAmount reloads it, so it reads 0 until that load runs.
	 */
	public static int MIX_GALLERY_IMAGES = 0;	
	
	// ---------------------- PICTURES ------------------------------------------
	
	public static enum PathEnum{
		/**
		 * This constant and PICT_TO_GALLERYS have no entry in pathToFilename; getPictFilename
		 * builds numbered mix names for them instead.
		 */
		PICT_TO_GALLERY,
		PICT_TO_GALLERYS,
		PICT_TOP_PATH,
		PICT_BOTTOM_PATH,
		PICT_TOPTOMIX_PATH,
		PICT_BOTTOMTOMIX_PATH,
		PICT_ALPHA_PATH,
		PICT_MIXED_PATH,
		PICT_FINAL_PATH,
		PICT_FINAL_WATERMARKED_PATH
	};
	
	private static final String PICT_TOP_FILENAME = "PICT_TOP.jpg";
	private static final String PICT_BOTTOM_FILENAME = "PICT_BOTTOM.jpg";
	private static final String PICT_TOPTOMIX_FILENAME = "PICT_TOPTOMIX.jpg";
	private static final String PICT_BOTTOMTOMIX_FILENAME = "PICT_BOTTOMTOMIX.jpg";
	private static final String PICT_ALPHA_FILENAME = "PICT_ALPHA.png";
	private static final String PICT_MIXED_FILENAME = "PICT_MIXED.jpg";
	private static final String PICT_FINAL_FILENAME = "PICT_FINAL.jpg";
	
	/**
	 * file name for the watermarked final picture
	 */
	private static final String PICT_FINAL_WATERMARKED_FILENAME = "Face-Switch-App.jpg";
	
	/**
	 * Maps every other PathEnum constant to a fixed file name; a lookup for the two gallery
	 * constants would return null, which is why getPictFilename branches on them first.
	 */
	private static HashMap<PathEnum, String> pathToFilename = new HashMap<PathEnum, String>();
	static {
		pathToFilename.put(PathEnum.PICT_TOP_PATH , PICT_TOP_FILENAME);
		pathToFilename.put(PathEnum.PICT_BOTTOM_PATH , PICT_BOTTOM_FILENAME);		
		pathToFilename.put(PathEnum.PICT_TOPTOMIX_PATH , PICT_TOPTOMIX_FILENAME);
		pathToFilename.put(PathEnum.PICT_BOTTOMTOMIX_PATH , PICT_BOTTOMTOMIX_FILENAME);
		pathToFilename.put(PathEnum.PICT_ALPHA_PATH , PICT_ALPHA_FILENAME);
		pathToFilename.put(PathEnum.PICT_MIXED_PATH , PICT_MIXED_FILENAME);
		pathToFilename.put(PathEnum.PICT_FINAL_PATH , PICT_FINAL_FILENAME);
		pathToFilename.put(PathEnum.PICT_FINAL_WATERMARKED_PATH , PICT_FINAL_WATERMARKED_FILENAME);
	}
	
	/**
	 * marker config data
	 * @param ctx
	 * @param isTop
	 * @param fconf null removes the stored configuration
	 */
	public static void setFaceConfiguration(Context ctx, boolean isTop, FaceConfiguration fconf)
	{
		// Mode 0 is Context.MODE_PRIVATE; every method here opens the same file in the same mode.
		SharedPreferences.Editor edit = ctx.getSharedPreferences(SHARED_PREFS, 0).edit();
		// For example, isTop true gives the prefix FACE_CONF_TOP_, so the left eye x goes to
		// FACE_CONF_TOP_LEFT_X.
		String sourceText = FACE_CONF + (isTop?"TOP_":"BOTTOM_");
		// Removing the SKIN key is what makes getFaceConfiguration return null afterwards.
		if (fconf == null)
		{
			// remove existent
			edit.remove(sourceText + "LEFT_X");		
			edit.remove(sourceText + "LEFT_Y");		
			edit.remove(sourceText + "RIGHT_X");		
			edit.remove(sourceText + "RIGHT_Y");		
			edit.remove(sourceText + "MOUTH_X");		
			edit.remove(sourceText + "MOUTH_Y");		
			edit.remove(sourceText + "SKIN_X");		
			edit.remove(sourceText + "SKIN_Y");		
			edit.remove(sourceText + "SKIN");
			edit.remove(sourceText + "DONTCROP");
		}
		else
		{
			// Each of the four points must be non-null, or the field access throws before commit
			// and nothing is written.
			edit.putInt(sourceText + "LEFT_X", fconf.leftEye.x);		
			edit.putInt(sourceText + "LEFT_Y", fconf.leftEye.y);		
			edit.putInt(sourceText + "RIGHT_X", fconf.rightEye.x);		
			edit.putInt(sourceText + "RIGHT_Y", fconf.rightEye.y);		
			edit.putInt(sourceText + "MOUTH_X", fconf.mouth.x);		
			edit.putInt(sourceText + "MOUTH_Y", fconf.mouth.y);		
			edit.putInt(sourceText + "SKIN_X", fconf.skinColorSource.x);		
			edit.putInt(sourceText + "SKIN_Y", fconf.skinColorSource.y);		
			// A skin color of 0 is stored, but getFaceConfiguration treats 0 as not configured, so
			// such a configuration reads back as null.
			edit.putInt(sourceText + "SKIN", fconf.skinColor);
			edit.putBoolean(sourceText + "DONTCROP", fconf.dontCrop);
		}
		// commit writes synchronously and applies all queued puts or removals together.
		edit.commit();
	}
	
	/**
	 * marker config data
	 * @param ctx
	 * @param isTop
	 * @return null for not configured source
	 */
	public static FaceConfiguration getFaceConfiguration(Context ctx, boolean isTop)
	{
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS, 0);
		String sourceText = FACE_CONF + (isTop?"TOP_":"BOTTOM_");

		// SKIN serves as the presence marker: absent or 0 means no configuration, whatever the
		// coordinate keys hold.
		int skinC = prefs.getInt(sourceText + "SKIN", 0);
		if (skinC == 0)
		{
			return null;
		}
		// Missing coordinate keys default to 0, so a partly written set yields points at the
		// origin.
		FaceConfiguration fconf = new FaceConfiguration(
				new Point(prefs.getInt(sourceText + "LEFT_X", 0), prefs.getInt(sourceText + "LEFT_Y", 0)), 
				new Point(prefs.getInt(sourceText + "RIGHT_X", 0), prefs.getInt(sourceText + "RIGHT_Y", 0)), 
				new Point(prefs.getInt(sourceText + "MOUTH_X", 0), prefs.getInt(sourceText + "MOUTH_Y", 0)), 
				new Point(prefs.getInt(sourceText + "SKIN_X", 0), prefs.getInt(sourceText + "SKIN_Y", 0)), 
				skinC);
		// dontCrop is not a constructor argument, so it is set afterwards; it defaults to false
		// when absent.
		fconf.dontCrop = prefs.getBoolean(sourceText + "DONTCROP", false);
		return fconf;
	}
	
	public static void setFacesSwapped(Context ctx, boolean b)
	{
		ctx.getSharedPreferences(SHARED_PREFS, 0).edit().putBoolean(FACES_SWAPPED, b).commit();		
	}
	
	public static boolean isFacesSwapped(Context ctx)
	{
		return ctx.getSharedPreferences(SHARED_PREFS, 0).getBoolean(FACES_SWAPPED, false);
	}
	
	public static boolean isSoundEnabled(Context ctx)
	{
		// Defaults to true when never set.
		return ctx.getSharedPreferences(SHARED_PREFS, 0).getBoolean(SOUND_ENABLED, true);
	}
	public static void setSoundEnabled(Context ctx, boolean b)
	{
		ctx.getSharedPreferences(SHARED_PREFS, 0).edit().putBoolean(SOUND_ENABLED, b).commit();
	}
	
	public static void saveMixGalleryPhotoAmount(Context ctx)
	{
		// Persists the current in-memory MIX_GALLERY_IMAGES, not a passed value.
		SharedPreferences.Editor edit = ctx.getSharedPreferences(SHARED_PREFS, 0).edit();

		edit.putInt(MIX_GALLERY_PHOTOS, MIX_GALLERY_IMAGES).commit();

	}
	/**
	 * Returns nothing; it loads the stored count into MIX_GALLERY_IMAGES, or 0 when none was
	 * saved.
	 */
	public static void getMixGalleryPhotoAmount(Context ctx)
	{
		 MIX_GALLERY_IMAGES = ctx.getSharedPreferences(SHARED_PREFS, 0).getInt(MIX_GALLERY_PHOTOS, 0);
	}
	
	public static boolean isOldMarkersEnabled(Context ctx)
	{
		return ctx.getSharedPreferences(SHARED_PREFS, 0).getBoolean(OLDMARKERS_ENABLED, false);
	}
	public static void setOldMarkersEnabled(Context ctx, boolean b)
	{
		ctx.getSharedPreferences(SHARED_PREFS, 0).edit().putBoolean(OLDMARKERS_ENABLED, b).commit();
	}
	
	public static void setSkinEnabled(Context ctx, boolean b)
	{
		ctx.getSharedPreferences(SHARED_PREFS, 0).edit().putBoolean(SKIN_ENABLED, b).commit();
	}
	public static boolean isSkinEnabled(Context ctx)
	{
		// Defaults to true when never set.
		return ctx.getSharedPreferences(SHARED_PREFS, 0).getBoolean(SKIN_ENABLED, true);
	}
	
	/**
	 * @param ctx
	 * @return true to use as top image, false to use as bottom image
	 */
	public static boolean saveReceivedImageAsTop(Context ctx)
	{
		// Returns the stored flag and saves its inverse, so successive calls return true, false,
		// true and so on, starting with true on first use.
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS, 0);
		boolean ret = prefs.getBoolean(LASTSAVEDTOP, true);
		prefs.edit().putBoolean(LASTSAVEDTOP, !ret).commit();
		return ret;
	}
	
	public static String getPictPath(Context ctx, PathEnum pict)
	{		
		// Returns a full path under the external files directory, not a bare name.
		return getPictFilename(ctx, pict);
	}
	
	public static String getPictFilename(Context ctx, PathEnum pict)
	{
		// Each PICT_TO_GALLERY request claims a new number. With MIX_GALLERY_IMAGES at 2, it
		// becomes 3, is saved, and the path ends in mix2.jpg.
		if (pict.equals(PathEnum.PICT_TO_GALLERY))
		{
		
			MIX_GALLERY_IMAGES ++;
			saveMixGalleryPhotoAmount(ctx);
			 
				
			return ctx.getExternalFilesDir(null)+"/"+"mix" + (MIX_GALLERY_IMAGES-1) + ".jpg";
			
		}
		else if (pict.equals(PathEnum.PICT_TO_GALLERYS))
		{
			 
				
					// Does not advance the counter. It reuses the number of the latest
					// PICT_TO_GALLERY call, so with the counter at 3 it names mixs2.jpg.
					return ctx.getExternalFilesDir(null)+"/"+"mixs" + (MIX_GALLERY_IMAGES-1) +".jpg";
		}
		else  
		{	
			String filename =  pathToFilename.get(pict);
			return ctx.getExternalFilesDir(null)+"/"+filename;
		}
	}
	
	public static void removeSavedAlpha(Context ctx)
	{
		// Deletes the stored alpha mask file if it exists; the result of delete is ignored.
		String path = getPictPath(ctx, PathEnum.PICT_ALPHA_PATH);
		if (path != null)
		{
			File saved = new File(path);
			if (saved.exists())
			{
				saved.delete();
			}
		}
	}
	
	/**
	 * The last gallery numbers are kept as plain ints that read 0 when unset.
	 */
	public static void setLastVIPno(Context ctx,int no)
	{
		SharedPreferences prefs = ctx.getSharedPreferences( SHARED_PREFS , 0);
		prefs.edit().putInt( LAST_GALLERY_VIP ,no).commit();
	}
	public static int getLastVIPno(Context ctx)
	{
		SharedPreferences prefs = ctx.getSharedPreferences( SHARED_PREFS , 0);
		int ret = prefs.getInt( LAST_GALLERY_VIP ,0);
		return ret;
	}
	
	public static void setLastNormalNo(Context ctx,int no)
	{
		SharedPreferences prefs = ctx.getSharedPreferences( SHARED_PREFS , 0);
		prefs.edit().putInt( LAST_GALLERY_NORMAL ,no).commit();
	}
	public static int getLastNormalNo(Context ctx)
	{
		SharedPreferences prefs = ctx.getSharedPreferences( SHARED_PREFS , 0);
		int ret = prefs.getInt( LAST_GALLERY_NORMAL ,0);
		return ret;
	}

	public static boolean shouldShowInterstitial(Context ctx)
	{
		SharedPreferences prefs = ctx.getSharedPreferences( SHARED_PREFS , 0);
		// The counter is incremented and saved before the frequency check, so every call counts,
		// even when interstitials are disabled.
		int adCounter = prefs.getInt( INTERSTITIAL_AD_COUNTER ,0) + 1;
		prefs.edit().putInt( INTERSTITIAL_AD_COUNTER ,adCounter).commit();
		
		int freq = getWallFreq(ctx);
		// A frequency of 0 disables interstitials and also keeps the modulo below from dividing by
		// zero.
		if (freq == 0)
		{
			return false;
		}
		// For example, with a frequency of 3, the calls that bring the counter to 3, 6 and 9
		// return true.
		if ((adCounter % freq) == 0)
		{
			return true;
		}
		return false;
	}
	
	///////////////////SALE////////////////////////////////////////////
	
	public static boolean isSalePeriod(Context ctx)
	{
		SharedPreferences prefs = ctx.getSharedPreferences( SHARED_PREFS , 0);
		long timef = prefs.getLong( PROMO_INIT ,0);
		long timen = System.currentTimeMillis();
		// The window ends at the first-call time plus Const.PROMO_HOURS_AFTER_INSTALL hours in
		// milliseconds. The long cast on the first operand keeps the whole product in long
		// arithmetic.
		long timenn= timef+ (((long)Const.PROMO_HOURS_AFTER_INSTALL)*60*60*1000);
		// The first call records the current time as the start and counts as inside the window.
		if (0==timef)
		{
			prefs.edit().putLong(PROMO_INIT, timen).commit();
			return true;
		}
		// For example, with a 24-hour window started at t, every call at t plus 24 hours or later
		// returns false.
		if (timen>=timenn)
		{
			return false;
		}
		return true;
	}
	
	public static void saveV(Context ctx, boolean v)
	{
		SharedPreferences prefs = ctx.getSharedPreferences( SHARED_PREFS , 0);
		prefs.edit().putBoolean( V ,v).commit();
	}
	
	public static boolean loadV(Context ctx)
	{
		// True if either the locally saved flag or the key-checked promo flag is set. The || skips
		// loadV2 when loadV1 is true, which leaves SaleProcessor.usagev2 unchanged.
		return  (loadV1(ctx) || loadV2(ctx));
	}
	
	public static boolean loadV1(Context ctx)
	{
		SharedPreferences prefs = ctx.getSharedPreferences( SHARED_PREFS , 0);
		// The result is also recorded as text in SaleProcessor.usagev1, which process includes in
		// its rate string.
		boolean ret = prefs.getBoolean( V ,false);
		SaleProcessor.usagev1 = String.valueOf(ret);
		return ret;
	}

	public static void saveG(Context ctx, boolean v)
	{
		SharedPreferences prefs = ctx.getSharedPreferences( SHARED_PREFS , 0);
		prefs.edit().putBoolean( G ,v).commit();
	}
	
	public static boolean loadG(Context ctx)
	{
		// Same short-circuit as loadV: loadG2 and its usageg2 update run only when loadG1 is
		// false.
		return  (loadG1(ctx) || loadG2(ctx));
	}
	public static boolean loadG1(Context ctx)
	{
		SharedPreferences prefs = ctx.getSharedPreferences( SHARED_PREFS , 0);
		boolean ret = prefs.getBoolean( G ,false);
		SaleProcessor.usageg1 = String.valueOf(ret);
		return ret;
	}
	
	/**
	 * Generic int storage in the same preferences file, under a caller-chosen key.
	 */
	public static void putInt(Context ctx, String key, int i)
	{
		SharedPreferences prefs = ctx.getSharedPreferences( SHARED_PREFS , 0);
		prefs.edit().putInt(key, i).commit();
	}

	public static int getInt(Context ctx, String key, int defvalue)
	{
		SharedPreferences prefs = ctx.getSharedPreferences( SHARED_PREFS , 0);
		return prefs.getInt(key, defvalue);
	}
	
	public static void storeSale(Context ctx, String key, String keyv, String keyg)
	{
		SharedPreferences prefs = ctx.getSharedPreferences( SHARED_PREFS , 0);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(PROMO_KEY, key);
		// Each flag becomes true only for the exact text 1. A null keyv or keyg throws
		// NullPointerException before commit.
		ed.putBoolean(PROMO_KEYG, keyg.equals("1"));
		ed.putBoolean(PROMO_KEYV, keyv.equals("1"));
		ed.commit();		
	}
	
	public static void storeAds(Context ctx, String ads, String watermark, String wallfreq)
	{
		SharedPreferences prefs = ctx.getSharedPreferences( SHARED_PREFS , 0);
		SharedPreferences.Editor ed = prefs.edit();
		
		ed.putBoolean(ADS_ENABLED, ads.equals("1"));		
		ed.putBoolean(ADS_WATERMARK_ENABLED, watermark.equals("1"));
		
		// A wallfreq that does not parse keeps the default 3. A parsed 0 is stored and makes
		// shouldShowInterstitial always return false.
		int freq = ADS_WALL_FREQ_DEFAULT;
		try
		{
			freq = Integer.parseInt(wallfreq);
		}
		catch (Exception e)
		{}
		ed.putInt(ADS_WALL_FREQ, freq);
		
		ed.commit();		
	}
	
	public static int getWallFreq(Context ctx)
	{
		return ctx.getSharedPreferences( SHARED_PREFS , 0).getInt(ADS_WALL_FREQ, ADS_WALL_FREQ_DEFAULT);
	}
	
	public static boolean waterShow(Context ctx)
	{
		// Watermark and ads both default to true until storeAds has run.
		return ctx.getSharedPreferences( SHARED_PREFS , 0).getBoolean(ADS_WATERMARK_ENABLED, true);
	}
	
	public static boolean showAd(Context ctx)
	{
		return ctx.getSharedPreferences( SHARED_PREFS , 0).getBoolean(ADS_ENABLED, true);
	}
	
	public static boolean loadV2(Context ctx)
	{
		try
		{
			SharedPreferences prefs = ctx.getSharedPreferences( SHARED_PREFS , 0);
		
			// the stored promo key must match the salted hash of the device id
			String s = Utils.md5(Utils.getSec(ctx)+"PROMO_SALT_PLACEHOLDER");
		
			// A single space is the default when no key was stored, so an unfetched key never
			// matches the hash.
			String prom = prefs.getString(PROMO_KEY, " ");
		
			if (s.equals(prom))
			{
				boolean value= prefs.getBoolean(PROMO_KEYV, false);
				SaleProcessor.usagev2 = String.valueOf(value);
				return value;
			}
			// usagev2 ends up as the flag text on a match, # on a mismatch, or the exception text
			// on failure.
			SaleProcessor.usagev2 = "#";
		}
		catch (Exception e)
		{SaleProcessor.usagev2 = e.toString();}
		return false;
	}

	/**
	 * Same key check as loadV2 but for the G flag. usageg2 is set only on a match, so mismatches
	 * and exceptions leave it unchanged.
	 */
	public static boolean loadG2(Context ctx)
	{
		try
		{
			SharedPreferences prefs = ctx.getSharedPreferences( SHARED_PREFS , 0);
		
			String s = Utils.md5(Utils.getSec(ctx)+"PROMO_SALT_PLACEHOLDER");
		
			if (s.equals(prefs.getString(PROMO_KEY, " ")))
			{
				boolean value= prefs.getBoolean(PROMO_KEYG, false);
				SaleProcessor.usageg2 = String.valueOf(value);
				return value;
			}
		}
		catch (Exception e)
		{}
		return false;
	}
}
