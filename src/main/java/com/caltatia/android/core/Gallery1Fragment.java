/*
 * Shows one of seven bundled pictures, chosen by the index argument, inside GalleryVipActivity.
 * When CaltaTiaServices.getV() is true, a tap saves the full picture as the top or bottom picture
 * along with its face configuration and closes the activity. Otherwise a scarf overlay and price
 * text are shown, and a tap starts the host's purchase flow. The fragment owns bmpUsed from load
 * until onDestroyView recycles it.
 */
package com.caltatia.android.core;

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

import com.caltatia.android.core.utils.FaceConfiguration;
import com.caltatia.android.core.utils.PrefsUtils;
import com.caltatia.android.core.utils.PrefsUtils.PathEnum;
import com.caltatia.android.core.utils.Utils;

public class Gallery1Fragment extends Fragment {
    ImageView imgView;
	int picWidth, picHeight;
	/**
	 * Set in newInstance but reassigned in onCreateView, because fields are lost when the system
	 * recreates a fragment and only the arguments Bundle survives.
	 */
	GalleryVipActivity actx;
	Bitmap bmpUsed;
    boolean topPict;
    ImageView scarf;
    
	/**
	 * Parallel arrays indexed by picture number with seven entries each, so the index must be 0 to
	 * 6 for every lookup here.
	 */
	static final int[] miniphotos = new int[] {R.drawable.minivippic1, R.drawable.minivippic2, R.drawable.minivippic3, R.drawable.minivippic4, R.drawable.minivippic5, R.drawable.minivippic6, R.drawable.minivippic7};
	static final int[] photos = new int[] {R.drawable.vippic1, R.drawable.vippic2, R.drawable.vippic3, R.drawable.vippic4, R.drawable.vippic5, R.drawable.vippic6, R.drawable.vippic7};
	/**
	 * Each row's three points become the first three FaceConfiguration constructor arguments in
	 * getFaceConfiguration.
	 */
	static final Point[][] eyes = {
		{new Point(270,334), new Point(412,330), new Point(343,387)},
		{new Point(282,321), new Point(453,319), new Point(372,354)},
		{new Point(328,285), new Point(478,279), new Point(408,315)},
		{new Point(285,487), new Point(454,489), new Point(370,513)},
		{new Point(279,376), new Point(435,370), new Point(355,456)},		
		{new Point(294,384), new Point(436,385), new Point(378,441)},
		{new Point(262,337), new Point(409,334), new Point(330,367)}
		
	};
	/**
	 * One value per picture, passed as the fourth FaceConfiguration argument.
	 */
	static final int[] skinColor = new int[] {-4555676, -3706044, -2914713, -3372175, -2775666, -2383225, -2116968};
	
	public static Gallery1Fragment newInstance(int index, GalleryVipActivity actx, boolean topPict, int picWidth, int picHeight) {
		Gallery1Fragment f = new Gallery1Fragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putInt("picWidth", picWidth);
        args.putInt("picHeight", picHeight);
        args.putBoolean("top", topPict);
        f.setArguments(args);
        f.actx = actx;
        return f;
    }
	
    public int getShownIndex() {
        return getArguments().getInt("index", 0);
    }
    
    @Override
    public void onDestroyView() {
        imgView.setImageBitmap(null);
        // Frees the thumbnail that load created; the view is cleared first so it no longer draws a
        // recycled bitmap.
        bmpUsed.recycle();
        bmpUsed = null;
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	actx = (GalleryVipActivity) getActivity();
    	// Defaults of 300x400 apply when an argument is missing; a width above 300 selects the
    	// large scarf in load.
    	picWidth = getArguments().getInt("picWidth", 300);
    	picHeight = getArguments().getInt("picHeight", 400);
    	topPict = getArguments().getBoolean("top", true);

    	View v = inflater.inflate(R.layout.fragment_gallery1, container, false);
    	imgView = (ImageView)v.findViewById(R.id.fragment_gallery1Image1);
    	scarf = (ImageView)v.findViewById(R.id.fragment_gallery1Scarf);
    	load(miniphotos[getShownIndex()], photos[getShownIndex()], imgView, getShownIndex(), picWidth > 300);
    	
		if (CaltaTiaServices.getV())
    	{
			v.findViewById(R.id.fragment_gallery1ScarfText).setVisibility(View.INVISIBLE);
    	}
		else
		{
			TextView tvScarf = (TextView)v.findViewById(R.id.fragment_gallery1ScarfText);
			// The price is appended as " - " plus the price text only when a price string has been
			// set.
			if (CaltaTiaServices.vipPrice.length() > 0)
			{
				tvScarf.setText(tvScarf.getText() + " - "+CaltaTiaServices.vipPrice);
			}
			
			  Animation rotate = AnimationUtils.loadAnimation(actx, R.anim.animrotate);
			  Animation fadein = AnimationUtils.loadAnimation(actx, R.anim.fadein);
			  AnimationSet animset = new AnimationSet(actx, null);
			  animset.addAnimation(rotate);
			  animset.addAnimation(fadein);
			  // fillAfter keeps the text at the end state of the combined rotate and fade-in
			  // animation.
			  animset.setFillAfter(true);
			  tvScarf.setAnimation(animset);
			  tvScarf.setVisibility(View.VISIBLE);
		}
    	
        return v;
    } 
    
    private void load(int imgSmallNo, final int imgNo, ImageView imgView, final int picNo, boolean bigScarf)
    {
		// The thumbnail is stretched to exactly picWidth by picHeight, ignoring aspect. The source
		// is recycled only when a new bitmap was returned.
		Bitmap bmp = BitmapFactory.decodeResource(actx.getResources(), imgSmallNo);
    	bmpUsed = Bitmap.createScaledBitmap(bmp, picWidth, picHeight, false);
    	if (bmp != bmpUsed)
    		bmp.recycle();
		imgView.setImageBitmap(bmpUsed);
		
		if (CaltaTiaServices.getV())
    	{
			scarf.setVisibility(View.GONE);
    	}
		else
		{
			Bitmap bmpsc = BitmapFactory.decodeResource(actx.getResources(), bigScarf?R.drawable.scarfbig:R.drawable.scarf);
			
			// The scarf bitmap is scaled to the same size as the picture so it lines up as an
			// overlay.
			Bitmap bmpsc2 = Bitmap.createScaledBitmap(bmpsc, picWidth, picHeight, false);
	    	if (bmpsc != bmpsc2)
	    		bmpsc.recycle();
	    	scarf.setImageBitmap(bmpsc2);
		}
    	
		
		// One listener serves both the picture and the scarf, so a tap on the overlay acts the
		// same as a tap on the picture.
		View.OnClickListener onclickL = new View.OnClickListener() {

			public void onClick(View v) {
				if (CaltaTiaServices.getV())
		    	{
					Utils.playSound(actx,R.raw.tick);
					Utils.trackEvent(actx, "GalleryVipActivity", "ImgSelected", imgNo);
					// The configuration is stored before the picture. The full picture is decoded
					// with inScaled false so density scaling does not resize it, then saved as a
					// JPEG to the top or bottom path.
					PrefsUtils.setFaceConfiguration(actx, topPict, getFaceConfiguration(picNo));
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inScaled = false;
					CaltaTiaServices.savePictBmp(actx, BitmapFactory.decodeResource(actx.getResources(), imgNo, options), topPict?PathEnum.PICT_TOP_PATH:PathEnum.PICT_BOTTOM_PATH);
					actx.finish();
		    	}
				else
				{
					// A purchase is started only when the helper reports no async operation in
					// progress; an IllegalStateException from launching is shown as a toast.
					if (!actx.mHelper.isAsyncInProgress())
					try
					{
			            actx.mHelper.launchPurchaseFlow(actx, "com.caltatia.vipgallery", 10001, 
			           actx.mPurchaseFinishedListener, null);
					}
					catch (IllegalStateException e)
					{
						Toast.makeText(actx, R.string.playerror, Toast.LENGTH_LONG).show();
					}
				}
			}
    	};
    	imgView.setOnClickListener(onclickL);
    	scarf.setOnClickListener(onclickL);
    }
    
    public static FaceConfiguration getFaceConfiguration(int picNo)
    {
    	FaceConfiguration fc = new FaceConfiguration(eyes[picNo][0], eyes[picNo][1], eyes[picNo][2], skinColor[picNo]);
    	// dontCrop is set on every configuration returned here.
    	fc.dontCrop = true;
    	return fc;
    }
}
