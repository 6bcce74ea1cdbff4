/*
 * Closes the given activity as soon as the system reports external storage unmounted, removed,
 * pulled out or being ejected. The constructor registers the receiver at once, so each instance
 * must later call unregister while its activity is still alive.
 */
package com.caltatia.android.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Finishes its activity when the external storage, where the pictures are kept, goes away.
 */
public class SDCardStateListener extends BroadcastReceiver {

	private final Activity activity;

	public SDCardStateListener(Activity activity) {
		this.activity = activity;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file: URI for the volume, and a filter with these actions but
		// no data scheme would not match them.
		filter.addDataScheme("file");
		activity.registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.finish();
	}

	public void unregister() {
		activity.unregisterReceiver(this);
	}
}
