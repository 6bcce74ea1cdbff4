/*
 * Hosts a seven-page ViewPager of Gallery1Fragment pages with matching dot indicators, and owns
 * the IabHelper the pages use for purchases. The whole pager is set up in onCreate, with picture
 * sizes taken from the display width rather than from the pager's own size. The selected page is
 * saved through PrefsUtils on each change and restored when the activity is created. Purchase
 * results return through onActivityResult into mHelper, which calls mPurchaseFinishedListener.
 */
package com.caltatia.android.core;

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

import com.caltatia.android.core.iab.IabHelper;
import com.caltatia.android.core.iab.IabResult;
import com.caltatia.android.core.iab.Purchase;
import com.caltatia.android.core.utils.Const;
import com.caltatia.android.core.utils.LabelledImageButton;
import com.caltatia.android.core.utils.PrefsUtils;
import com.caltatia.android.core.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;

public class GalleryVipActivity extends FragmentActivity implements ViewPager.OnPageChangeListener
{

	int picWidth;
	int picHeight;
	boolean picTop;
	/**
	 * Must equal the number of dot views, since onPageSelected indexes dots with the page number.
	 */
	public static final int NUM_PAGES = 7;
	ViewPager pager;
	ImageView[] dots;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_galleryvip);
		// Set the volume control to media
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Billing setup runs asynchronously and a failure is only logged; the helper stays in
		// mHelper for the fragments to use.
		mHelper = new IabHelper(this, Const.getKey(this));

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(true, "!!!");

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				if (!result.isSuccess())
				{
					// Oh noes, there was a problem.
					Log.d("!!!", "Problem setting up In-app Billing: " + result);
				}
			}
		});

		final PagerAdapter adapter = new PagerAdapter(this.getSupportFragmentManager());
		pager = (ViewPager) findViewById(R.id.galleryvip_pager);
		// Read before setCurrentItem so the pager opens on the last page shown.
		final int lastpos = PrefsUtils.getLastVIPno(this);
		dots = new ImageView[] {
				(ImageView) findViewById(R.id.galleryvip_dot1), (ImageView) findViewById(R.id.galleryvip_dot2), (ImageView) findViewById(R.id.galleryvip_dot3),
				(ImageView) findViewById(R.id.galleryvip_dot4), (ImageView) findViewById(R.id.galleryvip_dot5), (ImageView) findViewById(R.id.galleryvip_dot6),
				(ImageView) findViewById(R.id.galleryvip_dot7)
		};

		// on back btn press
		((LabelledImageButton) findViewById(R.id.galleryvip_backBtn)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Utils.trackEvent(GalleryVipActivity.this, "GalleryVipActivity", "BackBtn");
				GalleryVipActivity.this.finish();
			}
		});

		// Pictures are three quarters of the display width and in 3:4 portrait shape: a 720-pixel
		// display gives 540 by 720.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		picWidth = (int) ((display.getWidth() * 3) / 4);
		picHeight = picWidth * 4 / 3;
		// These fields must be set before setAdapter, since getItem passes them to each new
		// fragment.
		picTop = getIntent().getExtras().getBoolean("top", true);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);
		// Restores the saved page; onPageSelected then stores each later change.
		pager.setCurrentItem(lastpos);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Tracking
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Tracking
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Utils.disableAds(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Disposed once and cleared, so onActivityResult no longer forwards to it.
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

	@Override
	public void onPageScrollStateChanged(int arg0)
	{
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2)
	{
	}

	public void onPageSelected(int number)
	{
		// Saves the page, clears all seven dots, then marks the selected one; number stays below
		// NUM_PAGES, which equals the dot count.
		PrefsUtils.setLastVIPno(this, number);
		dots[0].setImageResource(R.drawable.dot_normal);
		dots[1].setImageResource(R.drawable.dot_normal);
		dots[2].setImageResource(R.drawable.dot_normal);
		dots[3].setImageResource(R.drawable.dot_normal);
		dots[4].setImageResource(R.drawable.dot_normal);
		dots[5].setImageResource(R.drawable.dot_normal);
		dots[6].setImageResource(R.drawable.dot_normal);
		dots[number].setImageResource(R.drawable.dot_selected);
	}

	/**
	 * ******************BILLING***************************** 
	 */
	public IabHelper mHelper;
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			if (result.isFailure())
			{
				// A failed result only logs and leaves the gallery open.
				Log.d("!!!", "Error purchasing: " + result);
				return;
			}
			// Either product unlocks its gallery: the flag is saved, then read back into
			// CaltaTiaServices so the stored value is the one used, and the activity closes.
			if (purchase.getSku().equals("com.caltatia.fsgallery"))
			{
				PrefsUtils.saveG(GalleryVipActivity.this, true);
				CaltaTiaServices.setG(PrefsUtils.loadG(GalleryVipActivity.this));
				GalleryVipActivity.this.finish();
			}
			else if (purchase.getSku().equals("com.caltatia.vipgallery"))
			{
				PrefsUtils.saveV(GalleryVipActivity.this, true);
				CaltaTiaServices.setV(PrefsUtils.loadV(GalleryVipActivity.this));
				GalleryVipActivity.this.finish();
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Pass on the activity result to the helper for handling
		boolean handled = false;
		// The helper consumes the results it recognises; others fall through to the default
		// handling.
		if (mHelper != null)
			handled = mHelper.handleActivityResult(requestCode, resultCode, data);

		if (!handled)
		{
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * ******************PAGER***************************** 
	 */

	class PagerAdapter extends FragmentPagerAdapter
	{
		/**
		 * Caches one fragment per position for the adapter's lifetime, so each is created once,
		 * with the sizes set in onCreate.
		 */
		private Gallery1Fragment[] mFragments = new Gallery1Fragment[NUM_PAGES];

		public PagerAdapter(FragmentManager fragmentManager)
		{
			super(fragmentManager);
		}

		@Override
		public int getCount()
		{
			return NUM_PAGES;
		}

		@Override
		public Fragment getItem(int position)
		{
			if (mFragments[position] == null)
				mFragments[position] = Gallery1Fragment.newInstance(position, GalleryVipActivity.this, picTop, picWidth, picHeight);
			return mFragments[position];
		}
	}
}
