/*
 * Shows a swipeable seven-page picture gallery with seven dot indicators, a banner ad and an
 * in-app billing helper. onCreate sizes each picture from the display width and reads the
 * top-image flag from the launching intent. It then builds the pager, which reopens at the page
 * stored in preferences. onPageSelected saves each newly selected page and moves the highlighted
 * dot. Billing results reach the helper through onActivityResult, and the purchase listener stores
 * the bought unlock flag and closes the activity.
 */
package com.caltatia.android;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.caltatia.android.iab.IabHelper;
import com.caltatia.android.iab.IabResult;
import com.caltatia.android.iab.Purchase;
import com.caltatia.android.utils.Const;
import com.caltatia.android.utils.LabelledImageButton;
import com.caltatia.android.utils.PrefsUtils;
import com.caltatia.android.utils.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class GalleryVipActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener {

	/**
	 * Used by the adapter as the page count and matched by the seven dots; onPageSelected indexes
	 * dots with the page number, so the two must stay equal.
	 */
	public static final int NUM_PAGES = 7;
	ImageView[] dots;
	ViewPager pager;
	int picHeight, picWidth;
	boolean picTop;
	AdView adView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_galleryvip);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		adView = (AdView) findViewById(R.id.ad);
		AdRequest request = new AdRequest.Builder()
		.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)       // All emulators
		.addTestDevice("B4CF7F953BE49290B3CB3071F528FC42")
		.build();
		adView.loadAd(request);
		
		// Setup runs asynchronously and a failure is only logged, so mHelper stays non-null even
		// when billing is unavailable.
		mHelper = new IabHelper(this, Const.getKey(this));
		mHelper.enableDebugLogging(true, "!!!");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d("!!!", "Problem setting up In-app Billing: " + result);
				} 
			}
		});
		
		PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
		pager = (ViewPager) findViewById(R.id.galleryvip_pager);
		// The saved page is read here but only applied after the adapter is attached, because the
		// pager has no pages to move to before that.
		int lastpos = PrefsUtils.getLastVIPno(this);
		dots = new ImageView[] {
				(ImageView)findViewById(R.id.galleryvip_dot1),
				(ImageView)findViewById(R.id.galleryvip_dot2),
				(ImageView)findViewById(R.id.galleryvip_dot3),
				(ImageView)findViewById(R.id.galleryvip_dot4),
				(ImageView)findViewById(R.id.galleryvip_dot5),
				(ImageView)findViewById(R.id.galleryvip_dot6),
				(ImageView)findViewById(R.id.galleryvip_dot7),
		};
		
		LabelledImageButton back = (LabelledImageButton) findViewById(R.id.galleryvip_backBtn);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.trackEvent("GalleryVipActivity", "BackBtn");
				finish();
			}
		});
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Integer arithmetic: a 1080-pixel-wide display gives 1080*3/4 = 810 wide and 810*4/3 =
		// 1080 high.
		picWidth = display.getWidth()*3/4;
		picHeight = picWidth*4/3;
		// Defaults to true when the extras lack the key; the same flag and size are handed to
		// every fragment.
		picTop = getIntent().getExtras().getBoolean(Const.TOP_IMAGE,true);
		
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);
		pager.setCurrentItem(lastpos);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
		Utils.disableAds(this);
	}
	
	@Override
	public void onPause() {
		if (adView != null)
			adView.pause();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// The helper is disposed and then nulled, so a late onActivityResult skips it and goes
		// straight to the superclass.
		adView.destroy();
		super.onDestroy();
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int number) {
		// Saved on every selection so the next launch reopens the same page through getLastVIPno.
		PrefsUtils.setLastVIPno(GalleryVipActivity.this, number);
		// All seven dots are reset before the selected one is lit; number stays within 0..6
		// because getCount returns NUM_PAGES.
		dots[0].setImageResource(R.drawable.dot_normal);
		dots[1].setImageResource(R.drawable.dot_normal);
		dots[2].setImageResource(R.drawable.dot_normal);
		dots[3].setImageResource(R.drawable.dot_normal);
		dots[4].setImageResource(R.drawable.dot_normal);
		dots[5].setImageResource(R.drawable.dot_normal);
		dots[6].setImageResource(R.drawable.dot_normal);
		dots[number].setImageResource(R.drawable.dot_selected);
	}

	class PagerAdapter extends FragmentPagerAdapter {

		private Gallery1Fragment[] mFragments = new Gallery1Fragment[NUM_PAGES];

		public PagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}

		@Override
		public Fragment getItem(int position) {
			// Each position's fragment is created once and cached, so repeated getItem calls for
			// one position return the same instance.
			if (mFragments[position] == null) {
				mFragments[position] = Gallery1Fragment.newInstance(position, GalleryVipActivity.this, picTop, picWidth, picHeight);
			}

			return mFragments[position];
		}
	}
	
	// *************************************************************************************
	// *************************************************************************************
	//   IN-APP BILLING
	// *************************************************************************************
	// *************************************************************************************
	public IabHelper mHelper;
	/**
	 * On success the matching unlock flag is saved and then loaded back into CaltaTiaServices,
	 * so the in-memory state follows the stored value. Any other SKU leaves the activity open.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result,
				Purchase purchase) {
			// A failure is only logged and the activity stays open; on success only the two SKUs
			// below change any state.
			if (result.isFailure()) {
				Log.d("!!!", "Error purchasing: " + result);
			} 
			else if (purchase.getSku().equals("com.caltatia.fsgallery")) {
				PrefsUtils.saveG(GalleryVipActivity.this, true);
				CaltaTiaServices.setG(PrefsUtils.loadG(GalleryVipActivity.this));
				finish();
			}
			else if (purchase.getSku().equals("com.caltatia.vipgallery")) {
				PrefsUtils.saveV(GalleryVipActivity.this, true);
				CaltaTiaServices.setV(PrefsUtils.loadV(GalleryVipActivity.this));
				finish();
			}
		}   
	};	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		// handleActivityResult reports whether the result belonged to billing; anything it does
		// not consume, or every result once mHelper is null, goes to the superclass.
		if (mHelper != null) handled = mHelper.handleActivityResult(requestCode, resultCode, data);
		if (!handled) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
