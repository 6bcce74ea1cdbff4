/*
 * Runs the start screen, which shows the two stored pictures, one at the upper left and one at the
 * lower right of an absolute layout. From here the user can open a picker for either picture, swap
 * them, or start the mix screen, and the screen also imports an image shared from another app.
 * onCreate wires the views and listeners, and onResume reloads the pictures, handles any shared
 * image and starts the billing queries. The first global layout after each start or resume sizes
 * and places the views, and onPause releases the bitmaps and the billing helper. Purchase results
 * pass from the billing callbacks into preferences and then into the static flags of
 * CaltaTiaServices.
 */
package com.caltatia.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.caltatia.android.iab.IabHelper;
import com.caltatia.android.iab.IabResult;
import com.caltatia.android.iab.Inventory;
import com.caltatia.android.mix.FaceMatcher;
import com.caltatia.android.utils.AppRater;
import com.caltatia.android.utils.Const;
import com.caltatia.android.utils.PrefsUtils;
import com.caltatia.android.utils.SDCardStateListener;
import com.caltatia.android.utils.SaleProcessor;
import com.caltatia.android.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StartActivity extends Activity {

	ImageView imgTop;
	ImageView imgBottom;
	AbsoluteLayout absLayout;
	/**
	 * Set to false in onStart and onResume and checked by the layout listener, so doSizes runs
	 * once after each of those calls rather than on every layout pass.
	 */
	boolean mMeasured = false;
	ImageView frameTop;
	ImageView frameBottom;
	ImageButton switchLeft;
	ImageButton switchRight;
	ImageView editTop;
	ImageView editBottom;
	Bitmap bmpTop,bmpBottom;
	SDCardStateListener sdlistener;
	/**
	 * Static, so it outlives the activity instance; it holds the hash of the last share intent
	 * whose image was imported, so that resuming with the same intent does not import it again.
	 */
	static int hashOfPrevIntent = 0; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CaltaTiaServices.getInstance(this);
		CaltaTiaServices.errorRep.getInstance().Init(this.getApplication());
		
		// The purchase flags start from the values last saved to preferences, and the billing
		// queries in onResume overwrite them later.
		CaltaTiaServices.setG(PrefsUtils.loadG(this));
		CaltaTiaServices.setV(PrefsUtils.loadV(this));
		
		// Unregistered in onDestroy.
		sdlistener = new SDCardStateListener(this);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_start);

		CaltaTiaServices.getInstance(this).getFaceClassifierProvider(this);
		
		ImageButton startBtn = (ImageButton) findViewById(R.id.start_startBtn);
		startBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.playSound(StartActivity.this, R.raw.tick);
				Utils.trackEvent("StartActivity", "StartMixActivity");
				
				PrefsUtils.removeSavedAlpha(StartActivity.this);
				startActivity(new Intent(StartActivity.this, MixActivity.class));
			}
		});
		startBtn.setSoundEffectsEnabled(false);
		
		imgTop = (ImageView) findViewById(R.id.start_imgTop);
		imgBottom = (ImageView) findViewById(R.id.start_imgBottom);
		imgTop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.playSound(StartActivity.this, R.raw.tick);
				Utils.trackEvent("StartActivity","EditTopImage");
				
				Intent i = new Intent(StartActivity.this, SelectPicActivity.class);
				// Which stored picture counts as top depends on the swap flag: with the flag false
				// the upper view sends true, and with it true it sends false. The bottom listener
				// below always sends the opposite value.
				i.putExtra(Const.TOP_IMAGE, !PrefsUtils.isFacesSwapped(StartActivity.this));
				startActivity(i);
			}
		});
		imgTop.setSoundEffectsEnabled(false);
		
		imgBottom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.playSound(StartActivity.this, R.raw.tick);
				Utils.trackEvent("StartActivity", "EditBottomImage");
				
				Intent i = new Intent(StartActivity.this, SelectPicActivity.class);
				i.putExtra(Const.TOP_IMAGE, PrefsUtils.isFacesSwapped(StartActivity.this));				
				startActivity(i);
			}
		});
		imgBottom.setSoundEffectsEnabled(false);
		
		frameTop = (ImageView) findViewById(R.id.start_frameTop);
		frameBottom = (ImageView) findViewById(R.id.start_frameBottom);
		frameTop.setImageResource(R.drawable.frame);
		frameBottom.setImageResource(R.drawable.frame);
		
		switchLeft = (ImageButton) findViewById(R.id.start_switchleft);
		switchRight = (ImageButton) findViewById(R.id.start_switchright);
		editBottom = (ImageView) findViewById(R.id.start_editBottom);
		editTop = (ImageView) findViewById(R.id.start_editTop);
		
		View.OnClickListener switchListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.playSound(StartActivity.this, R.raw.flip);
				Utils.trackEvent("StartActivity", "SwitchImages");

				// doSwitch exchanges the stored pictures; the display flag stays as it is.
				doSwitch();
			}
		};
		
		switchLeft.setOnClickListener(switchListener);
		switchRight.setOnClickListener(switchListener);
		switchLeft.setSoundEffectsEnabled(false);
		switchRight.setSoundEffectsEnabled(false);
		
		absLayout = (AbsoluteLayout) findViewById(R.id.start_absLay);
        // The listener is never removed, so it fires on every layout pass, and mMeasured is what
        // limits the work.
        final ViewTreeObserver vto = absLayout.getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener(
        		new ViewTreeObserver.OnGlobalLayoutListener() {

        			@Override
        			public void onGlobalLayout() {
        				// At this point the layout is complete and the
        				// dimensions of the layout and its child views are known.
        				if(!mMeasured) {
        					mMeasured =true;
        					doSizes();
        				}
        			}
        		}
        		);
        
        AppRater.app_launched(this);
               
        new SaleProcessor();
        SaleProcessor.process(this.getApplicationContext(), new SaleProcessor.SaleProcessorListener() {
			public void onSaleProcessError() {
			}

			public void onSaleProcessSuccess(String msg) {
				// An empty message shows no toast.
				if (msg.length() > 0) Toast.makeText(StartActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		});
	}
	
    @Override
    protected void onDestroy() {
    	// Releases the listener registered in onCreate.
    	sdlistener.unregister();
        super.onDestroy();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		Utils.disableAds(this);

		// A new helper is made on each resume; onPause disposes it and sets the field to null,
		// which the callbacks check before querying again.
		mHelper = new IabHelper(this, Const.getKey(this));
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) 
			{
				if (!result.isSuccess()) 
				{
					Log.d("!!!", "Problem setting up In-app Billing: " + result);
				} 
				else 
				{
					
					List<String> additionalSkuList = new ArrayList<String>();
					additionalSkuList.add("com.caltatia.vipgallery");
					additionalSkuList.add("com.caltatia.fsgallery");
					
					if (mHelper != null) {
						// This first query fetches details of the two listed products, and its
						// listener then starts the purchase query.
						mHelper.queryInventoryAsync(true, additionalSkuList, mQueryFinishedListener);
					}
				}
			}
		});
		
		Intent intent = getIntent();
		
		boolean eyesTop = false;
		boolean eyesBottom = false;
		// Only an intent whose MIME type contains "image/" and whose hash differs from the last
		// imported one is processed; the hash is stored only once a stream Uri is found.
		if(intent != null && 
				intent.getType() != null && 
				intent.getType().indexOf("image/") != -1 && 
				hashOfPrevIntent != intent.hashCode() ) {
			
			Uri receivedUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if(receivedUri != null) {
				hashOfPrevIntent = intent.hashCode();
				ContentResolver cr = getContentResolver();
				
				try {
					InputStream is = cr.openInputStream(receivedUri);
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					is.close();
					
					// The preference picks the slot for the shared image, and the matching flag
					// makes the picker open for that slot with eye recognition after loadImages.
					if(PrefsUtils.saveReceivedImageAsTop(this)) {
						CaltaTiaServices.getInstance(this).saveTopPictBmp(this, bitmap);
						eyesTop = true;
					} else {
						CaltaTiaServices.getInstance(this).saveBottomPictBmp(this, bitmap);
						eyesBottom = true;
					}
					
					// The bitmap is recycled once the service has stored it.
					bitmap.recycle();
				}catch(Exception e) {
					// Any failure while opening, decoding or saving shows the message and leaves
					// both flags false, so no picker opens.
					Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}

		// Reloads both pictures, since onPause recycled the previous ones.
		loadImages();
		
		// Lets the next layout pass run doSizes again.
		mMeasured = false;
		
		if(eyesTop)
			startSelectPictWithEyes(true);
		
		if(eyesBottom)
			startSelectPictWithEyes(false);
	}

	private void startSelectPictWithEyes(boolean isTop) {
		Utils.trackEvent("StartActivity", "ImageIncomingFromOutside");
		
		Intent i = new Intent(StartActivity.this, SelectPicActivity.class);
		i.putExtra(Const.EYES_RECOGNITION, true);
		i.putExtra(Const.TOP_IMAGE, isTop);
		startActivity(i);
	}

	private void loadImages() {
		// The upper view gets getTopBitmap, and after swap the same call supplies the picture for
		// the lower view.
		FaceMatcher fm = CaltaTiaServices.getInstance(this).getFaceMatcher(this);
		bmpTop = fm.getTopBitmap();
		imgTop.setImageBitmap(bmpTop);
		frameTop.setVisibility(View.VISIBLE);
		fm.swap();
		bmpBottom = fm.getTopBitmap();
		imgBottom.setImageBitmap(bmpBottom);
		frameBottom.setVisibility(View.VISIBLE);
		switchLeft.setVisibility(View.VISIBLE);
		switchRight.setVisibility(View.VISIBLE);
		editBottom.setVisibility(View.VISIBLE);
		editTop.setVisibility(View.VISIBLE);
		fm.recycle();
	}
	
	private void doSwitch() {
		
		// Recycles the bitmaps the views show and clears the views before the service switches the
		// stored pictures; loadImages then reads both in their new slots. Each drawable is cast to
		// BitmapDrawable, matching how loadImages sets them with setImageBitmap.
		Drawable drTop = imgTop.getDrawable();
		if(drTop != null) {
			BitmapDrawable dr = (BitmapDrawable)drTop;
			dr.getBitmap().recycle();
		}
		
		imgTop.setImageBitmap(null);
		Drawable drBottom = imgBottom.getDrawable();
		if(drBottom != null) {
			BitmapDrawable dr = (BitmapDrawable)drBottom;
			dr.getBitmap().recycle();
		}
		
		imgBottom.setImageBitmap(null);
		CaltaTiaServices.getInstance(this).switchBottomTop(this);
			
		loadImages();
	}
	
	private void doSizes() {
		
		int screenWidth = absLayout.getWidth();
		int screenHeight = absLayout.getHeight();
		
		// The picture box starts at half the layout width and two thirds of its height before the
		// 4:3 fit is applied.
		int picWidth = screenWidth / 2;
		int picHeight = screenHeight * 2 / 3;
		
		int[] sizesArr = Utils.getFit43Width(picWidth, picHeight);
		picWidth = sizesArr[0];
		picHeight = sizesArr[1];
				 		
		// Margins are 1/12 of each dimension. On a 1200x720 layout that is 100 px across and 60 px
		// down, so the top picture starts at (100,60) and the bottom one starts at x=500 and ends
		// 60 px above the bottom edge.
		int margin = 12;
		
		// Frames reach this far past each picture on every side, so each frame is 2*offset larger
		// and shifted up and left by offset.
		int frameBorderOffset = Utils.dptopx(this, 10);
		
		imgTop.setLayoutParams(new AbsoluteLayout.LayoutParams(picWidth, picHeight, screenWidth/margin, screenHeight/margin));
		imgBottom.setLayoutParams(new AbsoluteLayout.LayoutParams(picWidth, picHeight, screenWidth/2-screenWidth/margin, screenHeight-picHeight-screenHeight/margin));
		frameTop.setLayoutParams(new AbsoluteLayout.LayoutParams(picWidth+(2*frameBorderOffset), picHeight+(2*frameBorderOffset), screenWidth/margin-frameBorderOffset, screenHeight/margin-frameBorderOffset));
		frameBottom.setLayoutParams(new AbsoluteLayout.LayoutParams(picWidth+(2*frameBorderOffset), picHeight+(2*frameBorderOffset), screenWidth/2-screenWidth/margin-frameBorderOffset, screenHeight-picHeight-screenHeight/margin-frameBorderOffset));
		// Edit icons keep their measured size and sit at the lower left corner of each frame,
		// pushed 3 dp further out.
		editTop.setLayoutParams(new AbsoluteLayout.LayoutParams(editTop.getWidth(), editTop.getHeight(), screenWidth/margin-frameBorderOffset-Utils.dptopx(this, 3), screenHeight/margin+picHeight-editTop.getHeight()+frameBorderOffset+Utils.dptopx(this, 3)));
		editBottom.setLayoutParams(new AbsoluteLayout.LayoutParams(editBottom.getWidth(), editBottom.getHeight(), screenWidth/2-screenWidth/margin-frameBorderOffset-Utils.dptopx(this, 3), screenHeight-picHeight-screenHeight/margin+picHeight-editBottom.getHeight()+frameBorderOffset+Utils.dptopx(this, 3)));
		
		// Each call moves a child to the end of the drawing order. The top group therefore ends up
		// over the bottom group, and within each group the frame covers the picture and the edit
		// icon covers the frame.
		absLayout.bringChildToFront(imgBottom);
		absLayout.bringChildToFront(frameBottom);
		absLayout.bringChildToFront(editBottom);
		absLayout.bringChildToFront(imgTop);
		absLayout.bringChildToFront(frameTop);
		absLayout.bringChildToFront(editTop);
		
		// Switch buttons are capped by the free space. Horizontally that is half the width minus
		// two margins (400 px on a 1200 px layout); vertically it is what the bottom picture and
		// two margins leave.
		int switchSideX = Math.min(switchLeft.getWidth(), screenWidth/2 - screenWidth * 2 / margin);
		int switchSideY = Math.min(switchLeft.getHeight(), screenHeight - picHeight - screenHeight * 2 / margin);
		switchLeft.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The left button sits just below the top picture at the left margin, and the right button
		// sits just above the bottom picture at the right margin.
		switchLeft.setLayoutParams(new AbsoluteLayout.LayoutParams(switchSideX, switchSideY, screenWidth/margin, screenHeight/margin*2+picHeight));
		switchRight.setScaleType(ImageView.ScaleType.FIT_CENTER);
		switchRight.setLayoutParams(new AbsoluteLayout.LayoutParams(switchSideX, switchSideY, screenWidth-switchSideX-screenWidth/margin, screenHeight-picHeight-screenHeight/margin*2-switchSideY));
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Views are cleared before recycling so they never draw a recycled bitmap; both fields are
		// set again by loadImages in onResume.
		imgTop.setImageBitmap(null);
		imgBottom.setImageBitmap(null);
		bmpTop.recycle();
		bmpTop = null;
		bmpBottom.recycle();
		bmpBottom = null;
		// These stay hidden until loadImages shows them again.
		frameTop.setVisibility(View.INVISIBLE);
		frameBottom.setVisibility(View.INVISIBLE);
		switchLeft.setVisibility(View.INVISIBLE);
		switchRight.setVisibility(View.INVISIBLE);
		editBottom.setVisibility(View.INVISIBLE);
		editTop.setVisibility(View.INVISIBLE);
		
		// Disposed here, so callbacks arriving after the pause find a null helper and start no
		// further query.
		if (mHelper != null) mHelper.dispose();
		mHelper = null;		
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Makes the first layout after a restart run doSizes.
		mMeasured = false;
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	IabHelper mHelper;
	
	//Get all SKU's detail
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			// Prices are stored only for products present in the result, and afterwards the
			// purchase query runs if the helper still exists.
			if (result.isFailure()) {
				// Handle failure
				Log.d("!!!", "Problem setting up In-app Billing: " + result);
			} else {
				if (inventory!=null && inventory.getSkuDetails("com.caltatia.vipgallery")!=null) CaltaTiaServices.vipPrice = inventory.getSkuDetails("com.caltatia.vipgallery").getPrice();
				if (inventory!=null && inventory.getSkuDetails("com.caltatia.fsgallery")!=null) CaltaTiaServices.galleryPrice = inventory.getSkuDetails("com.caltatia.fsgallery").getPrice();

				//update purchase status
				if (mHelper == null) {
					Log.d("!!!", "mHelper is not accessible");
				} else
					if (mHelper != null) mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		}
	};
	
	//Get all sales status SKU's
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			if (result.isFailure()) {
				// Handle failure
				Log.d("!!!", "Problem setting up In-app Billing: " + result);
			} else {
				// Saves whether each of the two products has been bought.
				PrefsUtils.saveG(StartActivity.this, inventory.hasPurchase("com.caltatia.fsgallery"));
				PrefsUtils.saveV(StartActivity.this, inventory.hasPurchase("com.caltatia.vipgallery"));
			}

			// Runs on failure too, so the flags fall back to the last values saved in preferences.
			CaltaTiaServices.setG(PrefsUtils.loadG(StartActivity.this));
			CaltaTiaServices.setV(PrefsUtils.loadV(StartActivity.this));
		}
	};

	//MENU
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}
	
	/* Handles item selections */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        
        // Only the about item is handled here; any other item goes to the default handling.
        if (item.getItemId() == R.id.about) {
        	Intent intent = new Intent(this, AboutActivity.class);
        	startActivity(intent);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
	
}
