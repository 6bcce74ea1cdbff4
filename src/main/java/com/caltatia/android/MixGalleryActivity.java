/*
 * Shows the final composed picture scaled to fit the screen and lets the user leave, post it to
 * Facebook, save it to the public Pictures folder, pass it to the system share chooser, or open it
 * in an editor through Utils.showAviary. Saving, sharing and posting each first call waterMark(),
 * which renders the displayed bitmap (plus a watermark unless Utils.waterStop says not to) and
 * hands it to CaltaTiaServices. Those callers then read the file at PICT_FINAL_WATERMARKED_PATH.
 * onResume reloads the bitmap and clears mMeasured, so the next global layout runs doSizes() once
 * to place the image, the watermark overlay and the edit button. The uploading flag is set when a
 * photo upload starts and cleared in its callback, and it blocks a second Facebook post meanwhile.
 */
package com.caltatia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.aviary.android.feather.common.utils.IOUtils;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.caltatia.android.pinchable.PinchableImageView;
import com.caltatia.android.utils.LabelledImageButton;
import com.caltatia.android.utils.PrefsUtils;
import com.caltatia.android.utils.SDCardStateListener;
import com.caltatia.android.utils.Utils;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MixGalleryActivity extends Activity implements AdListener {
	/**
	 * Holds the final picture; waterMark() reads its bitmap, and it is emptied in onPause and
	 * while the editor is open.
	 */
	PinchableImageView image;
	ImageButton watermarkOverlay;
	/**
	 * Lets doSizes() run once per resume even though the layout listener fires on every layout
	 * pass.
	 */
	boolean mMeasured=false;
	AbsoluteLayout abslay;
	ImageButton btnEdit;
	InterstitialAd interstitial;
	SDCardStateListener sdlistener;
	/**
	 * True from the start of a Facebook upload until its callback runs, on success or error.
	 */
	boolean uploading=false;
	/**
	 * Request code passed to Utils.showAviary; onActivityResult does not test it and forwards
	 * every result to the Facebook session.
	 */
	private static final int ACTION_REQUEST_FEATHER = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here and unregistered in onDestroy, so it lives for the whole activity.
		sdlistener=new SDCardStateListener(this);
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		setContentView(R.layout.activity_share);
		LabelledImageButton btn;
		btn=(LabelledImageButton)findViewById(R.id.share_backBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.trackEvent("MixGalleryActivity", "BackBtn");
				btnEdit.setVisibility(View.INVISIBLE);
				watermarkOverlay.setVisibility(View.INVISIBLE);
				MixGalleryActivity.this.finish();

			}
		});
		
		btn=(LabelledImageButton)findViewById(R.id.share_fbBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rejects a new post while an earlier upload's callback has not yet reset the
				// flag.
				if (uploading) {
					Toast.makeText(MixGalleryActivity.this, R.string.uploadinprogress, Toast.LENGTH_SHORT).show();
					return;
				}
				if (!isNetworkAvailable()) {
					Toast.makeText(MixGalleryActivity.this, R.string.networkunavailable, Toast.LENGTH_SHORT).show();					
					return;
				}


				Utils.trackEvent("MixGalleryActivity", "FacebookBtn");
				AlertDialog.Builder builder = new AlertDialog.Builder(MixGalleryActivity.this);
				builder.setTitle("Facebook");
				builder.setMessage(R.string.postonfacebook);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int item) {
			               callFacebook();
			           }
			       });
				// A null listener means "No" just closes the dialog.
				builder.setNegativeButton(R.string.no, null);
				builder.show();				
			}
		});
		
		btn=(LabelledImageButton)findViewById(R.id.share_photosBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePhoto();


			}
		});
		
		btn=(LabelledImageButton)findViewById(R.id.share_systemBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.trackEvent("MixGalleryActivity", "ShareBtn");
				waterMark();
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("image/jpeg");
				String filename=PrefsUtils.getPictPath(MixGalleryActivity.this, PrefsUtils.PathEnum.PICT_FINAL_WATERMARKED_PATH);
				share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+filename));
				String msg=MixGalleryActivity.this.getResources().getString(R.string.shareimage);
				MixGalleryActivity.this.startActivity(Intent.createChooser(share, msg));
			}
		});
		
		image=(PinchableImageView)findViewById(R.id.share_image);	
		watermarkOverlay=(ImageButton)findViewById(R.id.share_watermarkoverlay);
		watermarkOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(MixGalleryActivity.this, R.string.watermarkinfo, Toast.LENGTH_LONG).show();
			}
		});
		
		btnEdit=(ImageButton)findViewById(R.id.share_btnedit);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.trackEvent("MixGalleryActivity", "AviaryBtn");
				Utils.playSound(MixGalleryActivity.this, R.raw.tick);

				// Input and output both come from the PICT_FINAL_PATH filename, so the edited
				// result takes the place of the picture that loadImage() shows on return.
				File fIn=new File(PrefsUtils.getPictFilename(MixGalleryActivity.this, PrefsUtils.PathEnum.PICT_FINAL_PATH));
				Uri in=Uri.fromFile(fIn);
				File outFile = new File(PrefsUtils.getPictFilename(MixGalleryActivity.this, PrefsUtils.PathEnum.PICT_FINAL_PATH));
				Uri out=Uri.fromFile(outFile);
				
				callAviary(in, out);
				
				// The view is emptied and buttons hidden while the editor is in front; onResume
				// reloads the bitmap and doSizes() shows btnEdit again.
				image.setImageBitmap(null);
		    	btnEdit.setVisibility(View.INVISIBLE);
				watermarkOverlay.setVisibility(View.INVISIBLE);
			}
		});
		btnEdit.setSoundEffectsEnabled(false);
		
		// make abslay measurable
		abslay=(AbsoluteLayout)findViewById(R.id.share_abslay);
	    ViewTreeObserver vto = abslay.getViewTreeObserver(); 
	    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
	        @Override 
	        public void onGlobalLayout() { 
	            // Without this guard doSizes() would rerun on every layout, including the layouts
	            // its own setLayoutParams calls trigger.
	            if (!mMeasured) {
	                mMeasured = true;
	                doSizes();
	            }
	        } 
	    });
	    

		// The ad is requested only when prefs allow; its listener shows it once it arrives.
		if (PrefsUtils.shouldShowInterstitial(this)) {
	        Log.d("", "interstitial ad requested");
			interstitial = new InterstitialAd(this, "YOUR_ADMOB_PUBLISHER_ID");		
		    AdRequest adRequest = new AdRequest();
		    interstitial.loadAd(adRequest);
		    interstitial.setAdListener(this);
		}
		
	}

	
	    
	    
	/**
	 * Copies the watermarked file into a "Face Switch" folder under the public Pictures directory,
	 * naming it from the current time down to the second.
	 */
	protected void savePhoto() {
		Utils.trackEvent("MixGalleryActivity", "SavePhotoBtn");
		waterMark();
		String fileName=PrefsUtils.getPictPath(this, PrefsUtils.PathEnum.PICT_FINAL_WATERMARKED_PATH);
		File targetPath=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Face Switch");
		// Creates the folder if absent; when it already exists nothing changes.
		targetPath.mkdirs();
			
			
		// Locale.US keeps the timestamp in ASCII digits whatever the device language.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
		String imageName="Face-Switch-"+(dateFormat.format(new Date()))+".jpg";
		File targetFile=new File(targetPath, imageName);		    			
		
		try {
			// A failed copy is reported, with no saved toast and no media scan.
			IOUtils.copyFile(new File(fileName), targetFile);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.imagenotsaved, Toast.LENGTH_LONG).show();
			return;
		}
		
		String msg=getResources().getString(R.string.imagesaved);
		msg+=" "+imageName;

		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

	    // Asks the media scanner to index the new file so gallery apps can list it; the callback
	    // only logs.
	    MediaScannerConnection.scanFile(this, new String[]{targetFile.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {                 
	        @Override
	        public void onScanCompleted(String path, Uri uri) {                         
	            Log.i("ExternalStorage", "Scanned " + path + ":");
	            Log.i("ExternalStorage", "-> uri=" + uri);
	        }
	    });
		
	}

	@Override
	public void onDismissScreen(Ad arg0) {
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
        Log.d("", "onFailedToReceiveAd");
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
	}

	@Override
	public void onPresentScreen(Ad arg0) {
	}

	@Override
	public void onReceiveAd(Ad arg0) {
        Log.d("OK", "Received ad");
		// Only the interstitial built in onCreate is shown; any other ad passed in is ignored.
		if (arg0==interstitial) {
			interstitial.show();	
		}
	}

	/**
	 * Copies the displayed bitmap at its own size and pixel config onto a fresh canvas, so the
	 * shown bitmap is left as it is. The copy is recycled as soon as saveWatermarkedPictBmp
	 * returns. Nothing is written when the drawable has no bitmap.
	 */
	private void waterMark() {
		Bitmap src=((BitmapDrawable)image.getDrawable()).getBitmap(); 
		if (src!=null) {
			int w=src.getWidth();
			int h=src.getHeight();
			Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
			Canvas canvas = new Canvas(result);
			
			canvas.drawBitmap(src, 0, 0, null);
			// The watermark is drawn only when Utils.waterStop() is false, matching the overlay's
			// visibility set in doSizes().
			if (!Utils.waterStop(this, w, h)) {
				Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
				// Offset is 10 raw pixels on the bitmap, while the on-screen overlay sits 10 dp in
				// from the image view's corner.
				canvas.drawBitmap(watermark, 10.0f, 10.0f, null);
			}
			
			CaltaTiaServices app=CaltaTiaServices.getInstance(this);
			app.saveWatermarkedPictBmp(this, result);
			result.recycle();
		}
	}

	/**
	 * Sizes the image from 3/4 of the layout's width and its full height, then centres it. For a
	 * 1080x1920 layout the call gets 810 and 1920; if it returned 800x600, the image would sit at
	 * left (1080-800)/2=140, top (1920-600)/2=660.
	 */
	private void doSizes() {
		
		int totalwidth=abslay.getWidth();
		int totalheight=abslay.getHeight();
		// A zero width leaves the views unplaced, and because mMeasured is already true no later
		// layout retries before onResume.
		if (totalwidth!=0) {
				int[] sizes=Utils.getFit43Width(abslay.getWidth()*3/4,abslay.getHeight());
				int width=sizes[0];
				int height=sizes[1];
				image.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, (totalwidth-width)/2, (totalheight-height)/2));

				// Uses the drawable's intrinsic size, matching the bitmap size waterMark() passes
				// to the same test, so the overlay is shown exactly when a watermark would be
				// drawn.
				watermarkOverlay.setVisibility(Utils.waterStop(this, image.getDrawable().getIntrinsicWidth(), image.getDrawable().getIntrinsicHeight())?View.INVISIBLE:View.VISIBLE);
				// The overlay keeps its current size and is placed 10 dp inside the image's
				// top-left corner.
				watermarkOverlay.setLayoutParams(new AbsoluteLayout.LayoutParams(watermarkOverlay.getWidth(), watermarkOverlay.getHeight(), (totalwidth-width)/2+Utils.dptopx(this, 10), (totalheight-height)/2+Utils.dptopx(this, 10)));
				watermarkOverlay.bringToFront();

				btnEdit.setVisibility(View.VISIBLE);
				// Puts the button 3 dp left of the image, with its bottom 5 dp below the image's
				// bottom edge; ceil rounds an odd gap up, e.g. a gap of 261 gives a top offset of
				// 131.
				btnEdit.setLayoutParams(new AbsoluteLayout.LayoutParams(btnEdit.getWidth(), btnEdit.getHeight(), (totalwidth-width)/2-Utils.dptopx(this, 3), (int)(Math.ceil((totalheight-height)/2.0))+height-btnEdit.getHeight()+Utils.dptopx(this, 5)));
				btnEdit.bringToFront();
		}
	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Utils.disableAds(this);
		// Clearing the flag makes the next layout run doSizes() again for the reloaded bitmap.
		mMeasured=false;
		loadImage();
	}

	private void loadImage() {
		CaltaTiaServices app=CaltaTiaServices.getInstance(this);
		image.setImageBitmap(app.getPictFinalBitmap(this));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops the bitmap while paused; loadImage() in onResume sets it again.
		image.setImageBitmap(null);
		btnEdit.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onStart() {
	    super.onStart();
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	}

	
	@Override
	protected void onDestroy() {
		sdlistener.unregister();
		super.onDestroy();
	}
	
	/**
	 * Builds a new Session and opens it for publishing when a cached token was loaded or login UI
	 * is allowed; otherwise it returns null without opening. callFacebook passes true, so it
	 * always opens.
	 */
	private static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, Session.StatusCallback callback) {
	    Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback);
	    Session session = new Session.Builder(activity).build();
	    if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
	        Session.setActiveSession(session);        
	        session.openForPublish(openRequest);
	        return session;
	    }
	    return null;
	}
	
	/**
	 * Opens a publish session, and once it is open requests the /me user. Only a non-null user
	 * leads to a watermark render and an upload of the watermarked file with a caption. The
	 * permission list is fixed at publish_actions and user_photos.
	 */
	private void callFacebook() {
	    List<String> permissions = new ArrayList<String>();
	    permissions.add("publish_actions");
	    permissions.add("user_photos");
	    Toast.makeText(this, R.string.logon, Toast.LENGTH_LONG).show();
	    openActiveSession(this, true, permissions, new Session.StatusCallback() {
		        @Override        
		        public void call(Session session, SessionState state, Exception exception) {

		        	// the first callback argument is the session
		        	if (session.isOpened()) {
		        		// make request to the /me API to get Graph user
		        		com.facebook.Request.executeMeRequestAsync(session, new com.facebook.Request.GraphUserCallback() {
		        		@Override
						public void onCompleted(GraphUser user, Response response) {
        					// A null user ends the flow silently, with no toast and uploading left
        					// as it was.
        					if (user!=null) {
        						waterMark();
        	            		File outFile=new File(PrefsUtils.getPictPath(MixGalleryActivity.this, PrefsUtils.PathEnum.PICT_FINAL_WATERMARKED_PATH));
        	           		    try {
									com.facebook.Request request = com.facebook.Request.newUploadPhotoRequest(Session.getActiveSession(), outFile, new Request.Callback() {
										@Override
										public void onCompleted(com.facebook.Response response) {
											if (response.getError()==null) {
												Toast.makeText(MixGalleryActivity.this, R.string.uploadfinished, Toast.LENGTH_LONG).show();	        	
												
											} else {
												Toast.makeText(MixGalleryActivity.this, R.string.uploadfailed, Toast.LENGTH_LONG).show();
											}
											// Cleared on both outcomes so the Facebook button
											// works again.
											uploading=false;
										}
									});
									
		           		    		Bundle params = request.getParameters();
		           		    		String message = getResources().getString(R.string.createdwith);
		           		    		// The caption is added under the key "message" in the
		           		    		// request's own parameter bundle.
		           		    		params.putString("message", message);
		           		    		request.setParameters(params);
		        	           		request.executeAsync();
		        	           		Toast.makeText(MixGalleryActivity.this, R.string.uploadstarted, Toast.LENGTH_LONG).show();
		        	           		// Set after executeAsync is called; a FileNotFoundException
		        	           		// skips this, leaving the flag unchanged.
		        	           		uploading=true;
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
        					}
						}
		        		});
	        		}
		        }
		    }
	    );
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    Session session = Session.getActiveSession();    
	    // The Facebook login flow returns here and must be forwarded for the session to finish
	    // opening.
	    if (session != null) session.onActivityResult(this, requestCode, resultCode, data);
	}
	
    private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
		      = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// True whenever any active network info exists.
		return activeNetworkInfo != null;
	}

    private void callAviary(Uri in, Uri out) {
		Utils.showAviary(this, in, out, ACTION_REQUEST_FEATHER);
	}
	
	
	    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
		return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for items handled here; any other item takes the superclass result.
		boolean result=true;
		
		switch (item.getItemId()) {
		case R.id.about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		default: result=super.onOptionsItemSelected(item);
		}
		
		return result;
    }
	
}
