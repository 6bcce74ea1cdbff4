/*
 * Shows one of two stored pictures, chosen by the "top" extra, in a PinchableFaceView where the
 * user adjusts face components, and offers ways to replace or edit that picture. The bitmap comes
 * from CaltaTiaServices, and its FaceConfiguration comes from preferences or is generated
 * automatically. onPause saves the configuration and releases the bitmap, and onResume loads it
 * again. Camera and system-gallery results overwrite the picture file, rotate it by its EXIF
 * orientation and clear the stored configuration. The view reports back through the ISelectPict
 * callbacks, which drive the help text, the magnifier animation and the face-switching buttons.
 */
package com.caltatia.android.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.view.View.OnClickListener;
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

import com.aviary.android.feather.headless.utils.IOUtils;
import com.caltatia.android.core.iab.IabHelper;
import com.caltatia.android.core.iab.IabResult;
import com.caltatia.android.core.iab.Inventory;
import com.caltatia.android.core.pinchable.PinchableFaceView;
import com.caltatia.android.core.pinchable.PinchableFaceView.AttributeListener;
import com.caltatia.android.core.utils.Const;
import com.caltatia.android.core.utils.FaceConfiguration;
import com.caltatia.android.core.utils.ISelectPict;
import com.caltatia.android.core.utils.LabelledImageButton;
import com.caltatia.android.core.utils.PrefsUtils;
import com.caltatia.android.core.utils.PrefsUtils.PathEnum;
import com.caltatia.android.core.utils.SDCardStateListener;
import com.caltatia.android.core.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.IOException;

public class SelectPicActivity extends Activity implements ISelectPict {

	/**
	 * Request codes matched in onActivityResult. Each top/bottom pair gets the same handling
	 * there, because that handling reads the field top instead of the code.
	 */
	private static final int ACTION_REQUEST_FEATHER = 0;
	private static final int ACTION_REQUEST_CAMERA_TOP = 1;
	private static final int ACTION_REQUEST_CAMERA_BOTTOM = 2;
	private static final int ACTION_REQUEST_SYSTEMGALLERY_TOP = 3;
	private static final int ACTION_REQUEST_SYSTEMGALLERY_BOTTOM = 4;

	/**
	 * Preference keys for the picture's width and height, saved just before the editor opens. A
	 * value of -1 means no edit is pending, and loadImage compares these with the reloaded bitmap.
	 */
	private static final String BEFOREAVIARYW = "BEFOREAVIARYW";
	private static final String BEFOREAVIARYH = "BEFOREAVIARYH";

	AbsoluteLayout absLayout;
	PinchableFaceView image;
	ImageButton btnEdit;

	ImageButton btnNext;
	ImageButton btnPrev;

	/**
	 * Selects the picture slot for everything here: the file path, the bitmap getter and saver,
	 * and the face-configuration entry. It is read from the "top" extra and defaults to true.
	 */
	boolean top = false;

	/**
	 * The bitmap currently shown in image. It is recycled and set to null in onPause and after eye
	 * recognition; loadImage fetches a new one only while this is null.
	 */
	Bitmap bmp;
	ToggleButton pipetatogglebtn;
	RelativeLayout pipetaBg;
	/**
	 * Last skin colour reported by the view, repainted when the skin toggle is switched back on.
	 */
	int savedSkinColor;
	SDCardStateListener sdlistener;

	/**
	 * Makes doSizes run once per resume. onResume resets it, so the first layout pass after
	 * returning repositions the views.
	 */
	boolean mMeasured = false;

	TextView helpText;

	IabHelper mHelper;

	ImageView animation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sdlistener = new SDCardStateListener(this);

		// Clears any leftover pre-edit size so that a stale value from an earlier session cannot
		// trigger the post-edit reset in loadImage.
		PrefsUtils.putInt(this, BEFOREAVIARYW, -1);
		PrefsUtils.putInt(this, BEFOREAVIARYH, -1);

		setContentView(R.layout.activity_selectpic);

		// adjust the volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		image = (PinchableFaceView) findViewById(R.id.select_image);
		image.setHost(this);

		// getExtras() is dereferenced directly, so the starting intent must carry extras.
		top = getIntent().getExtras().getBoolean("top", true);

		// returning from eye recognition: drop the stored configuration and reload the picture
		if (getIntent().getExtras().containsKey("EYES_RECOGNITION")) {
			new Handler().post(new Runnable() {
				public void run() {
					PrefsUtils.setFaceConfiguration(SelectPicActivity.this, top, null);
					// bmp must be recycled and nulled, because loadImage only fetches a new bitmap
					// when bmp is null; with the configuration cleared it then builds an automatic
					// one.
					if (bmp != null) {
						bmp.recycle();
						bmp = null;
					}
					loadImage();
				};
			});

		}

		animation = (ImageView) findViewById(R.id.select_magnifier);

		btnEdit = (ImageButton) findViewById(R.id.select_btnedit);
		btnEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.playSound(SelectPicActivity.this, R.raw.tick);
				Utils.trackEvent(SelectPicActivity.this, "SelectPicActivity", "AviaryBtn");
				Bitmap bmpToSave;
				if (top) {
					bmpToSave = CaltaTiaServices.getInstance(SelectPicActivity.this).getPictTopBmp(SelectPicActivity.this);
				} else {
					bmpToSave = CaltaTiaServices.getInstance(SelectPicActivity.this).getPictBottomBmp(SelectPicActivity.this);
				}
				// The current bitmap is written back to its slot file, and the returned path
				// serves as both input and output, so the editor overwrites that same file.
				String s = top ? CaltaTiaServices.getInstance(SelectPicActivity.this).saveTopPictBmp(SelectPicActivity.this, bmpToSave)
						: CaltaTiaServices.getInstance(SelectPicActivity.this).saveBottomPictBmp(SelectPicActivity.this, bmpToSave);

				// The size is recorded before recycling the bitmap. On return, loadImage treats a
				// different size, for example 640x480 becoming 400x300 after a crop, as a finished
				// edit.
				PrefsUtils.putInt(SelectPicActivity.this, BEFOREAVIARYW, bmpToSave.getWidth());
				PrefsUtils.putInt(SelectPicActivity.this, BEFOREAVIARYH, bmpToSave.getHeight());
				bmpToSave.recycle();

				File fIn = new File(s);
				Uri in = Uri.fromFile(fIn);
				Uri out = Uri.fromFile(fIn);

				Utils.showAviary(SelectPicActivity.this, in, out, ACTION_REQUEST_FEATHER);
			}

		});
		btnEdit.setSoundEffectsEnabled(false);

		btnPrev = (ImageButton) findViewById(R.id.select_btnPrev);

		btnNext = (ImageButton) findViewById(R.id.select_btnNext);
		btnNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.playSound(SelectPicActivity.this, R.raw.press);
				Utils.trackEvent(SelectPicActivity.this, "SelectPicActivity", "NextFaceBtn");
				image.setNextFace();
			}

		});
		btnNext.setSoundEffectsEnabled(false);

		btnPrev.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.playSound(SelectPicActivity.this, R.raw.press);
				Utils.trackEvent(SelectPicActivity.this, "SelectPicActivity", "PrevFaceBtn");
				image.setPrevFace();
			}

		});
		btnPrev.setSoundEffectsEnabled(false);

		LabelledImageButton selectPhotoBtn = (LabelledImageButton) findViewById(R.id.select_photoBtn);
		selectPhotoBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.trackEvent(SelectPicActivity.this, "SelectPicActivity", "PhotoBtn");
				// The camera writes straight into this slot's file; onActivityResult then rotates
				// that file in place and reloads it.
				File fileToSave = new File(PrefsUtils.getPictFilename(SelectPicActivity.this, top ? PathEnum.PICT_TOP_PATH
						: PathEnum.PICT_BOTTOM_PATH));
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra("android.intent.extra.screenOrientation", 1);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileToSave));
				startActivityForResult(cameraIntent, top ? ACTION_REQUEST_CAMERA_TOP : ACTION_REQUEST_CAMERA_BOTTOM);
			}
		});

		LabelledImageButton selectVipGalleryBtn = (LabelledImageButton) findViewById(R.id.select_vipBtn);
		selectVipGalleryBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.trackEvent(SelectPicActivity.this, "SelectPicActivity", "GalleryVipBtn");
				Intent gallery = new Intent(SelectPicActivity.this, GalleryVipActivity.class);
				gallery.putExtra("top", top);
				startActivity(gallery);
			}
		});

		LabelledImageButton galleryBtn = (LabelledImageButton) findViewById(R.id.select_galleryBtn);
		galleryBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.trackEvent(SelectPicActivity.this, "SelectPicActivity", "GalleryNormalBtn");
				Intent gallery = new Intent(SelectPicActivity.this, GalleryNormalActivity.class);
				gallery.putExtra("top", top);
				startActivity(gallery);
			}
		});

		LabelledImageButton sysgalleryBtn = (LabelledImageButton) findViewById(R.id.select_sysgalleryBtn);
		sysgalleryBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.trackEvent(SelectPicActivity.this, "SelectPicActivity", "SystemGalleryBtn");

				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				photoPickerIntent.putExtra(android.content.Intent.EXTRA_LOCAL_ONLY, true);
				// The result arrives as a content Uri, which onActivityResult resolves to a file
				// path through the MediaStore DATA column.
				startActivityForResult(photoPickerIntent, top ? ACTION_REQUEST_SYSTEMGALLERY_TOP : ACTION_REQUEST_SYSTEMGALLERY_BOTTOM);
			}
		});

		LabelledImageButton backBtn = (LabelledImageButton) findViewById(R.id.select_backBtn);
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.trackEvent(SelectPicActivity.this, "SelectPicActivity", "BackBtn");
				finish();
			}
		});

		// Same view id as image, so the skin-colour listener is attached to the displayed view.
		PinchableFaceView selectImage = (PinchableFaceView) findViewById(R.id.select_image);
		selectImage.setAttributeListener(new AttributeListener() {

			@Override
			public void onSkinColorChanged(int color) {
				savedSkinColor = color;
				setPipetaColor(color);
			}
		});

		pipetaBg = (RelativeLayout) findViewById(R.id.select_pipetaLayout);

		pipetatogglebtn = (ToggleButton) findViewById(R.id.select_pipeta);
		// The toggle is restored before its listener is attached, so restoring it plays no sound
		// and logs no event.
		pipetatogglebtn.setChecked(PrefsUtils.isSkinEnabled(this));
		pipetatogglebtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Utils.playSound(SelectPicActivity.this, R.raw.press);
				Utils.trackEvent(SelectPicActivity.this, "SelectPicActivity", isChecked ? "SkinColorEnabled" : "SkinColorDisabled");
				setSkinEnabled(isChecked);
			}
		});
		pipetatogglebtn.setSoundEffectsEnabled(false);

		helpText = (TextView) findViewById(R.id.select_helptext);

		absLayout = (AbsoluteLayout) findViewById(R.id.select_abslay);
		ViewTreeObserver vto = absLayout.getViewTreeObserver();
		// Real sizes exist only after layout, so positioning waits for the first global layout and
		// mMeasured stops it repeating on later passes.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (!mMeasured) {
					mMeasured = true;
					doSizes();
				}
			}
		});

		// Prev/next stay hidden until the view calls enableMultifaceButtons.
		disableMultifaceButtons();
	}

	/**
	 * The preference is written before setPipetaColor, which reads it; swapping the order would
	 * paint according to the previous state.
	 */
	protected void setSkinEnabled(boolean isChecked) {
		image.setNoseEnabled(isChecked);
		if (isChecked) {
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
	 * Whenever the preference is off, the background stays transparent regardless of color, so
	 * colour reports arriving while disabled are stored but not shown.
	 */
	private void setPipetaColor(int color) {
		if (PrefsUtils.isSkinEnabled(getApplicationContext())) {
			pipetaBg.setBackgroundColor(color);
		} else {
			pipetaBg.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	@SuppressWarnings("deprecation")
	private void doSizes() {
		int totalwidth = absLayout.getWidth();
		int width = (absLayout.getWidth() * 4) / 5;
		int height = absLayout.getHeight();

		int[] pair = Utils.getFit43Width(width, height);
		int singleWidth = pair[0];
		int singleHeight = pair[1];

		// The magnifier is centred horizontally, with its top edge at the vertical middle.
		animation.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT,
				AbsoluteLayout.LayoutParams.WRAP_CONTENT, (absLayout.getWidth() / 2) - (animation.getWidth() / 2), absLayout.getHeight() / 2));

		image.setLayoutParams(new AbsoluteLayout.LayoutParams(singleWidth, singleHeight, (totalwidth - singleWidth) / 2,
				(height - singleHeight) / 2));

		// onPause hides the edit button; it reappears only once it has been positioned against the
		// new picture bounds.
		btnEdit.setVisibility(View.VISIBLE);
		btnEdit.setLayoutParams(new AbsoluteLayout.LayoutParams(btnEdit.getWidth(), btnEdit.getHeight(), (totalwidth - singleWidth) / 2
				- Utils.dptopx(this, 6), height - (height - singleHeight) / 2 - btnEdit.getHeight() + Utils.dptopx(this, 6)));
		btnEdit.bringToFront();

		btnPrev.setLayoutParams(new AbsoluteLayout.LayoutParams(btnPrev.getWidth(), btnPrev.getHeight(), (totalwidth - singleWidth) / 2
				- Utils.dptopx(this, 3), (height - singleHeight) / 2 - Utils.dptopx(this, 3)));
		btnPrev.bringToFront();

		btnNext.setLayoutParams(new AbsoluteLayout.LayoutParams(btnNext.getWidth(), btnNext.getHeight(), (totalwidth - singleWidth) / 2
				+ singleWidth + Utils.dptopx(this, 3) - btnNext.getWidth(), (height - singleHeight) / 2 - Utils.dptopx(this, 3)));
		btnNext.bringToFront();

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
		// Because onPause nulled bmp, loadImage fetches afresh here, and the reset mMeasured makes
		// the next layout reposition everything.
		image.onResume();
		Utils.disableAds(this);
		mMeasured = false;
		loadImage();
		// The helper is rebuilt on every resume and disposed in onPause. The setup callback checks
		// mHelper because onPause may null it before setup finishes.
		mHelper = new IabHelper(this, Const.getKey(this));
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh no, there was a problem.
					Log.d("!!!", "Problem setting up In-app Billing: " + result);
				} else if (mHelper != null)
					mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
		image.onPause();
		// The configuration is saved before the bitmap is released, so the next loadImage can
		// restore it.
		PrefsUtils.setFaceConfiguration(this, top, image.getFaceConfiguration());
		btnEdit.setVisibility(View.GONE);
		image.setImageBitmap(null);
		if (bmp != null) {
			bmp.recycle();
			bmp = null;
		}
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

	@Override
	protected void onDestroy() {
		sdlistener.unregister();
		super.onDestroy();
	}

	/**
	 * On success both purchase lookups are written to preferences; on failure the stored values
	 * are kept. Either way the stored values are then pushed to CaltaTiaServices, so a failed
	 * query falls back to the last known results.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				// handle error
				Log.d("!!!", "Problem setting up In-app Billing: " + result);
			} else {
				PrefsUtils.saveG(SelectPicActivity.this, inventory.hasPurchase("com.caltatia.fsgallery"));
				PrefsUtils.saveV(SelectPicActivity.this, inventory.hasPurchase("com.caltatia.vipgallery"));
			}

			CaltaTiaServices.setG(PrefsUtils.loadG(SelectPicActivity.this));
			CaltaTiaServices.setV(PrefsUtils.loadV(SelectPicActivity.this));
		}
	};

	/**
	 * Does nothing while a bitmap is already loaded. A recycled bitmap from the getter leaves bmp
	 * null and shows nothing. Otherwise it applies the stored configuration, or a new one refined
	 * by the face classifier. After an editor round trip that changed the size, it also resets
	 * components that fall outside the picture and enables the red circles. If the size did not
	 * change, the markers are kept, and a later load that sees a different size still applies this
	 * reset.
	 */
	private void loadImage() {
		if (bmp == null) {
			bmp = top ? CaltaTiaServices.getInstance(this).getPictTopBmp(this) : CaltaTiaServices.getInstance(this).getPictBottomBmp(this);
			if (bmp.isRecycled()) {
				bmp = null;
			} else {
				image.setImageBitmap(bmp);

				FaceConfiguration faceConfig = PrefsUtils.getFaceConfiguration(this, top);
				if (faceConfig == null) {
					image.setFaceConfiguration(new FaceConfiguration(bmp));
					image.autogenFaceConfiguration(CaltaTiaServices.getInstance(this).getFaceClassifierProvider(this), bmp);
				} else {
					image.setFaceConfiguration(faceConfig);
				}

				// differenza con l'ultima edizione fatta di questa immagine
				int beforeaviaryW = PrefsUtils.getInt(this, BEFOREAVIARYW, -1);
				int beforeaviaryH = PrefsUtils.getInt(this, BEFOREAVIARYH, -1);
				if (beforeaviaryW > 0 && (beforeaviaryW != bmp.getWidth() || beforeaviaryH != bmp.getHeight())) { // ultima edizione

					// potrebbe essere uscito dalla foto così allargandola
					if (image.isComponentOutsidePicture(this, bmp.getWidth(), bmp.getHeight())) {
						image.setFaceConfiguration(new FaceConfiguration(bmp));
					}
					
					FaceConfiguration fc = image.getFaceConfiguration();
					fc.dontCrop = false;
					image.setFaceConfiguration(fc);
					
					image.enableRedCircles();

					PrefsUtils.putInt(this, BEFOREAVIARYW, -1);
					PrefsUtils.putInt(this, BEFOREAVIARYH, -1);
				}

				// Reapplies the saved skin toggle to the view, the help text and the colour swatch
				// on every load.
				setSkinEnabled(PrefsUtils.isSkinEnabled(this));

			}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ACTION_REQUEST_CAMERA_TOP:
			case ACTION_REQUEST_CAMERA_BOTTOM:
				// The camera wrote the slot file itself, so it is rotated in place, its
				// configuration cleared, and then loaded; onPause already nulled bmp, so loadImage
				// does fetch.
				rotateExif(top);
				// il valore precedente magari non va bene per l'editing fatto
				PrefsUtils.setFaceConfiguration(this, top, null);
				loadImage();
				break;
			// The picked file is copied over the slot file. Unlike the camera case there is no
			// loadImage here; the onResume that follows this result reloads it.
			case ACTION_REQUEST_SYSTEMGALLERY_TOP:
			case ACTION_REQUEST_SYSTEMGALLERY_BOTTOM:
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				// With no cursor or no file path the pick is dropped, as a failed copy is.
				if (cursor == null) break;
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String filePath = cursor.getString(columnIndex);
				cursor.close();
				if (filePath == null) break;

				// copia del file
				try {
					IOUtils.copyFile(new File(filePath), new File(
							PrefsUtils.getPictPath(this, top ? PrefsUtils.PathEnum.PICT_TOP_PATH : PrefsUtils.PathEnum.PICT_BOTTOM_PATH)));
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}

				// rotate if necessary
				rotateExif(top);

				// il valore precedente magari non va bene per l'editing fatto
				PrefsUtils.setFaceConfiguration(this, top, null);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Loads the slot bitmap and rotates it by the file's EXIF orientation: 3 gives 180, 6 gives
	 * 90, 8 gives 270, and anything else gives 0. The result is saved back even when no rotation
	 * applies. A 4000x3000 picture tagged 6 is saved as 3000x4000. An IOException after loading
	 * still saves the unrotated bitmap.
	 */
	private void rotateExif(boolean top) {
		Bitmap bmpWork = null;

		try {
			ExifInterface exif = new ExifInterface(PrefsUtils.getPictPath(this, top ? PrefsUtils.PathEnum.PICT_TOP_PATH
					: PrefsUtils.PathEnum.PICT_BOTTOM_PATH));
			String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

			bmpWork = top ? CaltaTiaServices.getInstance(this).getPictTopBmp(this) : CaltaTiaServices.getInstance(this).getPictBottomBmp(
					this);

			int rotate = 0;
			if (exifOrientation != null) {
				switch (Integer.parseInt(exifOrientation)) {
				case 3:
					rotate = 180;
					break;
				case 6:
					rotate = 90;
					break;
				case 8:
					rotate = 270;
					break;
				default:
					break;
				}
			}

			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			Bitmap bmp2 = Bitmap.createBitmap(bmpWork, 0, 0, bmpWork.getWidth(), bmpWork.getHeight(), matrix, true);
			// createBitmap may hand back the source itself, for example with no rotation;
			// recycling it then would destroy the bitmap about to be saved.
			if (bmp2 != bmpWork) {
				bmpWork.recycle();
				bmpWork = bmp2;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if (bmpWork != null) {
			if (top)
				CaltaTiaServices.getInstance(this).saveTopPictBmp(this, bmpWork);
			else
				CaltaTiaServices.getInstance(this).saveBottomPictBmp(this, bmpWork);

			bmpWork.recycle();
		}

	}

	/**
	 * Called by the view through ISelectPict, which image received via setHost(this).
	 */
	@Override
	public void eyeTouched() {
		helpText.setText(R.string.pointeye);
		helpText.setTextColor(Color.WHITE);
	}

	@Override
	public void noseTouched() {
		helpText.setText(R.string.pointnose);
		// The nose hint uses a colour distinct from the eye hint's white.
		helpText.setTextColor(0xFF57C100);
	}

	@Override
	public void startProcessingAnimation() {
		int width = (absLayout.getWidth() / 2) - (animation.getWidth() / 2);
		int height = absLayout.getHeight() / 2;

		animation.setImageResource(R.drawable.magnifier);
		animation.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT,
				AbsoluteLayout.LayoutParams.WRAP_CONTENT, width, height));
		animation.setVisibility(View.VISIBLE);
		animation.bringToFront();

		Animation anim = new TranslateAnimation(-50, 50, 0, 0);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setFillAfter(true);
		anim.setDuration(500);
		animation.startAnimation(anim);
	}

	@Override
	public void stopProcessingAnimation(boolean success) {
		// The endless slide must be cleared before the result icon's fade can start. The icon
		// holds for 750ms and fades over 1000ms before being hidden.
		animation.clearAnimation();

		animation.setImageResource(success ? R.drawable.thumbup : R.drawable.thumbdown);
		Utils.playSound(this, success ? R.raw.ok : R.raw.error);

		Animation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(1000);
		anim.setStartOffset(750);
		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The qualified field reference is needed because the callback's parameter named
				// animation shadows the field.
				SelectPicActivity.this.animation.setVisibility(View.GONE);
			}
		});
		animation.startAnimation(anim);
	}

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
}
