/*
 * Hosts the screen where two face images are blended on a MixSurface, with toolbar buttons to
 * swap, reset, erase or paint, and a slider that sets brush size. The surface is rebuilt from
 * CaltaTiaServices data in onResume and torn down in onPause, so every button handler checks it
 * for null. After the first layout pass, doSizes gives the surface a 3:4 size. Done saves the mix
 * and copies it to the final path, then opens the editor through Utils.showAviary; its result
 * opens ShareActivity.
 */
package com.caltatia.android.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.ToggleButton;

import com.aviary.android.feather.headless.utils.IOUtils;
import com.caltatia.android.core.mix.FaceMatcher;
import com.caltatia.android.core.mix.FinalMixer;
import com.caltatia.android.core.mix.MixSurface;
import com.caltatia.android.core.utils.LabelledImageButton;
import com.caltatia.android.core.utils.PrefsUtils;
import com.caltatia.android.core.utils.PrefsUtils.PathEnum;
import com.caltatia.android.core.utils.SDCardStateListener;
import com.caltatia.android.core.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.IOException;

public class MixActivity extends Activity {

    /**
     * Request code passed to Utils.showAviary and matched in onActivityResult.
     */
    private static final int ACTION_REQUEST_FEATHER = 0;

    MixSurface surface;

    LinearLayout slider;

    SDCardStateListener sdlistener;

    /**
     * Set by onActivityResult, which runs before onResume, so the surface is not rebuilt while
     * ShareActivity is being opened; onPause clears it again.
     */
    boolean onResult = false;

    /**
     * Guards the global layout listener so doSizes runs once per resume rather than on every
     * layout pass; onResume resets it.
     */
    boolean mMeasured = false;

    RelativeLayout abslay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sdlistener = new SDCardStateListener(this);

        // Makes the hardware volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.activity_mix);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        //Determine the width and height of the screen
        final int mWidth = display.getWidth();
        final int mHeight = display.getHeight();

        slider = (LinearLayout) findViewById(R.id.mix_slider);

        final ToggleButton brushSwitch = (ToggleButton) findViewById(R.id.mix_switchToggle);
        brushSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (surface != null) {
                    // An unchecked toggle means eraser mode; a checked one means painting.
                    surface.setEraserMode(!brushSwitch.isChecked());
                }
            }
        });

        LabelledImageButton doneBtn = (LabelledImageButton) findViewById(R.id.mix_doneBtn);
        doneBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackEvent(MixActivity.this, "MixActivity", "DoneBtn");

                // Saving images and tearing down the surface come before the mix is saved. Because
                // surface becomes null here, the destroySurface call in the later onPause does
                // nothing.
                destroySurface(true);

                final String mixedPath = FinalMixer.saveCurrentMix(MixActivity.this);
                File fIn = new File(mixedPath);
                Uri in = Uri.fromFile(fIn);
                File outFile = new File(PrefsUtils.getPictFilename(MixActivity.this, PathEnum.PICT_FINAL_PATH));
                Uri out = Uri.fromFile(outFile);
                // An IOException is only printed, and the editor is still launched with the same
                // input and output URIs.
                try {
                    IOUtils.copyFile(fIn, outFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Utils.showAviary(MixActivity.this, in, out, ACTION_REQUEST_FEATHER);
            }
        });

        LabelledImageButton backBtn = (LabelledImageButton) findViewById(R.id.mix_backBtn);
        backBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackEvent(MixActivity.this, "MixActivity", "BackBtn");
                if (surface != null) {
                    surface.showCirclePreview(false);
                }
                finish();
            }
        });

        LabelledImageButton switchBtn = (LabelledImageButton) findViewById(R.id.mix_switchBtn);
        switchBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackEvent(MixActivity.this, "MixActivity", "SwitchBtn");
                if (surface != null) {
                    surface.showCirclePreview(false);
                    surface.swap(false, MixActivity.this);
                }
            }
        });

        LabelledImageButton resetBtn = (LabelledImageButton) findViewById(R.id.mix_resetBtn);
        resetBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackEvent(MixActivity.this, "MixActivity", "ResetBtn");

                if (surface != null) {
                    surface.showCirclePreview(false);
                    surface.reset();
                }
            }
        });

        LabelledImageButton brushBtn = (LabelledImageButton) findViewById(R.id.mix_brushBtn);
        brushBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackEvent(MixActivity.this, "MixActivity", "BrushBtn");
                if (surface != null) surface.showCirclePreview(false);
                // Taps toggle the slider: a hidden slider fades in over 400 ms, and a visible one
                // fades out and is set to GONE only when the animation ends.
                boolean vis = slider.getVisibility() == View.VISIBLE ? true : false;
                Animation anim;
                if (!vis) {
                    slider.setVisibility(View.VISIBLE);
                    slider.bringToFront();
                    anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(400);
                    // clearAnimation stops any fade still running, so a quick second tap starts
                    // its fade from a clean state.
                    slider.clearAnimation();
                    slider.startAnimation(anim);
                } else {
                    anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(400);
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            slider.setVisibility(View.GONE);
                        }
                    });
                    slider.clearAnimation();
                    slider.startAnimation(anim);
                }
            }
        });

        final SeekBar brushSlider = (SeekBar) findViewById(R.id.mix_switchSeekbar);
        brushSlider.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (surface != null) {
                    // Progress is clamped to at least 5, so the brush never goes below 5 percent.
                    // For example, progress 2 sends 5 and progress 40 sends 40.
                    int prog = progress < 5 ? 5 : progress;
                    surface.setBrushSizePercent(prog);
                }
            }
        });

        abslay = (RelativeLayout) findViewById(R.id.mix_abslay);

        ViewTreeObserver vto = abslay.getViewTreeObserver();

        // This listener is never removed, so it fires on every layout pass. The mMeasured flag
        // limits the sizing to the first pass after each resume.
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (!mMeasured) {
                    mMeasured = true;
                    doSizes();
                }
            }
        });
    }

    /**
     * Sizes the surface to a 3:4 width-to-height shape, based on how the container's width/height
     * ratio compares with 0.75. It does nothing when no surface exists. A zero container height
     * makes the ratio Infinity or NaN; neither compares below 0.75, so the width-based branch is
     * taken.
     */
    private void doSizes() {
        int width = abslay.getWidth();
        int height = abslay.getHeight();
        double ratioCurr = (double) width * 1 / height;

        double ratio43 = 3 / (double) 4;

        if (surface != null) {
            if (ratioCurr < ratio43) {
                int singleHeight = height;
                // The narrower-than-3:4 branch keeps the full height and derives the width,
                // truncated to an int.
                int singleWidth = (int) ((double) 3 * singleHeight / 4);
                surface.setLayoutParams(new RelativeLayout.LayoutParams(singleWidth, singleHeight));
            } else {
                int singleWidth = width;
                // The other branch keeps the full width and derives the height as 4/3 of it. For
                // example, width 900 gives height 1200.
                int singleHeight = (int) ((double) 4 * singleWidth / 3);
                surface.setLayoutParams(new RelativeLayout.LayoutParams(singleWidth, singleHeight));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The surface is recreated on every resume unless an editor result has just arrived,
        // because onPause always destroys it.
        Utils.disableAds(this);
        if (!onResult) {
            FaceMatcher faceMatcher = CaltaTiaServices.getInstance(this).getFaceMatcher(this);
            Bitmap bmpAlpha = CaltaTiaServices.getInstance(this).getPictAlphaBmp(this);
            surface = new MixSurface(this, faceMatcher, bmpAlpha);
            // The alpha bitmap is recycled as soon as the MixSurface constructor returns, so its
            // pixels are released at once.
            bmpAlpha.recycle();
            abslay.addView(surface);
        }

        // Clearing the flag lets the next layout pass, caused by adding the surface, size it
        // again.
        mMeasured = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        destroySurface(false);
        onResult = false;
    }

    /**
     * Tears down the surface in a fixed order: optionally save its images, detach it from the
     * layout, store its swapped state, save its alpha, then recycle it. Recycling comes last
     * because the earlier steps still read from the surface. Setting it to null makes later calls
     * and button handlers no-ops.
     */
    private void destroySurface(boolean saveImages) {
        if (surface != null) {

            if (saveImages) {
                surface.saveImages(this);
            }

            abslay.removeView(surface);

            PrefsUtils.setFacesSwapped(this, surface.isSwapped());

            surface.saveAlpha();

            surface.recycle();
            surface = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The SD card listener registered in onCreate is released here, once per activity
        // instance.
        sdlistener.unregister();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // The editor's resultCode and data are ignored, so ShareActivity opens whether the
            // edit was completed or canceled.
            case ACTION_REQUEST_FEATHER:
                onResult = true;
                startActivity(new Intent(this, ShareActivity.class));
                break;
            default:
                break;
        }
    }
}
