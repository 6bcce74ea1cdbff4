/*
 * Builds the About screen. Each button or link logs an event through Utils.trackEvent, and the
 * link buttons then open a browser. A checkbox toggles the sound preference, and a text line sums
 * up the purchase state from the CaltaTiaServices flags, with promo suffixes read from PrefsUtils.
 * The version name comes from the package manager, beta builds show SaleProcessor.rate, and
 * onStart and onStop mark the analytics session for EasyTracker.
 */
package com.caltatia.android.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.caltatia.android.core.utils.LabelledImageButton;
import com.caltatia.android.core.utils.PrefsUtils;
import com.caltatia.android.core.utils.SaleProcessor;
import com.caltatia.android.core.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;

/** Shows app version, links, the sound option and purchase status */
public class AboutActivity extends Activity {
	


	@Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Makes the hardware volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        ((LabelledImageButton)findViewById(R.id.about_backBtn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.trackEvent(AboutActivity.this, "AboutActivity", "BackBtn");
	            finish();
			}
		});
        
        ((ImageButton)findViewById(R.id.about_logobtn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.trackEvent(AboutActivity.this, "AboutActivity", "LogoClick");
		        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio-home.example"));
		        startActivity(browserIntent);
			}
		});
        
        ((TextView)findViewById(R.id.about_youtubetext)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.trackEvent(AboutActivity.this, "AboutActivity", "YouTubeClick");
		        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=wO5SQlDc0s4"));
		        startActivity(browserIntent);
			}
		});
        
        ((TextView)findViewById(R.id.about_faceswitchtext)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.trackEvent(AboutActivity.this, "AboutActivity", "CaltaTiaWebsiteClick");
		        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-home.example"));
		        startActivity(browserIntent);
			}
		});
        
        CheckBox cbSounds = (CheckBox) findViewById(R.id.about_checkboxSounds);
        // The checkbox is inverted: checked means sound is off, so the stored value is always the
        // opposite of isChecked.
        cbSounds.setChecked(!PrefsUtils.isSoundEnabled(this));
        cbSounds.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The event value is 0 when sound is turned off and 1 when it is turned on.
				Utils.trackEvent(AboutActivity.this, "AboutActivity", "SoundEnabled", isChecked?0:1);
				PrefsUtils.setSoundEnabled(AboutActivity.this, !isChecked);
			}
		});
        
        // Builds a line such as "<purchased> <gallery> PROMO, <vip>", taking the labels from
        // string resources and adding " PROMO" wherever promoG or promoV returns it; with neither
        // flag set, the "none" label is used.
        String payments = this.getResources().getString(R.string.iappurchased);
        if (CaltaTiaServices.getG() && CaltaTiaServices.getV())
        {
            payments = payments + " " + this.getResources().getString(R.string.iapgallery) + promoG() + ", " + this.getResources().getString(R.string.iapvip) + promoV();
        }
        else
        if (CaltaTiaServices.getG())
        {
            payments = payments + " " + this.getResources().getString(R.string.iapgallery) + promoG();
        }
        else
        if (CaltaTiaServices.getV())
    	{
            payments = payments + " " + this.getResources().getString(R.string.iapvip) + promoV();
    	}
        else
    	{
            payments = payments + " " + this.getResources().getString(R.string.iapnone);
    	}
        ((TextView)findViewById(R.id.about_payments)).setText(payments);
        
        try {
			ComponentName comp = new ComponentName(this, AboutActivity.class);
			// If the package lookup fails, the exception is swallowed and the layout's default
			// version text stays.
			PackageInfo pinfo = this.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            ((TextView)findViewById(R.id.about_appver)).setText("Face Switch " + pinfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        
        if (Utils.isBeta(this))
        {
        	TextView debug = ((TextView)findViewById(R.id.about_debug));
        	// Only beta builds fill the debug view, and they show the rate string from
        	// SaleProcessor.
        	debug.setText(SaleProcessor.rate);
        }
	}
    
    /**
     * Returns " PROMO" when PrefsUtils.loadV2 reports true and an empty string otherwise, so it
     * can be appended directly.
     */
    public String promoV()
    {
    	if (PrefsUtils.loadV2(this))
    	{
    		return " PROMO";
    	}
    	else
    	{
    		return "";
        }
    }

	/**
	 * The same as promoV, but for the G flag using PrefsUtils.loadG2.
	 */
	public String promoG()
    {
    	if (PrefsUtils.loadG2(this))
    	{
    			return " PROMO";
    	}
    	else
    	{
    		return "";
        }
    }


	@Override public void onStart() {
		super.onStart();
	    // activityStart here and activityStop in onStop mark the time this screen is visible for
	    // EasyTracker.
	    EasyTracker.getInstance().activityStart(this);
	}

	@Override public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}
	
	@Override public void onResume() {
	    super.onResume();
	}
	
	@Override public void onPause() {
	    super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
