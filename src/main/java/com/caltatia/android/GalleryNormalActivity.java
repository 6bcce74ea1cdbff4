/*
 * Hosts the four-page gallery in a ViewPager, with one dot per page, a banner ad and a billing
 * helper that the fragments use to sell locked pages. onCreate sets up the views, the ad and
 * billing. Each onResume builds a fresh adapter; once the pager has been laid out, it computes the
 * thumbnail size from the pager's dimensions and restores the last page viewed. Purchases started
 * by a fragment come back through onActivityResult to mHelper and then to
 * mPurchaseFinishedListener, which records the bought item and closes the activity.
 */
package com.caltatia.android;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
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

public class GalleryNormalActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener {

	ViewPager pager;
	ImageView[] dots;
	/**
	 * Must match the four dots and the four pages of four pictures in Gallery4Fragment, 16
	 * pictures in all.
	 */
	public static final int NUM_PAGES = 4;
	
	AdView adView;

	/**
	 * Read from the launching intent and passed to each fragment to choose the top or bottom slot.
	 */
	boolean picTop;

	int picWidth, picHeight;

	/**
	 * Public so that fragments can start purchases; it is null after onDestroy.
	 */
	public IabHelper mHelper;
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallerynormal);

		// Find the AdView as defined in your layout
	    adView = (AdView) findViewById(R.id.ad);
	    // Request a generic ad
	    AdRequest adRequest = new AdRequest.Builder()
	    		.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	    		.addTestDevice("YOUR_TEST_DEVICE_ID")
	    		.build();
	    adView.loadAd(adRequest);

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Setup runs asynchronously, and a failure is only logged.
		mHelper = new IabHelper(this, Const.getKey(this));
		mHelper.enableDebugLogging(true, "!!!");

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d("!!!", "Problem setting up In-app Billing: " + result);
				}
			}
		});

		pager = (ViewPager) findViewById(R.id.gallerynormal_pager);
		dots = new ImageView[]{(ImageView) findViewById(R.id.gallerynormal_dot1),
				(ImageView) findViewById(R.id.gallerynormal_dot2),
				(ImageView) findViewById(R.id.gallerynormal_dot3),
				(ImageView) findViewById(R.id.gallerynormal_dot4)};
		
		LabelledImageButton backBtn = (LabelledImageButton) findViewById(R.id.gallerynormal_backBtn);
		backBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Utils.trackEvent("GalleryNormalActivity", "BackBtn");
				finish();
			}
			
		});
	}

	/**
	 * Sizing waits for pager.post because the pager has no width or height before its first layout
	 * pass. The adapter is set only afterwards, so fragments receive the final sizes.
	 */
	private void initPager() {
		final PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
		final int lastNo = PrefsUtils.getLastNormalNo(this);
		
		pager.post(new Runnable() {
			@Override
			public void run() {
				// Each thumbnail gets 1/2.5 of the pager size: a 1000 by 1500 pager gives 400 by
				// 600 before getFit43Width adjusts it.
				picWidth = (int)(pager.getWidth() / 2.5f);
				picHeight = (int)(pager.getHeight() / 2.5f);
				
				int[] sizes = Utils.getFit43Width(picWidth, picHeight);
				picWidth = sizes[0];
				picHeight = sizes[1];

				// The intent must carry extras; the default true applies only when the key is
				// absent.
				picTop = getIntent()
						.getExtras().getBoolean(Const.TOP_IMAGE, true);
				pager.setAdapter(adapter);
				pager.setOnPageChangeListener(GalleryNormalActivity.this);
				pager.setCurrentItem(lastNo);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Resume Ad
	    if (adView != null) {
	    	adView.resume();
	    }
		
		// Runs on every resume, so a new adapter replaces the old one each time.
		initPager();
		
		Utils.disableAds(this);
	}

	@Override
	public void onPause() {
		// Pause Ad
	    if (adView != null) {
	    	adView.pause();
	    }
	    
		// Removes the page views from the pager without requesting a new layout pass.
		pager.removeAllViewsInLayout();
		super.onPause();
	}

	protected void onDestroy() {
		
		 // Destroy Ad
	    adView.destroy();

		super.onDestroy();
		// With mHelper cleared, later onActivityResult calls go straight to the superclass.
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

	class PagerAdapter extends FragmentPagerAdapter {

		/**
		 * Caches one fragment per position, so getItem returns the same instance for a page.
		 */
		private Gallery4Fragment[] mFragments = new Gallery4Fragment[NUM_PAGES];

		public PagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}

		@Override
		public android.support.v4.app.Fragment getItem(int position) {
			if (mFragments[position] == null) {
				mFragments[position] = Gallery4Fragment.newInstance(position, GalleryNormalActivity.this, picTop, picWidth, picHeight);
			} 
			return mFragments[position];
		}
	};

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int number) {
		// Remembers the page for the next initPager, resets all four dots, then marks the selected
		// one. number must be 0 to 3.
		PrefsUtils.setLastNormalNo(this, number);
		dots[0].setImageResource(R.drawable.dot_normal);
		dots[1].setImageResource(R.drawable.dot_normal);
		dots[2].setImageResource(R.drawable.dot_normal);
		dots[3].setImageResource(R.drawable.dot_normal);
		dots[number].setImageResource(R.drawable.dot_selected);
	}
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	        // On failure the error is only logged and the activity stays open.
	        if (result.isFailure()) {
	            Log.d("!!!", "Error purchasing: " + result);
	        } else if (purchase.getSku().equals("com.caltatia.fsgallery")) {
	            // The saved flag is read back into CaltaTiaServices before the activity closes.
	            PrefsUtils.saveG(GalleryNormalActivity.this, true);
	            CaltaTiaServices.setG(PrefsUtils.loadG(GalleryNormalActivity.this));
	            finish();
	        } else if (purchase.getSku().equals("com.caltatia.vipgallery")) {
	            PrefsUtils.saveV(GalleryNormalActivity.this, true);
	            CaltaTiaServices.setV(PrefsUtils.loadV(GalleryNormalActivity.this));
	            finish();
	        }
	    }
	};
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that mHelper recognises are consumed by it. All others go to the superclass, as
        // do all results once mHelper is null.
        boolean callSuperFunction = true;
        if (mHelper != null)
            callSuperFunction = !mHelper.handleActivityResult(requestCode, resultCode, data);
        if (callSuperFunction)
            super.onActivityResult(requestCode, resultCode, data);
    }
}
