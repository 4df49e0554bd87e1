/*
 * Forwards each broadcast it receives, with its context and intent, to the owning
 * EventfulActionBarActivity's onMobihelpResult, and keeps no state of its own.
 */
package com.ralrolor.mobihelp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ActivityEventReceiver extends BroadcastReceiver {

	final EventfulActionBarActivity activity;

	ActivityEventReceiver(EventfulActionBarActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.onMobihelpResult(context, intent);
	}

}
