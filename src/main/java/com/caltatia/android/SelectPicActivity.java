/*
 * Lets the user pick and prepare one face picture, the top or the bottom one as chosen by the
 * launching intent's TOP_IMAGE extra, from the camera, the system gallery or the app's own
 * galleries, then shows it in a PinchableFaceView where face points are placed or detected.
 * Pictures live in files reached through CaltaTiaServices and PrefsUtils. onPause saves the face
 * configuration and frees the bitmap, and onResume reloads it through loadImage, so results from
 * other activities are picked up on return. The view calls back through ISelectPict to change the
 * hint text, the prev/next face buttons and the processing animation, and each resume also sets up
 * in-app billing to record which gallery products are owned.
 */
package com.caltatia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.aviary.android.feather.common.utils.IOUtils;
import com.caltatia.android.iab.IabHelper;
import com.caltatia.android.iab.IabResult;
import com.caltatia.android.iab.Inventory;
import com.caltatia.android.pinchable.PinchableFaceView;
import com.caltatia.android.pinchable.PinchableFaceView.AttributeListener;
import com.caltatia.android.utils.Const;
import com.caltatia.android.utils.FaceConfiguration;
import com.caltatia.android.utils.ISelectPict;
import com.caltatia.android.utils.LabelledImageButton;
import com.caltatia.android.utils.PrefsUtils;
import com.caltatia.android.utils.PrefsUtils.PathEnum;
import com.caltatia.android.utils.SDCardStateListener;
import com.caltatia.android.utils.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;

public class SelectPicActivity extends Activity implements ISelectPict {
/**
 * Preference keys holding the width and height of the picture just before the external editor was
 * started; -1 means no edit is pending.
 */
private static final String BEFOREAVIARYW = "BEFOREAVIARYW";
private static final String BEFOREAVIARYH = "BEFOREAVIARYH";
TextView helpText;
PinchableFaceView image;
SDCardStateListener sdlistener;
AbsoluteLayout absLayout;
ImageView animation;
Bitmap bmp;
ImageButton btnEdit;
ImageButton btnPrev;
ImageButton btnNext;
/**
 * True when this screen works on the top picture, false for the bottom one; read from the intent
 * and used to choose files, galleries and request codes.
 */
boolean top = false;
/**
 * Static handle to the live instance, set in onCreate and cleared in onDestroy only while it still
 * points to this instance, so a newer instance keeps its value.
 */
public static Context context;
/**
 * Guards the global layout listener so doSizes runs once per resume; onResume resets it so the
 * next layout pass places the controls again.
 */
boolean mMeasured = false;
ToggleButton pipetatogglebtn;
RelativeLayout pipetaBg;
/**
 * Last skin colour reported by the view, put back on the dropper background when skin colour is
 * switched on again.
 */
int savedSkinColor;
/**
 * Billing helper, created in each onResume and disposed and nulled in onPause.
 */
IabHelper mHelper;
AdView adView;

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    sdlistener = new SDCardStateListener(this);
    context = this;

    // Clears any pending pre-editor size so the first loadImage does not compare against a value
    // left from an earlier run.
    PrefsUtils.putInt(this, BEFOREAVIARYW, -1);
    PrefsUtils.putInt(this, BEFOREAVIARYH, -1);

    setContentView(R.layout.activity_selectpic);
    
    adView = (AdView)findViewById(R.id.ad);
	AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("B4CF7F953BE49290B3CB3071F528FC42").build();
	adView.loadAd(adRequest);
    
    // Makes the volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Get the dimensions of the screen
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    @SuppressWarnings("deprecation")
	int wi = display.getWidth();
    @SuppressWarnings("deprecation")
	int hi = display.getHeight();

    image = (PinchableFaceView) findViewById(R.id.select_image);
    image.setHost(this);
    // Defaults to the top picture when the extra is absent.
    top = this.getIntent().getExtras().getBoolean(Const.TOP_IMAGE, true);
    
    // With this extra the stored face configuration is dropped and the picture reloaded, so
    // loadImage finds no configuration and runs detection again; the work is posted to run later
    // on the main thread, after the current callback returns.
    if(this.getIntent().getExtras().containsKey(Const.EYES_RECOGNITION)) {
		//cancella il faceconfiguration
    	new Handler().post(new Runnable(){
			@Override
			public void run() {
				PrefsUtils.setFaceConfiguration(SelectPicActivity.this, top, null);
    			//distrugge la bitmap
    			if(bmp!=null) {
    				// Recycled and nulled because loadImage only loads when bmp is null.
    				bmp.recycle();
    				bmp = null;
    			}
    			loadImage();
    		}
    	});
    	
	}
    
    animation = (ImageView) this.findViewById(R.id.select_magnifier);
    btnEdit = (ImageButton) this.findViewById(R.id.select_btnedit);
    btnEdit.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.playSound(SelectPicActivity.this, R.raw.tick);
			Utils.trackEvent("SelectPicActivity", "AviaryBtn");

			// The current picture is saved to its file, its size recorded and the bitmap recycled
			// before the editor starts; the same file is input and output, so the edit replaces
			// the picture, and on return loadImage compares the new size with the recorded one.
			Bitmap toSave = null;
			if(top) {
				toSave = CaltaTiaServices.getInstance(SelectPicActivity.this).getPictTopBmp(SelectPicActivity.this);
			} else {
				toSave = CaltaTiaServices.getInstance(SelectPicActivity.this).getPictBottomBmp(SelectPicActivity.this);
				
			}
			String filePath = null;
			if(top) {
				filePath = CaltaTiaServices.getInstance(SelectPicActivity.this).saveTopPictBmp(SelectPicActivity.this, toSave);
			} else {
				filePath = CaltaTiaServices.getInstance(SelectPicActivity.this).saveBottomPictBmp(SelectPicActivity.this, toSave);
			}
			PrefsUtils.putInt(SelectPicActivity.this, BEFOREAVIARYW, toSave.getWidth());
			PrefsUtils.putInt(SelectPicActivity.this, BEFOREAVIARYH, toSave.getHeight());
			
			toSave.recycle();
			
			File fIn = new File(filePath);
	    	Uri in = Uri.fromFile(fIn);
	    	Uri out = Uri.fromFile(fIn);
			
			Utils.showAviary(SelectPicActivity.this, in, out, ACTION_REQUEST_FEATHER);
		}
	});
    // Sounds come from Utils.playSound, so the system click is turned off to avoid playing two.
    btnEdit.setSoundEffectsEnabled(false);
    btnPrev = (ImageButton) this.findViewById(R.id.select_btnPrev);
    btnNext = (ImageButton) this.findViewById(R.id.select_btnNext);
    btnNext.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.playSound(SelectPicActivity.this, R.raw.press);
			Utils.trackEvent("SelectPicActivity", "NextFaceBtn");

			image.setNextFace();
		}
	});
    btnNext.setSoundEffectsEnabled(false);
    btnPrev.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.playSound(SelectPicActivity.this, R.raw.press);
			Utils.trackEvent("SelectPicActivity", "PrevFaceBtn");

			image.setPrevFace();
		}
	});
    btnPrev.setSoundEffectsEnabled(false);
    
    LabelledImageButton photoBtn = (LabelledImageButton) findViewById(R.id.select_photoBtn);
    photoBtn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.trackEvent("SelectPicActivity", "PhotoBtn");

			// The camera writes straight to the picture file for the current side;
			// onActivityResult then rotates it upright and resets the face configuration.
			File f = new File(PrefsUtils.getPictFilename(SelectPicActivity.this, top?PathEnum.PICT_TOP_PATH:PathEnum.PICT_BOTTOM_PATH));
			
			//creo la nuova foto
			Intent getpict = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			getpict.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			getpict.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		    startActivityForResult(getpict, top?ACTION_REQUEST_CAMERA_TOP:ACTION_REQUEST_CAMERA_BOTTOM);
		}
	});
    
    LabelledImageButton vipBtn = (LabelledImageButton) findViewById(R.id.select_vipBtn);
    vipBtn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.trackEvent("SelectPicActivity", "GalleryVipBtn");

			// Started without a result; any change to the picture is picked up by loadImage in
			// onResume.
			Intent gallery = new Intent(SelectPicActivity.this,GalleryVipActivity.class);
			gallery.putExtra(Const.TOP_IMAGE, top);
			startActivity(gallery);
		}
	});
    
    LabelledImageButton galleryBtn = (LabelledImageButton) findViewById(R.id.select_galleryBtn);
    galleryBtn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.trackEvent("SelectPicActivity", "GalleryNormalBtn");

			// Go to the user's gallery in the application
			Intent gallery = new Intent(SelectPicActivity.this,GalleryNormalActivity.class);
			gallery.putExtra(Const.TOP_IMAGE, top);
			startActivity(gallery); 

		}
	});
    
    LabelledImageButton sysgallery = (LabelledImageButton) findViewById(R.id.select_sysgalleryBtn);
    sysgallery.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.trackEvent("SelectPicActivity", "SystemGalleryBtn");

			// Pick a picture from the system gallery
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
						
			// Only local images are asked for; the choice arrives in onActivityResult under the
			// request code of the current side.
			startActivityForResult(photoPickerIntent, top?ACTION_REQUEST_SYSTEMGALLERY_TOP:ACTION_REQUEST_SYSTEMGALLERY_BOTTOM);

		}
	});
    
    LabelledImageButton backBtn = (LabelledImageButton) findViewById(R.id.select_backBtn);
    backBtn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.trackEvent("SelectPicActivity", "BackBtn");

			finish();
		}
	});
        
    // Looks up the same view again and attaches the listener that keeps savedSkinColor and the
    // dropper background in step with the view.
    image = (PinchableFaceView) findViewById(R.id.select_image);
    image.setAttributeListener(new AttributeListener(){

		@Override
		public void onSkinColorChanged(int skinColor) {
			savedSkinColor = skinColor;
			setPipetaColor(skinColor);
		}
    	
    });
    pipetaBg = (RelativeLayout)findViewById(R.id.select_pipetaLayout);
    pipetatogglebtn = (ToggleButton) findViewById(R.id.select_pipeta);
    // The toggle starts from the saved preference; each change goes through setSkinEnabled, which
    // saves it.
    pipetatogglebtn.setChecked(PrefsUtils.isSkinEnabled(this));
    pipetatogglebtn.setOnCheckedChangeListener(new OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
			Utils.playSound(SelectPicActivity.this, R.raw.press);
			Utils.trackEvent("SelectPicActivity", isChecked?"SkinColorEnabled":"SkinColorDisabled");

			setSkinEnabled(isChecked);
		}
    	
    });
    pipetatogglebtn.setSoundEffectsEnabled(false);
    
    helpText = (TextView) findViewById(R.id.select_helptext);
    
    absLayout = (AbsoluteLayout)findViewById(R.id.select_abslay);
    ViewTreeObserver vto = absLayout.getViewTreeObserver(); 
    // doSizes needs the real sizes of the layout and the buttons, which exist only after a layout
    // pass, so it runs from this listener rather than directly.
    vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() { 
	@Override 
      public void onGlobalLayout() {
    	  if(!mMeasured){
    		  mMeasured = true;
    		  doSizes();
    	  }
      } 
    }); 

	// The prev/next face buttons stay hidden until the view calls enableMultifaceButtons.
	disableMultifaceButtons();
  }
  
/**
 * Switches nose picking, the hint text and the stored preference together. The preference is
 * written before setPipetaColor runs, because that method reads it back to choose between the
 * colour and transparent; so when off, the black passed there ends up transparent.
 */
protected void setSkinEnabled(boolean isChecked) {
	image.setNoseEnabled(isChecked);
	if(isChecked){
		helpText.setText(R.string.pointnose);
		PrefsUtils.setSkinEnabled(this, true);
		setPipetaColor(savedSkinColor);
	} else {
		helpText.setText("");
		PrefsUtils.setSkinEnabled(this, false);
		setPipetaColor(Color.BLACK);
	}
}

/**
 * Paints the dropper background with the given colour only while skin colour is enabled in
 * preferences, otherwise makes it transparent.
 */
private void setPipetaColor(int color) {
	if(!PrefsUtils.isSkinEnabled(getApplicationContext())){
		pipetaBg.setBackgroundColor(Color.TRANSPARENT);
	} else {
		pipetaBg.setBackgroundColor(color);
	}
}

/**
 * Loads the current side's picture only when none is held; a recycled result leaves bmp null and
 * the view untouched. A saved face configuration is reused, otherwise a new one is built from the
 * bitmap and filled by automatic detection with the classifier from CaltaTiaServices.
 */
private void loadImage(){
    if(bmp == null) {
    	bmp = top?CaltaTiaServices.getInstance(this).getPictTopBmp(this):CaltaTiaServices.getInstance(this).getPictBottomBmp(this);
    	
    	if(bmp.isRecycled()) {
    		bmp = null;
    	} else {
    		image.setImageBitmap(bmp);
    		//dopo che ho la bitmap aggiungo i points
    		FaceConfiguration faceConfig = PrefsUtils.getFaceConfiguration(this, top);
        	if(faceConfig == null ) {
        		//se è nulla prova ad andare a recuperare i valori dell'immagine
        		image.setFaceConfiguration(new FaceConfiguration(bmp));
        		image.autogenFaceConfiguration(CaltaTiaServices.getInstance(this).getFaceClassifierProvider(this), bmp);
        	} else {
        		image.setFaceConfiguration(faceConfig);
        	}
        	
        	//cerco valori nelle preferenze relativi alla foto prima di AVIARY
        	int beforeaviaryW = PrefsUtils.getInt(this, BEFOREAVIARYW, -1);
			int beforeaviaryH = PrefsUtils.getInt(this, BEFOREAVIARYH, -1);
			
			// Example: 800×600 before the editor and 600×600 after a crop differ, so if a face
			// component now lies outside the picture the configuration is rebuilt from the bitmap,
			// dontCrop is set to false and red circles are shown; equal sizes only clear the keys.
			if(beforeaviaryW > 0) {//se le preferenze esistono
				//la ridisegno con red circles se e' uscito dai bordi della pict originale
        		if(beforeaviaryW != bmp.getWidth() || beforeaviaryH != bmp.getHeight()) {
						
        			if(image.isComponentOutsidePicture(this, bmp.getWidth(), bmp.getHeight())) {
        				image.setFaceConfiguration(new FaceConfiguration(bmp));
        			}
        			
        			FaceConfiguration fc = image.getFaceConfiguration();
	        		fc.dontCrop = false;
	        		image.setFaceConfiguration(fc);
	        		
	        		image.enableRedCircles();
        		}
        		// The pending size is cleared once it has been checked, so a later resume or
        		// picture does not redraw the red circles.
        		PrefsUtils.putInt(this, BEFOREAVIARYW, -1);
    			PrefsUtils.putInt(this, BEFOREAVIARYH, -1);
				
			}
			
			// Reapplies the dropper state so nose mode, hint and background match the preference
			// after each load.
			setSkinEnabled(PrefsUtils.isSkinEnabled(this));
    	}
    }

}

/**
 * Places the controls by hand. The picture takes the size pair from Utils.getFit43Width for four
 * fifths of the layout width and the full height, centred in the layout. The edit button sits on
 * the picture's bottom-left corner pushed 6 dp outward; prev and next sit on its top-left and
 * top-right corners pushed 3 dp outward, using each button's current size. Example: a 500×400
 * layout and a pair of 400×300 put the picture's left at (500-400)/2 = 50 and its top at
 * (400-300)/2 = 50.
 */
private void doSizes(){
	int totalwidth=absLayout.getWidth();
	int width=(absLayout.getWidth()*4)/5;
	int height=absLayout.getHeight();
	
	int[] pair = Utils.getFit43Width(width, height);
	int singleWidth = pair[0];
	int singleHeight = pair[1];
	
	//anima img
	animation.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, (absLayout.getWidth()/2) - (animation.getWidth()/2), absLayout.getHeight()/2));
	//select img
	image.setLayoutParams(new AbsoluteLayout.LayoutParams(singleWidth, singleHeight, (totalwidth-singleWidth)/2, (height-singleHeight)/2));
	//edit btn
	btnEdit.setVisibility(View.VISIBLE);
	btnEdit.setLayoutParams(new AbsoluteLayout.LayoutParams(btnEdit.getWidth(), btnEdit.getHeight(), (totalwidth-singleWidth)/2-Utils.dptopx(this, 6), (height-((height-singleHeight)/2)-btnEdit.getHeight()+(Utils.dptopx(this, 6)))));
	btnEdit.bringToFront();
	//prev btn
	btnPrev.setLayoutParams(new AbsoluteLayout.LayoutParams(btnPrev.getWidth(), btnPrev.getHeight(), (totalwidth-singleWidth)/2-Utils.dptopx(this, 3), ((height-singleHeight)/2)-Utils.dptopx(this, 3)));
	btnPrev.bringToFront();
	//next btn
	btnNext.setLayoutParams(new AbsoluteLayout.LayoutParams(btnNext.getWidth(), btnNext.getHeight(), (totalwidth-singleWidth)/2+singleWidth+Utils.dptopx(this, 3)-btnNext.getWidth(), ((height-singleHeight)/2)-Utils.dptopx(this, 3)));
	btnNext.bringToFront();
}

  @Override
  public void onResume()
  {
    super.onResume();
    image.onResume();
    if(adView != null) {
    	adView.resume();
    }
    Utils.disableAds(this);
    //reimposto formule misure
    mMeasured = false;
    //reimposto drawable
    loadImage();
    
    // A fresh helper is made on each resume; the setup callback checks mHelper because onPause may
    // already have disposed and nulled it.
    mHelper = new IabHelper(this, Const.getKey(this));
	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		@Override
		public void onIabSetupFinished(IabResult result) {
			if (!result.isSuccess()) {
				// Oh noes, there was a problem.
				Log.d("!!!", "Problem setting up In-app Billing: "
						+ result);
			} else {
				// Hooray, IAB is fully set up!
				if (mHelper != null) {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		}
	});
	
  }
  
  @Override
  public void onPause()
  {
	  if(adView != null) {
	    	adView.pause();
	  }
    super.onPause();
    image.onPause();
    
    // The configuration is saved before the bitmap goes, so the next loadImage restores the
    // points; the bitmap is taken off the view before it is recycled so the view never draws a
    // recycled bitmap.
    PrefsUtils.setFaceConfiguration(this, top, image.getFaceConfiguration());
    
    // Stays hidden until doSizes places it again after the next layout pass.
    this.btnEdit.setVisibility(View.GONE);
    image.setImageBitmap(null);
	if(bmp!=null) {
		bmp.recycle();
		bmp = null;
	}
	if (mHelper != null) mHelper.dispose();
	mHelper = null;
  }

  @Override
    protected void onDestroy() {
	  adView.destroy();
	  // Releases the ad view and the SD card listener created in onCreate.
	  sdlistener.unregister();
	  if (context == this) context = null;
	  super.onDestroy();
    }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // Cancelled or failed results are ignored.
	  if(resultCode != RESULT_OK) {
	  } else {
		  switch(requestCode) {
		  	// The camera already wrote the file, so the picture is turned upright, its
		  	// configuration cleared and reloaded here; onResume then finds bmp set and skips its
		  	// own load.
		  	case ACTION_REQUEST_CAMERA_TOP:
		  	case ACTION_REQUEST_CAMERA_BOTTOM:
		  		//Image captured and saved to fileUri specified in the Intent
				rotateExif(top);
				//recalcola i facedetector eyes
		  		PrefsUtils.setFaceConfiguration(this, top, null);
		  		loadImage();
		  		break;
		  	case ACTION_REQUEST_SYSTEMGALLERY_TOP:
			case ACTION_REQUEST_SYSTEMGALLERY_BOTTOM:
				// The picked content URI is turned into a file path through the media store DATA
				// column, and that file is copied over the current side's picture.
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = this.getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				// With no cursor or no file path the pick is dropped, as a failed copy is.
				if (cursor == null) break;
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String filePath = cursor.getString(columnIndex);
				cursor.close();
				if (filePath == null) break;
				try {
					// recopia il file in un path interno
					IOUtils.copyFile(new File(filePath), new File(PrefsUtils.getPictPath(this, top?PathEnum.PICT_TOP_PATH:PathEnum.PICT_BOTTOM_PATH)));
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
				
				// No loadImage here: onActivityResult runs before onResume, and since onPause
				// freed the bitmap, loadImage in onResume reads the copied file and detects faces
				// afresh.
				rotateExif(top);
				//rifai passare le detectfaces
				PrefsUtils.setFaceConfiguration(this, top, null);
				break;
		  	// Nothing to do: the editor replaced the file in place and loadImage in onResume
		  	// checks the recorded size.
		  	case ACTION_REQUEST_FEATHER:
		  		break;

		  }
	  }
	}

  /**
   * Rewrites the side's picture upright according to its EXIF orientation tag. Tags other than the
   * 90, 180 and 270 rotations give a rotation of 0, and the picture is still decoded and saved
   * again. If reading the EXIF data throws, bmpWork is still null and nothing is saved.
   */
  private void rotateExif(boolean top) {
	//se necessario ruota l'immagine
	Bitmap bmpWork = null;
	try {
		ExifInterface exif = new ExifInterface(PrefsUtils.getPictPath(this, top?PathEnum.PICT_TOP_PATH:PathEnum.PICT_BOTTOM_PATH));
		String exifOrientation = exif
				.getAttribute(ExifInterface.TAG_ORIENTATION);
		
		if(top) {
			bmpWork = CaltaTiaServices.getInstance(this).getPictTopBmp(this);
		} else {
			bmpWork = CaltaTiaServices.getInstance(this).getPictBottomBmp(this);
			
		}
		
		// A missing or unknown orientation value leaves the image as it is.

		int rotate = 0;

		// We need to determine the image orientation (portrait or landscape)
		if (exifOrientation != null) {
			switch (Integer.parseInt(exifOrientation)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			}
		}

		Matrix matrix = new Matrix();
		matrix.postRotate(rotate);

		// With rotate = 90, a 4000×3000 bitmap comes back as 3000×4000. Bitmap.createBitmap may
		// return the source itself, such as for rotation 0, so the source is recycled only when a
		// new bitmap came back.
		Bitmap rotatedBitmap = Bitmap.createBitmap(bmpWork, 0, 0, bmpWork.getWidth(), bmpWork.getHeight(), matrix, true);
		if(rotatedBitmap != bmpWork) {
			bmpWork.recycle();
			bmpWork = rotatedBitmap;
		}
	} catch (IOException e) {
		e.printStackTrace();
	}
	// The rotated bitmap is saved over the side's picture and then recycled.
	if(bmpWork != null) {
		if(top) {
			CaltaTiaServices.getInstance(this).saveTopPictBmp(this, bmpWork);
		} else {
			CaltaTiaServices.getInstance(this).saveBottomPictBmp(this, bmpWork);
		}
		bmpWork.recycle();
	}

}

/**
 * Hint callbacks from the view: each swaps the help text and its colour, green for the nose and
 * white for the others.
 */
@Override
  public void eyeTouched()
  {
    helpText.setText(R.string.pointeye);
    helpText.setTextColor(Color.WHITE);
  }
  
  @Override
  public void noseTouched()
  {
	helpText.setText(R.string.pointnose);
    helpText.setTextColor(0xff57c100);
  }

  /**
   * Shows the magnifier centred at half the layout height and swings it from 50 px left to 50 px
   * right of that place, 500 ms each way, until stopProcessingAnimation clears it. Image and
   * position are set again because the stop method leaves a thumb icon and a hidden view.
   */
  @Override
  public void startProcessingAnimation() {
	  int width = (absLayout.getWidth()/2) - (animation.getWidth()/2);
	  int height = absLayout.getHeight()/2;
	  //risetta l'immagine giusta
	  animation.setImageResource(R.drawable.magnifier);
	  //risetta i layoutparams
	  animation.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, width, height));
	  
	  animation.setVisibility(View.VISIBLE);
	  animation.bringToFront();
	  TranslateAnimation anim = new TranslateAnimation(-50, 50, 0, 0);
	  anim.setRepeatMode(TranslateAnimation.REVERSE);
	  anim.setRepeatCount(TranslateAnimation.INFINITE);
	  anim.setFillAfter(true);
	  anim.setDuration(500);
	  animation.startAnimation(anim);
	}

  /**
   * Replaces the swing with a thumb up or down and a matching sound, then fades the icon out over
   * 1000 ms after a 750 ms hold and hides it when the fade ends.
   */
  @Override
  public void stopProcessingAnimation(boolean recognitionExist) {
	  animation.clearAnimation();
	  
	  animation.setImageResource(recognitionExist?R.drawable.thumbup:R.drawable.thumbdown);
	  Utils.playSound(this, recognitionExist?R.raw.ok:R.raw.error);
	  
	  AlphaAnimation anim = new AlphaAnimation(1, 0);
	  anim.setDuration(1000);
	  anim.setStartOffset(750);
	  anim.setAnimationListener(new AnimationListener(){
		@Override
		public void onAnimationEnd(Animation arg0) {
			animation.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
			
		}

		@Override
		public void onAnimationStart(Animation arg0) {
			
		}  
	  });
	  animation.startAnimation(anim);
		
  }

/**
 * Called by the view to show or hide the prev/next buttons; INVISIBLE rather than GONE keeps them
 * measured, so doSizes still reads their sizes.
 */
@Override
public void enableMultifaceButtons() {
	btnPrev.setVisibility(View.VISIBLE);
	btnNext.setVisibility(View.VISIBLE);
}

@Override
public void disableMultifaceButtons() {
	btnPrev.setVisibility(View.INVISIBLE);
	btnNext.setVisibility(View.INVISIBLE);
}

@Override
public void redEyesEnabled() {
	helpText.setText(R.string.redeyehint);
	helpText.setTextColor(Color.WHITE);
}

@Override
public void mouthTouched() {
	helpText.setText(R.string.pointmouth);
	helpText.setTextColor(Color.WHITE);
}

@Override
public void redMouthEnabled() {
	helpText.setText(R.string.redmouthhint);
	helpText.setTextColor(Color.WHITE);
}

/**
 * Request codes for startActivityForResult; the camera and system gallery have one code per side,
 * and onActivityResult handles each pair in one case.
 */
final static private int ACTION_REQUEST_FEATHER = 0;
final static private int ACTION_REQUEST_CAMERA_TOP = 1;
final static private int ACTION_REQUEST_CAMERA_BOTTOM = 2;
final static private int ACTION_REQUEST_SYSTEMGALLERY_TOP = 3;
final static private int ACTION_REQUEST_SYSTEMGALLERY_BOTTOM = 4;


/**
 * On success stores in preferences whether each of the two gallery products is owned; on failure
 * the stored values stay. Either way the stored flags are then copied into CaltaTiaServices.
 */
IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	public void onQueryInventoryFinished(IabResult result,
			Inventory inventory) {

		if (result.isFailure()) {
			// handle error here
			Log.d("!!!", "Problem setting up In-app Billing: "
					+ result);

		} else {
			PrefsUtils.saveG(SelectPicActivity.this, inventory.hasPurchase("com.caltatia.fsgallery"));
			PrefsUtils.saveV(SelectPicActivity.this, inventory.hasPurchase("com.caltatia.vipgallery"));
		}
			//vip gallery
			CaltaTiaServices.setG(PrefsUtils.loadG(SelectPicActivity.this));
			CaltaTiaServices.setV(PrefsUtils.loadV(SelectPicActivity.this));
	}
};
}
