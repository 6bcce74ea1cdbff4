/*
 * Decides at app start whether to ask the user to rate the app and, for beta builds, whether to
 * send them to the release version, keeping counters and flags in two preference files.
 * app_launched runs the rating check on every call and the release check only when Utils.isBeta is
 * true. The rating dialog writes to the same "apprater" preferences that the check reads: "later"
 * moves the reminder date forward and "no" sets the flag that ends later rating checks.
 */
package com.caltatia.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltatia.android.R;

public class AppRater {
	private final static String APP_RELEASE_PNAME = "com.caltatia.android";
	private final static int DAYS_UNTIL_PROMPT = 3;//Min number of days
	private final static int LAUNCHES_UNTIL_PROMPT = 7;//Min number of launches
	/**
	 * Converted to milliseconds in int arithmetic below; 3 days is 259,200,000 ms, and more than
	 * 24 days would overflow an int.
	 */
	private final static int DAYS_UNTIL_REMIND = 3;//Min number of days 
	

	public static void app_launched(Activity actCtx) {
		checkShowRateDialog(actCtx);
		if(Utils.isBeta(actCtx)){
			checkShowReleaseVersionDialog(actCtx);
		}
	}
	
	/**
	 * Counts this launch and, on the first launch, sets the reminder date three days ahead. The
	 * dialog shows once the count reaches 7 and that date has passed, and again on each launch
	 * after that until "later" writes a new date or "no" sets the stop flag.
	 */
	private static void checkShowRateDialog(final Activity actCtx){
		SharedPreferences prefs = actCtx.getSharedPreferences("apprater", 0);
		if (prefs.getBoolean("dontshowagain", false)) { return ; }

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Set the reminder date on first launch
		Long date_when_remind = prefs.getLong("date_when_remind", 0);
		if (date_when_remind == 0) {
			date_when_remind = System.currentTimeMillis() + DAYS_UNTIL_REMIND * 24 * 60 * 60 * 1000;
			editor.putLong("date_when_remind", date_when_remind);
		}

		// Wait at least n days before opening, launches until prompt
		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			if (System.currentTimeMillis() >= date_when_remind) {
				showRateDialog(actCtx);
			}
		}
		
		// Saves the counter and date whether or not the dialog was shown; the dialog's own editor
		// commits only when a button is pressed.
		editor.commit();
	}
	
	/**
	 * The count is read before it is incremented, so with stored values 0, 7 and 14 the dialog
	 * appears on the 1st, 8th and 15th beta launch.
	 */
	private static void checkShowReleaseVersionDialog(final Activity actCtx){
		SharedPreferences prefs = actCtx.getSharedPreferences("releaseVersion", 0);
		if (prefs.getBoolean("dontshowagain", false)) { return ; }

		SharedPreferences.Editor editor = prefs.edit();

		// Get the launch count and show dialog every N launches
		long launch_count = prefs.getLong("launch_count", 0);

		if(launch_count % 7 == 0)
			showReleaseVersionDialog(actCtx);
		
		editor.putLong("launch_count", launch_count+1);
		
		editor.commit();
	}
	
	private static void showReleaseVersionDialog(final Activity actCtx){
		// Not cancelable, so only its two buttons close it; the positive one opens the store page
		// of the release package, not the running one.
		AlertDialog.Builder builder = new AlertDialog.Builder(actCtx);
	    builder.setMessage(R.string.releaseversiondialogmessage)
	           .setCancelable(false)
	           .setIcon(R.drawable.icon)
	           .setTitle(R.string.releaseversiondialogtitle)
	           .setPositiveButton(R.string.releaseversiondialogoklabel, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.dismiss();
	                    Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse("market://details?id=" + APP_RELEASE_PNAME));
						// With no store app to open the link, the dialog just closes.
						try {
							actCtx.startActivity(intent);
						} catch (ActivityNotFoundException e) {}
	               }
	           })
	           .setNegativeButton(R.string.releaseversiondialognolabel, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });
	    AlertDialog alert = builder.create();
	    alert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
	    alert.show();
	}

	public static void showRateDialog(final Activity actCtx) {
		SharedPreferences prefs = actCtx.getSharedPreferences("apprater", 0);
		final SharedPreferences.Editor editor = prefs.edit();
		
		final Dialog dialog;

		// Theme_DeviceDefault_Dialog exists only from API 14, so older devices get the default
		// dialog theme.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new Dialog(actCtx);
		} else {
			dialog = new Dialog(actCtx, android.R.style.Theme_DeviceDefault_Dialog);
		}

		dialog.setTitle(R.string.rateapptitle);

		LinearLayout ll = new LinearLayout(actCtx);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView tv = new TextView(actCtx);
		tv.setText(R.string.rateapptext);
		DisplayMetrics metrics = actCtx.getResources().getDisplayMetrics();
		// 240 dp in pixels: at density 2.0 this is 480 px. The padding below is in raw pixels.
		int width = (int) (240 * metrics.density);
		tv.setWidth(width);
		tv.setPadding(10, 0, 10, 20);
		ll.addView(tv);

		Button b1 = new Button(actCtx);
		b1.setText(R.string.rateappyes);
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If starting the store activity throws, the exception is dropped before dismiss()
				// runs, so the dialog stays open.
				try{
					String appPackageName = actCtx.getPackageName();
					actCtx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
					dialog.dismiss();
				}catch(Exception e){}
			}
		});
		ll.addView(b1);

		Button b2 = new Button(actCtx);
		b2.setText(R.string.rateapplater);
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Waiting some more before open it again
	    		long date_when_remind = System.currentTimeMillis() + DAYS_UNTIL_REMIND * 24 * 60 * 60 * 1000;
	    		editor.putLong("date_when_remind", date_when_remind);
	    		editor.commit();
				dialog.dismiss();
			}
		});
		ll.addView(b2);

		Button b3 = new Button(actCtx);
		b3.setText(R.string.rateappno);
		b3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editor != null) {
					// Makes checkShowRateDialog return at once on every later launch.
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		ll.addView(b3);

		dialog.setContentView(ll);        
		dialog.show();        
	}
}
