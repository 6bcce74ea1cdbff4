/*
 * Shows one page of four preset pictures, chosen by the page index in its arguments, each scaled
 * to the width and height passed by the hosting gallery activity. The static tables run in
 * parallel: entry n of photos, of the thumbnail tables, of eyes and of skinColor all describe the
 * same picture, and page p uses entries 4p to 4p+3. Tapping a picture on page 0, or on any page
 * when CaltaTiaServices.getG() is true, stores that picture's FaceConfiguration and full-size
 * bitmap for the top or bottom slot and closes the activity. Otherwise the tap starts the
 * activity's purchase flow. Bitmaps decoded for the four views are recycled in onDestroyView.
 */
package com.caltatia.android.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.caltatia.android.core.utils.FaceConfiguration;
import com.caltatia.android.core.utils.PrefsUtils;
import com.caltatia.android.core.utils.Utils;

public class Gallery4Fragment extends Fragment
{
	/**
	 * Thumbnails used when picWidth is below 200; every table here holds 16 entries, four per
	 * page.
	 */
	static final int[] miniphotos = {
			R.drawable.minidefaultpic01, R.drawable.minidefaultpic02,
			R.drawable.minidefaultpic03, R.drawable.minidefaultpic04,
			R.drawable.minidefaultpic05, R.drawable.minidefaultpic06,
			R.drawable.minidefaultpic07, R.drawable.minidefaultpic08,
			R.drawable.minidefaultpic09, R.drawable.minidefaultpic10,
			R.drawable.minidefaultpic11, R.drawable.minidefaultpic12,
			R.drawable.minidefaultpic13, R.drawable.minidefaultpic14,
			R.drawable.minidefaultpic15, R.drawable.minidefaultpic16
	};

	/**
	 * Thumbnails used when picWidth is 200 or more; load rescales either set to picWidth by
	 * picHeight.
	 */
	static final int[] mediumphotos = {
			R.drawable.mediumdefaultpic01, R.drawable.mediumdefaultpic02,
			R.drawable.mediumdefaultpic03, R.drawable.mediumdefaultpic04,
			R.drawable.mediumdefaultpic05, R.drawable.mediumdefaultpic06,
			R.drawable.mediumdefaultpic07, R.drawable.mediumdefaultpic08,
			R.drawable.mediumdefaultpic09, R.drawable.mediumdefaultpic10,
			R.drawable.mediumdefaultpic11, R.drawable.mediumdefaultpic12,
			R.drawable.mediumdefaultpic13, R.drawable.mediumdefaultpic14,
			R.drawable.mediumdefaultpic15, R.drawable.mediumdefaultpic16
	};

	/**
	 * Full pictures, decoded without density scaling and saved when a picture is chosen.
	 */
	static final int[] photos = {
			R.drawable.defaultpic01, R.drawable.defaultpic02,
			R.drawable.defaultpic03, R.drawable.defaultpic04,
			R.drawable.defaultpic05, R.drawable.defaultpic06,
			R.drawable.defaultpic07, R.drawable.defaultpic08,
			R.drawable.defaultpic09, R.drawable.defaultpic10,
			R.drawable.defaultpic11, R.drawable.defaultpic12,
			R.drawable.defaultpic13, R.drawable.defaultpic14,
			R.drawable.defaultpic15, R.drawable.defaultpic16
	};

	/**
	 * Three points per picture, passed in this order to the FaceConfiguration built by
	 * getFaceConfiguration; the row index must match the picture's index in photos.
	 */
	static final Point[][] eyes = {
			{
					new Point(265, 345), new Point(471, 342), new Point(361, 388)
			},
			{
					new Point(274, 448), new Point(462, 448), new Point(381, 525)
			},
			{
					new Point(246, 421), new Point(457, 420), new Point(345, 517)
			},
			{
					new Point(272, 284), new Point(416, 281), new Point(339, 326)
			},
			{
					new Point(243, 340), new Point(432, 337), new Point(334, 395)
			},
			{
					new Point(258, 453), new Point(475, 456), new Point(375, 481)
			},
			{
					new Point(286, 319), new Point(450, 313), new Point(375, 322)
			},
			{
					new Point(234, 421), new Point(451, 420), new Point(337, 510)
			},
			{
					new Point(270, 414), new Point(448, 414), new Point(354, 513)
			},
			{
					new Point(268, 444), new Point(471, 450), new Point(372, 565)
			},
			{
					new Point(252, 345), new Point(448, 342), new Point(349, 358)
			},
			{
					new Point(279, 510), new Point(459, 510), new Point(367, 582)
			},
			{
					new Point(243, 417), new Point(451, 406), new Point(348, 484)
			},
			{
					new Point(274, 378), new Point(439, 373), new Point(355, 463)
			},
			{
					new Point(234, 403), new Point(463, 405), new Point(354, 453)
			},
			{
					new Point(267, 450), new Point(483, 450), new Point(376, 478)
			}
	};

	/**
	 * One colour value per picture, indexed like photos and passed as the last FaceConfiguration
	 * argument.
	 */
	static final int[] skinColor = {
			-2775650, -2511964, -2312021, -1525347, -2184537, -2511709, -1722469, -277327, -2446429, -471869, -1597031, -2182240, -3170925, -1064271, -2380896, -663855
	};

	/**
	 * The activity reference is kept in a field, not the Bundle; a fragment recreated by the
	 * system takes its activity again in onCreateView.
	 */
	public static Gallery4Fragment newInstance(int index, GalleryNormalActivity actx, boolean topPict, int picWidth, int picHeight)
	{
		Gallery4Fragment f = new Gallery4Fragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		// Sizes and the top flag travel in the Bundle, so onCreateView can read them again after
		// the system recreates the fragment.
		args.putInt("index", index);
		args.putInt("picWidth", picWidth);
		args.putInt("picHeight", picHeight);
		args.putBoolean("top", topPict);
		f.setArguments(args);
		f.actx = actx;

		return f;
	}

	GalleryNormalActivity actx;
	int picWidth;
	int picHeight;
	ImageView image1;
	ImageView image2;
	ImageView image3;
	ImageView image4;
	ImageButton scarf;
	boolean topPict;

	public int getShownIndex()
	{
		// Page number in the gallery, or 0 when no index argument was set; page 0 is also the page
		// whose pictures need no purchase.
		return getArguments().getInt("index", 0);
	}

	private void recycleImg(ImageView iv)
	{
		// Assumes the view holds a BitmapDrawable, as set by load; the bitmap is recycled and then
		// detached so the view no longer draws it.
		Drawable dr = iv.getDrawable();
		if (dr != null)
		{
			((BitmapDrawable)dr).getBitmap().recycle();
		}
		iv.setImageBitmap(null);
	}

	@Override
	public void onDestroyView()
	{
		// Runs before super.onDestroyView, while the views still hold the bitmaps created in load.
		recycleImg(image1);
		recycleImg(image2);
		recycleImg(image3);
		recycleImg(image4);
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The activity is taken again here so that a fragment recreated without newInstance still
		// has it; load and the click listener use it.
		actx = (GalleryNormalActivity) getActivity();
		// Falls back to 300 by 400 when an argument is missing.
		picWidth = getArguments().getInt("picWidth", 300);
		picHeight = getArguments().getInt("picHeight", 400);
		topPict = getArguments().getBoolean("top", true);
		View v = inflater.inflate(R.layout.fragment_gallery4, container, false);
		image1 = (ImageView)v.findViewById(R.id.fragment_gallery4Image1);
		image2 = (ImageView)v.findViewById(R.id.fragment_gallery4Image2);
		image3 = (ImageView)v.findViewById(R.id.fragment_gallery4Image3);
		image4 = (ImageView)v.findViewById(R.id.fragment_gallery4Image4);
		scarf = (ImageButton)v.findViewById(R.id.fragment_gallery4Scarf);
		// A width over 300 picks the larger scarf image.
		scarf.setImageResource((picWidth > 300) ? R.drawable.scarfbig : R.drawable.scarf);
		// The scarf and its text show only on pages above 0 while CaltaTiaServices.getG() is
		// false. The click listener uses the same test to choose between picking a picture and
		// buying.
		scarf.setVisibility((getShownIndex() != 0 && !CaltaTiaServices.getG()) ? View.VISIBLE : View.INVISIBLE);
		// LOAD ANIMATION
		RotateAnimation rotate = (RotateAnimation)AnimationUtils.loadAnimation(actx, R.anim.animrotate);
		Animation fadein = AnimationUtils.loadAnimation(actx, R.anim.fadein);
		AnimationSet animset = new AnimationSet(actx, null);
		animset.addAnimation(fadein);
		animset.addAnimation(rotate);
		animset.setFillAfter(true);

		TextView tvScarf = (TextView)v.findViewById(R.id.fragment_gallery4ScarfText);
		if (getShownIndex() != 0 && !CaltaTiaServices.getG())
		{
			// The price is appended only when CaltaTiaServices.galleryPrice is non-empty.
			if(CaltaTiaServices.galleryPrice.length()>0)
				tvScarf.setText(tvScarf.getText() + " - " + CaltaTiaServices.galleryPrice);
			tvScarf.setAnimation(animset);
			tvScarf.setVisibility(View.VISIBLE);
		}
		else
			tvScarf.setVisibility(View.INVISIBLE);

		final int[] miniphotos;
		// This local shadows the static field. The 200-pixel threshold picks the smaller thumbnail
		// set, so a 150-pixel width uses the static miniphotos.
		if(picWidth < 200)
			miniphotos = Gallery4Fragment.miniphotos;
		else
			miniphotos = mediumphotos;

		// Page p fills its four views from entries 4p to 4p+3. For page 2 these are pictures 8, 9,
		// 10 and 11, so an index above 3 would run past the 16-entry tables.
		load(miniphotos[getShownIndex() * 4],photos[getShownIndex() * 4], image1, getShownIndex() * 4);
		load(miniphotos[getShownIndex() * 4 + 1],photos[getShownIndex() * 4 + 1], image2, getShownIndex() * 4 + 1);
		load(miniphotos[getShownIndex() * 4 + 2],photos[getShownIndex() * 4 + 2], image3, getShownIndex() * 4 + 2);
		load(miniphotos[getShownIndex() * 4 + 3],photos[getShownIndex() * 4 + 3], image4, getShownIndex() * 4 + 3);
		
		return v;
	}

	private void load(int imgSmallNo, final int imgNo, final ImageView imgView, final int picNo)
	{
		Bitmap bmp = BitmapFactory.decodeResource(actx.getResources(), imgSmallNo);
		Bitmap bmp2= Bitmap.createScaledBitmap(bmp, picWidth, picHeight, false);
		// createScaledBitmap can return the same bitmap when no scaling is needed, so the source
		// is recycled only when a new one was made.
		if(bmp!=bmp2)
			bmp.recycle();
		imgView.setImageBitmap(bmp2);
		TableRow.LayoutParams par = new TableRow.LayoutParams(picWidth, picHeight);
		// Each picture gets a fixed size and a 10 dp margin on every side inside its table row.
		int ten = Utils.dptopx(actx, 10);
		par.setMargins(ten, ten, ten, ten);
		imgView.setLayoutParams(par);
		View.OnClickListener clickL = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Same unlock test as the one for the scarf's visibility in onCreateView.
				if (getShownIndex() == 0 || CaltaTiaServices.getG())
				{
					Utils.playSound(actx, R.raw.tick);
					Utils.trackEvent(actx, "GalleryNormalActivity", "ImgSelected", imgNo);
					// SAVE PICT
					PrefsUtils.setFaceConfiguration(actx, topPict, getFaceConfiguration(picNo));
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inScaled=false;//no modify size
					// The path chosen by topPict matches the slot used for the face configuration
					// just above.
					CaltaTiaServices.savePictBmp(actx,BitmapFactory.decodeResource(actx.getResources(), imgNo,options),(topPict) ? PrefsUtils.PathEnum.PICT_TOP_PATH : PrefsUtils.PathEnum.PICT_BOTTOM_PATH);
					actx.finish();
				}
				else if(!actx.mHelper.isAsyncInProgress())
				{
					try
					{
						// Request code 10002 comes back through the activity's onActivityResult,
						// which hands it to mHelper. No flow starts while another async operation
						// runs, and an IllegalStateException here shows a toast instead.
						actx.mHelper.launchPurchaseFlow(actx, "com.caltatia.fsgallery", 10002, actx.mPurchaseFinishedListener, null);
					} catch(IllegalStateException e)
					{
						Toast.makeText(actx, R.string.playerror, Toast.LENGTH_LONG).show();
					}
				}
			}
		};
		imgView.setOnClickListener(clickL);
		// The scarf button gets the listener from each load call in turn, so it ends with the one
		// made for the fourth picture; on a locked page every listener takes the purchase branch.
		scarf.setOnClickListener(clickL);
	}
	
	public static FaceConfiguration getFaceConfiguration(int picNo)
	{
		// picNo indexes eyes and skinColor directly, so it must be 0 to 15; dontCrop is set on
		// every configuration built here.
		FaceConfiguration fc = new FaceConfiguration(eyes[picNo][0],eyes[picNo][1],eyes[picNo][2],skinColor[picNo]);
		fc.dontCrop = true;	
		return fc;
	}
}
