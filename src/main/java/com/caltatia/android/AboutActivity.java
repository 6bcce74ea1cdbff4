/*
 * Builds the about screen, with all setup done once in onCreate: the back button, logo and two
 * text links each send a tracking event through Utils.trackEvent and then close the screen or open
 * a web address with ACTION_VIEW. Two checkboxes mirror stored preferences in inverted sense, and
 * text views show a purchase summary, the package version name and, in beta builds, a debug
 * string. The lifecycle overrides only call through to the superclass.
 */
package com.caltatia.android;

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

import com.caltatia.android.utils.LabelledImageButton;
import com.caltatia.android.utils.PrefsUtils;
import com.caltatia.android.utils.SaleProcessor;
import com.caltatia.android.utils.Utils;

public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// While this screen is in front, the hardware volume keys adjust the music stream rather
		// than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC); 

		LabelledImageButton backBtn = (LabelledImageButton)findViewById(R.id.about_backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.trackEvent("AboutActivity","BackBtn");
				finish();
			}
		});

		ImageButton logoBtn = (ImageButton)findViewById(R.id.about_logobtn);
		logoBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.trackEvent("AboutActivity","LogoClick");
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example"));
				startActivity(browserIntent);
			}
		});	

		TextView tv = (TextView)findViewById(R.id.about_youtubetext);
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.trackEvent("AboutActivity","YouTubeClick");
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=wO5SQlDc0s4"));
				startActivity(browserIntent);
			}
		});	

		tv = (TextView)findViewById(R.id.about_faceswitchtext);
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.trackEvent("AboutActivity","CaltaTiaWebsiteClick");
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example"));
				startActivity(browserIntent);
			}
		});	

		// the checkboxes are checked when the option is disabled
		CheckBox cb = (CheckBox)findViewById(R.id.about_checkboxSounds);
		// Inverted mapping: sound enabled shows an unchecked box, sound disabled shows a checked
		// one.
		cb.setChecked(!PrefsUtils.isSoundEnabled(AboutActivity.this));
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The event value follows the new preference rather than the box, so checking the
				// box sends 0 and stores disabled, and unchecking it sends 1 and stores enabled.
				Utils.trackEvent("AboutActivity","SoundEnabled",(isChecked ? 0L : 1L));
				PrefsUtils.setSoundEnabled(AboutActivity.this, !isChecked);
			}
		});

		cb = (CheckBox)findViewById(R.id.about_checkboxOldMarkers);
		// Same inverted mapping as the sound checkbox, so a checked box means the option is off.
		cb.setChecked(!PrefsUtils.isOldMarkersEnabled(AboutActivity.this));
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Sends 0 when the box is checked and 1 when it is unchecked, matching the value
				// then stored.
				Utils.trackEvent("AboutActivity","OldMarkersEnabled",(isChecked ? 0L : 1L));
				PrefsUtils.setOldMarkersEnabled(AboutActivity.this, !isChecked);
			}
		});
		
		// Example: if only getG() is true, the text becomes the iappurchased string, a space, the
		// iapgallery string, and " PROMO" when promoG() returns it.
		String s = getResources().getString(R.string.iappurchased);
		// The combined case is tested first, so when both calls return true both labels are
		// listed, separated by ", ", instead of only the first match.
		if (CaltaTiaServices.getG() && CaltaTiaServices.getV()) {
			s += " "+getResources().getString(R.string.iapgallery)+promoG()+", "+getResources().getString(R.string.iapvip)+promoV();
		} else if (CaltaTiaServices.getG()) {
			s += " "+getResources().getString(R.string.iapgallery)+promoG();
		} else if (CaltaTiaServices.getV()) {
			s += " "+getResources().getString(R.string.iapvip)+promoV();
		} else {
			s += " "+getResources().getString(R.string.iapnone);
		}
		((TextView)findViewById(R.id.about_payments)).setText(s);

		try {
			// The package name comes from this class's own component, so the lookup is for this
			// app's package.
			ComponentName comp = new ComponentName(this, AboutActivity.class); 
			PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			((TextView)findViewById(R.id.about_appver)).setText("Face Switch "+pinfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		// The debug view is filled only when Utils.isBeta reports a beta build; otherwise it keeps
		// its layout text.
		if (Utils.isBeta(AboutActivity.this)) {
			TextView debug = (TextView)findViewById(R.id.about_debug);
			debug.setText(SaleProcessor.rate);
		}
	}
	
	public String promoV() {
		// Returns " PROMO" with a leading space when PrefsUtils.loadV2 reports true, or an empty
		// string so the VIP label stands alone.
		return true == PrefsUtils.loadV2(AboutActivity.this) ? " PROMO" : "";
	}

	public String promoG() {
		// Same pattern as promoV, driven by PrefsUtils.loadG2 and used after the gallery label.
		return true == PrefsUtils.loadG2(AboutActivity.this) ? " PROMO" : "";
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
    @Override  
    protected void onDestroy() {  
        super.onDestroy();  
    }	
}
