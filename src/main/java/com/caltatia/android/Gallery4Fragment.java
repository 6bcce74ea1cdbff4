/*
 * Shows one page of four built-in pictures and, on a tap, stores the chosen picture and its face
 * points for the host activity. newInstance packs the page index, thumbnail size and top/bottom
 * flag into arguments. onCreateView reads them back, inflates four image views, and calls load
 * once per view; load decodes a thumbnail into the view and attaches a shared click handler. The
 * tables miniphotos, mediumphotos, photos, eyes and skinColor are all indexed by the same picture
 * number, page*4+slot, so each must keep sixteen entries in the same order. Pages other than 0 are
 * sold through a purchase unless CaltaTiaServices.getG() is true.
 */
package com.caltatia.android;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.caltatia.android.utils.FaceConfiguration;
import com.caltatia.android.utils.PrefsUtils;
import com.caltatia.android.utils.Utils;

public class Gallery4Fragment extends Fragment {

	/**
	 * Thumbnails used when picWidth is below 200, indexed by picture number 0 to 15.
	 */
	static final int[] miniphotos = new int[] { R.drawable.minidefaultpic01,
			R.drawable.minidefaultpic02, R.drawable.minidefaultpic03,
			R.drawable.minidefaultpic04, R.drawable.minidefaultpic05,
			R.drawable.minidefaultpic06, R.drawable.minidefaultpic07,
			R.drawable.minidefaultpic08, R.drawable.minidefaultpic09,
			R.drawable.minidefaultpic10, R.drawable.minidefaultpic11,
			R.drawable.minidefaultpic12, R.drawable.minidefaultpic13,
			R.drawable.minidefaultpic14, R.drawable.minidefaultpic15,
			R.drawable.minidefaultpic16 };
	
	/**
	 * Thumbnails used when picWidth is 200 or more, in the same order as miniphotos.
	 */
	static final int[] mediumphotos = new int[] { R.drawable.mediumdefaultpic01,
			R.drawable.mediumdefaultpic02, R.drawable.mediumdefaultpic03,
			R.drawable.mediumdefaultpic04, R.drawable.mediumdefaultpic05,
			R.drawable.mediumdefaultpic06, R.drawable.mediumdefaultpic07,
			R.drawable.mediumdefaultpic08, R.drawable.mediumdefaultpic09,
			R.drawable.mediumdefaultpic10, R.drawable.mediumdefaultpic11,
			R.drawable.mediumdefaultpic12, R.drawable.mediumdefaultpic13,
			R.drawable.mediumdefaultpic14, R.drawable.mediumdefaultpic15,
			R.drawable.mediumdefaultpic16 };

	/**
	 * Full pictures, decoded at their stored size when a picture is chosen; the resource id is
	 * also the value passed to trackEvent.
	 */
	static final int[] photos = new int[] { R.drawable.defaultpic01,
			R.drawable.defaultpic02, R.drawable.defaultpic03,
			R.drawable.defaultpic04, R.drawable.defaultpic05,
			R.drawable.defaultpic06, R.drawable.defaultpic07,
			R.drawable.defaultpic08, R.drawable.defaultpic09,
			R.drawable.defaultpic10, R.drawable.defaultpic11,
			R.drawable.defaultpic12, R.drawable.defaultpic13,
			R.drawable.defaultpic14, R.drawable.defaultpic15,
			R.drawable.defaultpic16 };

	/**
	 * Four points per picture, read by getFaceConfiguration in the order 0, 1, 3, 2.
	 */
	static final Point[][] eyes = {
			new Point[] { new Point(265, 345), new Point(471, 342),
					new Point(361, 388), new Point(367, 567) },
			new Point[] { new Point(274, 448), new Point(462, 448),
					new Point(381, 525), new Point(373, 652) },
			new Point[] { new Point(246, 421), new Point(457, 420),
					new Point(345, 517), new Point(349, 672) },

			new Point[] { new Point(272, 284), new Point(416, 281),
					new Point(339, 326), new Point(343, 423) },
			new Point[] { new Point(243, 340), new Point(432, 337),
					new Point(334, 395), new Point(342, 580) },
			new Point[] { new Point(258, 453), new Point(475, 456),
					new Point(375, 481), new Point(378, 667) },

			new Point[] { new Point(286, 319), new Point(450, 313),
					new Point(375, 322), new Point(378, 465) },
			new Point[] { new Point(234, 421), new Point(451, 420),
					new Point(337, 510), new Point(343, 649) },
			new Point[] { new Point(270, 414), new Point(448, 414),
					new Point(354, 513), new Point(372, 642) },

			new Point[] { new Point(268, 444), new Point(471, 450),
					new Point(372, 565), new Point(367, 703) },
			new Point[] { new Point(252, 345), new Point(448, 342),
					new Point(349, 358), new Point(352, 556) },
			new Point[] { new Point(279, 510), new Point(459, 510),
					new Point(367, 582), new Point(373, 700) },

			new Point[] { new Point(243, 417), new Point(451, 406),
					new Point(348, 484), new Point(345, 628) },
			new Point[] { new Point(274, 378), new Point(439, 373),
					new Point(355, 463), new Point(352, 556) },
			new Point[] { new Point(234, 403), new Point(463, 405),
					new Point(354, 453), new Point(349, 633) },
			new Point[] { new Point(267, 450), new Point(483, 450),
					new Point(376, 478), new Point(366, 687) },
	};

	/**
	 * One int per picture, passed to FaceConfiguration after the four points.
	 */
	static final int[] skinColor = { -2775650, -2511964, -2312021,
			-1525347, -2184537, -2511709, -1722469, -277327,
			-2446429, -471869, -1597031, -2182240, -3170925,
			-1064271, -2380896, -663855, };

	/**
	 * Host activity, used for resources, billing and finishing; onCreateView resets it from
	 * getActivity.
	 */
	GalleryNormalActivity actx;
	
	ImageView image1, image2, image3, image4;
	ImageButton scarf;
	
	/**
	 * Selects the top or bottom preference slot and save path for the chosen picture.
	 */
	boolean topPict;
	
	/**
	 * Pixel size that every thumbnail is scaled to and laid out at.
	 */
	int picWidth, picHeight;

	/**
	 * Argument values survive the framework recreating the fragment; actx is only a field, so it
	 * does not.
	 */
	public static Gallery4Fragment newInstance(int num, GalleryNormalActivity actx, boolean topPict, int picWidth, int picHeight) {
		Gallery4Fragment f = new Gallery4Fragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("index", num);
		args.putInt("picWidth", picWidth);
		args.putInt("picHeight", picHeight);
		args.putBoolean("top", topPict);
		f.setArguments(args);
		
		// A fragment recreated by the framework takes its activity again in onCreateView.
		f.actx = actx;

		return f;
	}

	/**
	 * Retrieves this instance's page number from its arguments.
	 */
	public int getShownIndex() {
		return getArguments().getInt("index", 0);
	}
	
	/**
	 * The cast holds because load only ever calls setImageBitmap on these views. Clearing the
	 * image afterwards keeps the view from drawing a recycled bitmap.
	 */
	private void recycleImg(ImageView iv) {
		Drawable dr = iv.getDrawable();
		if (dr != null) {
			Bitmap bmp = ((BitmapDrawable)dr).getBitmap();
			bmp.recycle();
		}
		iv.setImageBitmap(null);
	}
	
	@Override
	public void onDestroyView() {
		recycleImg(image1);
		recycleImg(image2);
		recycleImg(image3);
		recycleImg(image4);
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		actx = (GalleryNormalActivity) getActivity();
		// The defaults of 300 by 400 apply only when the arguments lack these keys.
		picWidth = getArguments().getInt("picWidth", 300);
		picHeight = getArguments().getInt("picHeight", 400);
		topPict = getArguments().getBoolean("top", true);
		
		final View v = inflater.inflate(R.layout.fragment_gallery4, container,
				false);
		image1 = (ImageView) v
				.findViewById(R.id.fragment_gallery4Image1);
		image2 = (ImageView) v
				.findViewById(R.id.fragment_gallery4Image2);
		image3 = (ImageView) v
				.findViewById(R.id.fragment_gallery4Image3);
		image4 = (ImageView) v
				.findViewById(R.id.fragment_gallery4Image4);
		
		
		scarf = (ImageButton) v
				.findViewById(R.id.fragment_gallery4Scarf);
		{
			// Widths above 300 get the larger scarf image.
			scarf.setImageResource(picWidth > 300 ? R.drawable.scarfbig : R.drawable.scarf);
			// The scarf shows only on locked pages: any page but 0 while getG() is false. This is
			// the same test the click handler uses.
			scarf.setVisibility((getShownIndex() != 0 && true != CaltaTiaServices.getG()) ? View.VISIBLE : View.INVISIBLE);
		}
		
		
		// The label fades in while it rotates, and setFillAfter keeps it at the last frame once
		// the set ends.
		Animation rotate = AnimationUtils.loadAnimation(actx, R.anim.animrotate);
		Animation fadein = AnimationUtils.loadAnimation(actx, R.anim.fadein);
	    AnimationSet animset = new AnimationSet(actx, null);
	    animset.addAnimation(fadein);
	    animset.addAnimation(rotate);
	    animset.setFillAfter(true);
		TextView tvScarf = (TextView) v.findViewById(R.id.fragment_gallery4ScarfText);
		if (getShownIndex() != 0 && !CaltaTiaServices.getG()) {
			// The price is appended after a dash only when it is not empty.
			if (CaltaTiaServices.galleryPrice.length() > 0) {
				tvScarf.setText(tvScarf.getText()+" - "+CaltaTiaServices.galleryPrice);
			}
			tvScarf.setAnimation(animset);
			tvScarf.setVisibility(View.VISIBLE);
		} else {
			tvScarf.setVisibility(View.INVISIBLE);
		}
		
		// The cut-off is 200 pixels wide: a 300-wide thumbnail uses mediumphotos and a 150-wide
		// one uses miniphotos.
		int[] miniphotos = Gallery4Fragment.miniphotos;
		if (picWidth >= 200)
			miniphotos = Gallery4Fragment.mediumphotos;

		// For page 2 this loads pictures 8 to 11 into image1 to image4.
		load(miniphotos[getShownIndex()*4+0], photos[getShownIndex()*4+0], image1, getShownIndex()*4+0);
		load(miniphotos[getShownIndex()*4+1], photos[getShownIndex()*4+1], image2, getShownIndex()*4+1);
		load(miniphotos[getShownIndex()*4+2], photos[getShownIndex()*4+2], image3, getShownIndex()*4+2);
		load(miniphotos[getShownIndex()*4+3], photos[getShownIndex()*4+3], image4, getShownIndex()*4+3);

		return v;
	}

	/**
	 * The thumbnail imgSmallNo is only shown. The click handler acts on the full picture imgNo and
	 * on table row picNo.
	 */
	private void load(int imgSmallNo, final int imgNo, ImageView imgView,
			final int picNo) {
		{
			Bitmap bmp = BitmapFactory.decodeResource(actx.getResources(),
					imgSmallNo);
			Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, picWidth,
					picHeight, false);
			// createScaledBitmap may return the source itself when no scaling is needed. The
			// source is therefore recycled only when a separate bitmap was made.
			if (bmp != scaledBmp)
				bmp.recycle();
			imgView.setImageBitmap(scaledBmp);
			// The view is forced to the thumbnail size through TableRow layout params, with
			// margins of 10dp converted to pixels on every side.
			TableRow.LayoutParams par = new TableRow.LayoutParams(picWidth, picHeight);
			int ten = Utils.dptopx(actx, 10);
			par.setMargins(ten, ten, ten, ten);
			imgView.setLayoutParams(par);
		}
		
		// A new listener is built for each picture and is also set on the scarf. After the four
		// load calls, the scarf therefore carries the listener of the last slot, picture page*4+3.
		View.OnClickListener clickL = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlocked case: page 0, or getG() is true.
				if (getShownIndex() == 0 || CaltaTiaServices.getG()) {
					Utils.playSound(actx, R.raw.tick);
					Utils.trackEvent("GalleryNormalActivity", "ImgSelected", imgNo);
					// Stores the points and colour for picNo under the top or bottom slot.
					PrefsUtils.setFaceConfiguration(actx, topPict, getFaceConfiguration(picNo));
					BitmapFactory.Options options = new BitmapFactory.Options();
				    // inScaled false decodes the picture at its stored pixel size instead of
				    // scaling it for screen density.
				    options.inScaled = false;
					CaltaTiaServices.savePictBmp(actx, BitmapFactory.decodeResource(actx.getResources(), imgNo, options), topPict ? PrefsUtils.PathEnum.PICT_TOP_PATH : PrefsUtils.PathEnum.PICT_BOTTOM_PATH);
					actx.finish();
				} else {
					// Locked case: a purchase starts only when no other billing operation is
					// running; otherwise the tap does nothing.
					if (!actx.mHelper.isAsyncInProgress()) {
				        try {
							// Request code 10002 returns through the activity's onActivityResult
							// to mHelper. The outcome then reaches mPurchaseFinishedListener.
							actx.mHelper.launchPurchaseFlow(actx, "com.caltatia.fsgallery", 10002, actx.mPurchaseFinishedListener, null);
						} catch (IllegalStateException ex) {
							// An IllegalStateException from launchPurchaseFlow is shown as a toast
							// instead of ending the app.
							Toast.makeText(actx, R.string.playerror, Toast.LENGTH_LONG).show();
						}
				    }
				}					
			}
		};
		
		imgView.setOnClickListener(clickL);
		scarf.setOnClickListener(clickL);
	}

	/**
	 * Any picNo outside 0 to 15 throws ArrayIndexOutOfBoundsException. Every configuration built
	 * here has dontCrop set.
	 */
	public static FaceConfiguration getFaceConfiguration(int picNo) {
		FaceConfiguration fc = new FaceConfiguration(eyes[picNo][0],
				eyes[picNo][1], eyes[picNo][3], eyes[picNo][2],
				skinColor[picNo]);
		fc.dontCrop = true;
		return fc;
	}
}
