/*
 * Hosts a four-page ViewPager of Gallery4Fragment pages with a row of dot indicators, and owns the
 * IabHelper that those fragments use to start purchases. Picture sizes depend on the pager's
 * measured size, so the adapter is built and attached in onResume from a posted runnable, and the
 * pager's views are removed again in onPause. The selected page is saved through PrefsUtils and
 * restored the next time the pager is set up. Purchase results come back through onActivityResult
 * into mHelper, which calls mPurchaseFinishedListener.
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
import android.view.View;
import android.widget.ImageView;

import com.caltatia.android.core.iab.IabHelper;
import com.caltatia.android.core.iab.IabResult;
import com.caltatia.android.core.iab.Purchase;
import com.caltatia.android.core.utils.Const;
import com.caltatia.android.core.utils.LabelledImageButton;
import com.caltatia.android.core.utils.PrefsUtils;
import com.caltatia.android.core.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;

public class GalleryNormalActivity extends FragmentActivity implements ViewPager.OnPageChangeListener
{

	int picWidth;
	int picHeight;
	boolean picTop;
	/**
	 * Must match the four dots and the 16 pictures in Gallery4Fragment, four per page.
	 */
	public static final int NUM_PAGES = 4;
	ViewPager pager;
	ImageView[] dots;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallerynormal);

		// Set the volume control to media
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Created before the pager so fragments can reach mHelper when a locked picture is tapped;
		// setup finishes asynchronously and a failure is only logged.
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

		pager = (ViewPager) findViewById(R.id.gallerynormal_pager);
		dots = new ImageView[] {
				(ImageView) findViewById(R.id.gallerynormal_dot1), (ImageView) findViewById(R.id.gallerynormal_dot2), (ImageView) findViewById(R.id.gallerynormal_dot3),
				(ImageView) findViewById(R.id.gallerynormal_dot4)
		};

		// on back btn press
		((LabelledImageButton) findViewById(R.id.gallerynormal_backBtn)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Utils.trackEvent(GalleryNormalActivity.this, "GalleryNormalActivity", "BackBtn");
				GalleryNormalActivity.this.finish();
			}
		});
	}

	private void initPager()
	{
		// A new adapter, with an empty fragment cache, is made each time the activity resumes.
		final PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
		final int lastpos = PrefsUtils.getLastNormalNo(this);
		// Runs later on the pager's queue so that the pager's width and height are read after
		// layout rather than during onResume.
		pager.post(new Runnable()
		{
			public void run()
			{
				// Each picture gets the pager's size divided by 2.5: a 1000 by 1500 pager gives
				// 400 by 600 before Utils.getFit43Width adjusts the pair.
				picWidth = (int)(pager.getWidth()/2.5f);
				picHeight = (int)(pager.getHeight()/2.5f);
				
				int[] sizes = Utils.getFit43Width(picWidth, picHeight);
				picWidth = sizes[0];
				picHeight = sizes[1];
				// picTop and the sizes must be set before setAdapter, because getItem reads these
				// fields when it builds each fragment.
				picTop = getIntent().getExtras().getBoolean("top", true);
				pager.setAdapter(adapter);
				pager.setOnPageChangeListener(GalleryNormalActivity.this);
				// Restores the page saved in onPageSelected.
				pager.setCurrentItem(lastpos);
			}
		});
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
		initPager();
		Utils.disableAds(this);
	}

	@Override
	public void onPause()
	{
		// Pairs with initPager in onResume, which attaches a fresh adapter each time.
		pager.removeAllViewsInLayout();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The helper is disposed once and the field cleared, so onActivityResult skips it
		// afterwards.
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
		// Stores the page for the next initPager, then marks only the matching dot; number stays
		// below NUM_PAGES, which equals the dot count.
		PrefsUtils.setLastNormalNo(this, number);
		dots[0].setImageResource(R.drawable.dot_normal);
		dots[1].setImageResource(R.drawable.dot_normal);
		dots[2].setImageResource(R.drawable.dot_normal);
		dots[3].setImageResource(R.drawable.dot_normal);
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
			// A failed result only logs and keeps the gallery open.
			if (result.isFailure())
			{
				Log.d("!!!", "Error purchasing: " + result);
				return;
			}
			// Either product unlocks its gallery: the flag is saved, then read back into
			// CaltaTiaServices so the stored value is the one used, and the activity closes.
			if (purchase.getSku().equals("com.caltatia.fsgallery"))
			{
				PrefsUtils.saveG(GalleryNormalActivity.this, true);
				CaltaTiaServices.setG(PrefsUtils.loadG(GalleryNormalActivity.this));
				GalleryNormalActivity.this.finish();
			}
			else if (purchase.getSku().equals("com.caltatia.vipgallery"))
			{
				PrefsUtils.saveV(GalleryNormalActivity.this, true);
				CaltaTiaServices.setV(PrefsUtils.loadV(GalleryNormalActivity.this));
				GalleryNormalActivity.this.finish();
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Pass on the activity result to the helper for handling
		boolean handled = false;
		// The helper consumes the purchase results it recognises; anything it does not handle goes
		// to the default handling.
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
		private Gallery4Fragment[] mFragments = new Gallery4Fragment[NUM_PAGES];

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
			// Each position's fragment is built once per adapter, with the sizes current at that
			// moment, and then reused.
			if (mFragments[position] == null)
				mFragments[position] = Gallery4Fragment.newInstance(position, GalleryNormalActivity.this, picTop, picWidth, picHeight);
			return mFragments[position];
		}
	}
}
