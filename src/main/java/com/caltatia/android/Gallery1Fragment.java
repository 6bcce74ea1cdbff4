/*
 * Shows one page of a picture gallery: the index argument picks one of seven built-in pictures,
 * decoded from a small preview and scaled to the requested size. When CaltaTiaServices.getV() is
 * false, an overlay image and an animated label cover the picture, and a tap starts the purchase
 * flow through the hosting GalleryVipActivity. When it is true, the overlay is hidden, and a tap
 * stores the picture's face configuration and full-size bitmap for the top or bottom slot, then
 * closes the activity. The four static arrays are read with the same picture number, so they must
 * stay aligned and equal in length.
 */
package com.caltatia.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caltatia.android.utils.FaceConfiguration;
import com.caltatia.android.utils.PrefsUtils;
import com.caltatia.android.utils.Utils;

public class Gallery1Fragment extends Fragment {

	/**
	 * Small previews, decoded and scaled for display only.
	 */
	static final int[] miniphotos = {
		R.drawable.minivippic1, R.drawable.minivippic2, R.drawable.minivippic3, R.drawable.minivippic4,
		R.drawable.minivippic5, R.drawable.minivippic6, R.drawable.minivippic7};

	/**
	 * Full pictures, decoded only when a picture is tapped and getV() is true.
	 */
	static final int[] photos = {
		R.drawable.vippic1, R.drawable.vippic2, R.drawable.vippic3, R.drawable.vippic4,
		R.drawable.vippic5, R.drawable.vippic6, R.drawable.vippic7};

	/**
	 * Four points per picture; getFaceConfiguration passes entries 0, 1, 3 and 2 to
	 * FaceConfiguration, in that order.
	 */
	static final Point[][] eyes = {
		new Point[]{new Point(270, 334), new Point(412, 330), new Point(343, 387), new Point(342, 479)},
		new Point[]{new Point(282, 321), new Point(453, 319), new Point(372, 354), new Point(367, 517)},
		new Point[]{new Point(328, 285), new Point(478, 279), new Point(408, 315), new Point(402, 446)},
		new Point[]{new Point(285, 487), new Point(454, 489), new Point(370, 513), new Point(365, 677)},
		new Point[]{new Point(279, 376), new Point(435, 370), new Point(355, 456), new Point(357, 544)},
		new Point[]{new Point(294, 384), new Point(436, 385), new Point(378, 441), new Point(376, 551)},
		new Point[]{new Point(262, 337), new Point(409, 334), new Point(330, 367), new Point(334, 492)},
	};

	/**
	 * One packed color int per picture, passed as the last FaceConfiguration argument.
	 */
	static final int[] skinColor = {
		-4555676, -3706044, -2914713, -3372175, -2775666, -2383225, -2116968
	};

	GalleryVipActivity actx;
	ImageView imgView;
	ImageView scarf;
	int picWidth;
	int picHeight;
	/**
	 * Selects the slot a tap writes to: PICT_TOP_PATH and the top face configuration when true,
	 * otherwise the bottom ones.
	 */
	boolean topPict;
	
	public static Gallery1Fragment newInstance(int index, GalleryVipActivity actx, boolean topPict, int picWidth, int picHeight) {
		Gallery1Fragment f = new Gallery1Fragment();

		Bundle args = new Bundle();
		args.putInt("index", index);
		args.putInt("picWidth", picWidth);
		args.putInt("picHeight", picHeight);
		args.putBoolean("top", topPict);
		f.setArguments(args);
		// A fragment recreated by the system takes its activity again in onCreateView.
		f.actx = actx;
		return f;
	}

	public int getShownIndex() {
		return getArguments().getInt("index", 0);
	}

	/**
	 * The scaled bitmap currently shown in imgView; it is created in load and recycled in
	 * onDestroyView.
	 */
	Bitmap bmpUsed;

	@Override
	public void onDestroyView() {
		// The view is detached from the bitmap before recycling, so it never tries to draw a
		// recycled bitmap.
		imgView.setImageBitmap(null);
		bmpUsed.recycle();
		bmpUsed = null;
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		actx = (GalleryVipActivity) getActivity();
		// The defaults of 300 by 400 apply only when an argument is missing.
		picWidth = getArguments().getInt("picWidth", 300);
		picHeight = getArguments().getInt("picHeight", 400);
		topPict = getArguments().getBoolean("top", true);
		
		View v = inflater.inflate(R.layout.fragment_gallery1, container, false);
		imgView = (ImageView)v.findViewById(R.id.fragment_gallery1Image1);
		scarf = (ImageView)v.findViewById(R.id.fragment_gallery1Scarf);

		// A larger overlay is chosen for wider pages: a picWidth of 480 gives scarfbig, while 300
		// gives scarf.
		load(miniphotos[getShownIndex()],photos[getShownIndex()], imgView, getShownIndex(), picWidth > 300);
		if (CaltaTiaServices.getV()) {
			final View tv = v.findViewById(R.id.fragment_gallery1ScarfText);
			tv.setVisibility(View.INVISIBLE);
		} else {
			final TextView tv = (TextView)v.findViewById(R.id.fragment_gallery1ScarfText);
			// The price is appended only when known; for example, label text "VIP" and price
			// "1.99" give "VIP - 1.99".
			if (CaltaTiaServices.vipPrice.length() > 0) {
				tv.setText(tv.getText()+" - "+CaltaTiaServices.vipPrice);
			}

			Animation rotate = AnimationUtils.loadAnimation(
					actx, R.anim.animrotate);
			Animation fadein = AnimationUtils.loadAnimation(
					actx, R.anim.fadein);
			AnimationSet animset = new AnimationSet(actx, null);
			animset.addAnimation(rotate);
			animset.addAnimation(fadein);
			// Keeps the label in the final rotated and faded-in state after the animations end,
			// instead of snapping back.
			animset.setFillAfter(true);
			tv.setAnimation(animset);
			tv.setVisibility(View.VISIBLE);
		}
		
		return v;
	}

	private void load(int imgSmallNo, final int imgNo, ImageView imgView, final int picNo, boolean bigScarf) {
		Bitmap bmp = BitmapFactory.decodeResource(actx.getResources(), imgSmallNo);
		// createScaledBitmap can return its input when the size already matches, so the source is
		// recycled only when a new bitmap was made; otherwise the shown bitmap would be recycled.
		bmpUsed = Bitmap.createScaledBitmap(bmp, picWidth, picHeight, false);
		if (bmp != bmpUsed) {
			bmp.recycle();
		}
		
		imgView.setImageBitmap(bmpUsed);
		if (CaltaTiaServices.getV()) {
			scarf.setVisibility(View.GONE);
		} else {
			Bitmap bmpsc = BitmapFactory.decodeResource(actx.getResources(), bigScarf ? R.drawable.scarfbig : R.drawable.scarf);
			// The overlay is scaled to the same picWidth by picHeight as the picture, so the two
			// line up.
			Bitmap bmpsc2 = Bitmap.createScaledBitmap(bmpsc, picWidth, picHeight, false);
			if (bmpsc != bmpsc2) {
				bmpsc.recycle();
			}
			scarf.setImageBitmap(bmpsc2);
		}
		// One listener serves both the picture and the overlay, and it checks getV() at tap time
		// rather than at load time.
		View.OnClickListener onclickL = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (CaltaTiaServices.getV()) {
					Utils.playSound(actx, R.raw.tick);
					Utils.trackEvent("GalleryVipActivity","ImgSelected",imgNo);

					PrefsUtils.setFaceConfiguration(actx,
							topPict, 
							getFaceConfiguration(picNo));

					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes at the resource's own pixel size, without density scaling, before
					// saving.
					options.inScaled = false;
					Bitmap bmp = BitmapFactory.decodeResource(actx.getResources(), imgNo, options);
					CaltaTiaServices.savePictBmp(actx, bmp, topPict ? PrefsUtils.PathEnum.PICT_TOP_PATH : PrefsUtils.PathEnum.PICT_BOTTOM_PATH);
					actx.finish();
				} else {
					// A tap while the helper has an async operation running does nothing, so
					// repeated taps cannot start a second purchase flow.
					if (!actx.mHelper.isAsyncInProgress()) {
						try {
							actx.mHelper.launchPurchaseFlow(actx, "com.caltatia.vipgallery", 10001,
									actx.mPurchaseFinishedListener, null);
						} catch (IllegalStateException e) {
							// If launching the flow throws IllegalStateException, the user sees a
							// toast and stays on the page.
							Toast.makeText(actx, R.string.playerror, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		};
		imgView.setOnClickListener(onclickL);
		scarf.setOnClickListener(onclickL);
	}
	
	public static FaceConfiguration getFaceConfiguration(int picNo) {
		// The third and fourth points are passed in swapped order, and every configuration
		// returned has dontCrop set to true.
		FaceConfiguration fc = new FaceConfiguration(eyes[picNo][0], eyes[picNo][1], eyes[picNo][3], eyes[picNo][2], skinColor[picNo]);
		fc.dontCrop = true;
		return fc;
	}
}
