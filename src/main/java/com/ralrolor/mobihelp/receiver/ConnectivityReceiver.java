package com.ralrolor.mobihelp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralrolor.mobihelp.data.MobihelpUtils;
import com.ralrolor.mobihelp.service.helper.RequestHelper;
import com.ralrolor.mobihelp.service.message.Request;
import com.ralrolor.mobihelp.service.message.RetryMessagesRequest;

public class ConnectivityReceiver extends BroadcastReceiver {

	/**
	 * Static, so the debounce holds across receiver instances; starting at 0 lets the first event
	 * through.
	 */
	private static long lastReconnectTime;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (MobihelpUtils.isNetworkAvailable(context, false)) {
			long now = System.currentTimeMillis();
			long gap = now - lastReconnectTime;
			// Events within 500 ms of the last accepted one are dropped, so a burst queues one
			// retry.
			if(gap > 500){
				lastReconnectTime = now;
				Log.d("MOBIHELP", "Reconnecting to Network Retrying messages");
				Request request = new RetryMessagesRequest();
				RequestHelper.sendToService(context, request);
			}
			
		}else{
			Log.d("MOBIHELP", "Network state changed but no connection");
		}
	}
	
}
