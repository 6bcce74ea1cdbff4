/*
 * Hosts the face-mix editor, whose MixSurface is built from the shared face matcher and alpha
 * bitmap on each resume and torn down on each pause. Teardown keeps the swap state and alpha mask.
 * The controls act only while a surface exists: brush/eraser toggle, brush-size slider, swap,
 * reset and a fading slider panel. After the first layout of each resume, doSizes fits the surface
 * to a 3:4 frame. Done saves the mix, copies it to the final picture path and opens the mix
 * gallery.
 */
package com.caltatia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;
import android.widget.Toast;

import com.aviary.android.feather.common.utils.IOUtils;
import com.caltatia.android.mix.FaceMatcher;
import com.caltatia.android.mix.FinalMixer;
import com.caltatia.android.mix.MixSurface;
import com.caltatia.android.utils.LabelledImageButton;
import com.caltatia.android.utils.PrefsUtils;
import com.caltatia.android.utils.SDCardStateListener;
import com.caltatia.android.utils.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;

public class MixActivity extends Activity {

	/**
	 * onActivityResult checks for this request code; onResult is then set, so the next onResume
	 * builds no surface while the mix gallery opens.
	 */
	private static final int ACTION_REQUEST_FEATHER = 0;
	RelativeLayout abslay;
	MixSurface surface;
	LinearLayout slider;
	SDCardStateListener sdlistener;
	/**
	 * Static, and set again in onCreate, onStart and onResume; onDestroy clears it only if it
	 * still refers to this instance, so a newer instance's value survives.
	 */
	public static Context context;
	/**
	 * onResult marks a return from the request, and onPause clears it. mMeasured limits doSizes to
	 * one run per resume.
	 */
	boolean onResult = false, mMeasured = false;

	AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		sdlistener = new SDCardStateListener(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		PrefsUtils.getMixGalleryPhotoAmount(context);
		setContentView(R.layout.activity_mix);
		
		adView = (AdView) findViewById(R.id.ad);
		AdRequest request = new AdRequest.Builder()
		.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)       // All emulators
		.addTestDevice("B4CF7F953BE49290B3CB3071F528FC42")
		.build();
		adView.loadAd(request);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		@SuppressWarnings("unused")
		int screenWidth = display.getWidth();
		@SuppressWarnings("unused")
		int screenHeight = display.getHeight();

		slider = (LinearLayout) findViewById(R.id.mix_slider);
		final ToggleButton brushSwitch = (ToggleButton) findViewById(R.id.mix_switchToggle);
		brushSwitch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// A checked toggle means brush and an unchecked one means eraser, the same mapping
				// onResume applies to a fresh surface.
				if (surface != null)
					surface.setEraserMode(!brushSwitch.isChecked());
			}
		});

		LabelledImageButton done = (LabelledImageButton) findViewById(R.id.mix_doneBtn);
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.trackEvent("MixActivity", "DoneBtn");
				if (surface == null) return;
				// The swap flag and reverse transform are read first because destroySurface nulls
				// the surface; destroySurface(true) saves its images before the mix is written.
				boolean isSwapped = surface.isSwapped();
				Matrix revTop = surface.getReverseTopTransformation();
				destroySurface(true);
				String path = FinalMixer.saveCurrentMix(MixActivity.this, isSwapped, revTop);
				File fIn = new File(path);
				Uri in = Uri.fromFile(fIn);
				File fOut = new File(PrefsUtils.getPictFilename(MixActivity.this, PrefsUtils.PathEnum.PICT_FINAL_PATH));
				Uri.fromFile(fOut);
				try {
					// The mix is copied to the final picture path, while the gallery is still
					// shown the saved file. A failed copy is reported and no gallery opens; the
					// saved mask and pictures wait for the next visit.
					IOUtils.copyFile(fIn, fOut);
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(MixActivity.this, R.string.imagenotsaved, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				finish();
				// The gallery is given the Uri of the saved mix file, not of the copy at the final
				// path.
				Utils.showMixGallery(MixActivity.this, in);
			}
		});
		LabelledImageButton back = (LabelledImageButton) findViewById(R.id.mix_backBtn);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.trackEvent("MixActivity", "BackBtn");
				// The circle preview is hidden before leaving, as in the swap, reset and brush
				// handlers.
				if (surface != null) surface.showCirclePreview(false);
				finish();
			}
		});
		LabelledImageButton swap = (LabelledImageButton) findViewById(R.id.mix_switchBtn);
		swap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.trackEvent("MixActivity", "SwitchBtn");
				if (surface != null) {
					surface.showCirclePreview(false);
					surface.swap(false,MixActivity.this);
				}
			}
		});
		LabelledImageButton reset = (LabelledImageButton) findViewById(R.id.mix_resetBtn);
		reset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.trackEvent("MixActivity", "ResetBtn");
				if (surface != null) {
					surface.showCirclePreview(false);
					surface.reset();
				}
			}
		});

		LabelledImageButton brush = (LabelledImageButton) findViewById(R.id.mix_brushBtn);
		brush.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.trackEvent("MixActivity", "BrushBtn");
				if (surface != null) surface.showCirclePreview(false);
				// The panel toggles on its current visibility. When hiding, it becomes GONE only
				// when the fade-out ends, so it stays visible while fading. clearAnimation stops
				// any running fade before the next starts.
				boolean vis = slider.getVisibility() == View.VISIBLE;

				if (!vis) {
					slider.setVisibility(View.VISIBLE);
					slider.bringToFront();
					Animation anim = new AlphaAnimation(0,1);
					anim.setDuration(400);
					slider.clearAnimation();
					slider.startAnimation(anim);
				} else {
					Animation anim = new AlphaAnimation(1,0);
					anim.setDuration(400);
					anim.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {
						}
						public void onAnimationRepeat(Animation animation) {
						}
						public void onAnimationEnd(Animation animation) {
							slider.setVisibility(View.GONE);
						}
					});
					slider.clearAnimation();
					slider.startAnimation(anim);
				}
			}
		});

		SeekBar seek = (SeekBar) findViewById(R.id.mix_switchSeekbar);
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (surface != null) {
					// Progress below 5 is raised to 5, so progress 0..4 all give a 5 percent
					// brush; onResume applies the same floor.
					if (progress < 5) progress =5;
					surface.setBrushSizePercent(progress);
				}
			}
		});

		abslay = (RelativeLayout) findViewById(R.id.mix_abslay);
		ViewTreeObserver vto = abslay.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			@Override
			public void onGlobalLayout() {
				// Global layout fires on every pass. The flag runs doSizes once, and onResume
				// clears it so the next layout sizes the new surface.
				if (!mMeasured ) {
					mMeasured = true;
					doSizes();
				}
			} 
		});
	}

	/**
	 * Fits the surface to a 3:4 (width:height) frame inside abslay. A layout wider than 0.75
	 * keeps its height, otherwise it keeps its width. For example, 600x1000 gives 600x800 and
	 * 900x1000 gives 750x1000. A zero height makes the ratio infinite, which takes the height
	 * branch.
	 */
	private void doSizes() {
		int currW = abslay.getWidth();
		int currH = abslay.getHeight();
		double ratio = 1.0 * currW / currH;
		double optRatio = 0.75;
		// With no surface nothing is resized, yet mMeasured is already true, so sizing waits for
		// the next resume.
		if (surface != null) {
			if (ratio > optRatio) {
				currW = (int) (3.0*currH/4);
				surface.setLayoutParams(new RelativeLayout.LayoutParams(currW,currH));
			}
			else {
				currH = (int)(4.0*currW/3);
				surface.setLayoutParams(new RelativeLayout.LayoutParams(currW,currH));
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		context = this;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
		Utils.disableAds(this);
		context = this;
		// After a return from the request no surface is built and surface stays null, so every
		// control does nothing until a later resume.
		if (onResult == false) {
			FaceMatcher fm = CaltaTiaServices.getInstance(this).getFaceMatcher(this);
			Bitmap bmpAlpha = CaltaTiaServices.getInstance(this).getPictAlphaBmp(this);
			surface = new MixSurface(this, fm, bmpAlpha);
			bmpAlpha.recycle();
			abslay.addView(surface);
			// The new surface follows the slider's brush/eraser toggle and brush size.
			surface.setEraserMode(!((ToggleButton) findViewById(R.id.mix_switchToggle)).isChecked());
			// The floor of 5 matches the seek bar handler, so a fresh surface gets the same brush
			// size the slider would give.
			surface.setBrushSizePercent(Math.max(5, ((SeekBar) findViewById(R.id.mix_switchSeekbar)).getProgress()));
		}
		mMeasured =false;
	}

	@Override
	public void onPause() {
		if (adView != null)
			adView.pause();
		super.onPause();
		// Called with false, so only the swap flag and alpha mask are kept, not the images. Then
		// onResult is reset so the next resume rebuilds the surface.
		destroySurface(false);
		onResult = false;
	}

	private void destroySurface(boolean saveImages) {
		if (surface != null) {
			if (saveImages) surface.saveImages(this);
			abslay.removeView(surface);
			// The swap flag and alpha mask are read from the surface before recycle, its last use
			// before the field is nulled.
			PrefsUtils.setFacesSwapped(this, surface.isSwapped());
			surface.saveAlpha();
			surface.recycle();
			surface = null;
		}
	}

	@Override
	protected void onDestroy() {
		adView.destroy();
		sdlistener.unregister();
		if (context == this) context = null;
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		// Only this request code is handled; any other result is ignored and not passed to the
		// superclass.
		case ACTION_REQUEST_FEATHER:
			onResult=true;
			startActivity(new Intent(MixActivity.this, MixGalleryActivity.class));
			break;
		}
	}
}
