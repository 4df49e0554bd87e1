/*
 * Registers a local broadcast receiver for the actions a subclass returns from getActions while
 * the activity is resumed, and unregisters it on pause; with no actions nothing is registered. The
 * receiver is built in the constructor around this activity, and onMobihelpResult is the hook
 * subclasses override.
 */
package com.ralrolor.mobihelp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public abstract class EventfulActionBarActivity extends BaseActionBarActivity {
	
	protected BroadcastReceiver receiver;
	private LocalBroadcastManager localBroadcastManager;
	
	public EventfulActionBarActivity(){
		super();
		receiver = new ActivityEventReceiver(this);
	}
	
	/**
	 * Created lazily from the application context on first use.
	 */
	private LocalBroadcastManager getLocalBroadcastManager(){
		if ( localBroadcastManager==null ){
			localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		}
		return localBroadcastManager;
	}
	
	protected void onMobihelpResult(Context context, Intent intent){
		//Do nothing
	}
	
	protected String[] getActions() { 
		return new String[0];
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Uses the same non-empty check as onResume, so unregistering happens only when a
		// registration was made.
		if ( getActions().length>0 ){
			getLocalBroadcastManager().unregisterReceiver(receiver);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(); 
		for (String action : getActions()) {
			filter.addAction(action);
		}
		if ( getActions().length>0 ){
			getLocalBroadcastManager().registerReceiver(receiver, filter);
		}
	}
}
