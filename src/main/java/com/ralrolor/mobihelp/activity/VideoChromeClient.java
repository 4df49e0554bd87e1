/*
 * Chrome client owned by an ArticleWebView. It swaps the page for HTML5 fullscreen custom views
 * and back by writing the web view's customView, customViewCallback and fullscreenContainer. It
 * also asks the user about geolocation, and passes page progress and title to the hosting
 * activity.
 */
package com.ralrolor.mobihelp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralrolor.mobihelp.R;

class VideoChromeClient extends WebChromeClient {
	final ArticleWebView webView;
	VideoChromeClient(ArticleWebView webView){
		this.webView = webView;
	}

	private View loadingView;

	@SuppressLint("InflateParams")
	@Override
	public View getVideoLoadingProgressView() {
		// Inflated once and reused for every video load.
		if (loadingView == null) {
			LayoutInflater inflater = LayoutInflater.from(webView.mContext);
			loadingView = inflater.inflate(R.layout.mobihelp_video_loading, null);

		}
		return loadingView;
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(final String origin,
			final GeolocationPermissions.Callback callback) {
		// Without a live activity there is no window for a dialog, so location is denied at once.
		if (!(webView.mContext instanceof Activity) || ((Activity) webView.mContext).isFinishing()) {
			callback.invoke(origin, false, false);
			return;
		}
		// Each dialog outcome invokes the callback: OK allows, and Cancel or dismissing denies;
		// false for retain means the choice is not remembered.
		new AlertDialog.Builder(webView.mContext)
				.setMessage(origin + " wants to use your location.")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.invoke(origin, true, false);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.invoke(origin, false, false);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						callback.invoke(origin, false, false);
					}
				})
				.show();
	}

	@Override
	public void onHideCustomView() {
		// Can be called when nothing is shown; it then does nothing.
		if (webView.customView == null)
			return;
		// Hide the custom view.
		webView.customView.setVisibility(View.GONE);
		// Remove the custom view from its container.
		webView.fullscreenContainer.removeView(webView.customView);
		// Clearing this lets onKeyDown handle back again and makes isCustomViewShown false.
		webView.customView = null;
		webView.fullscreenContainer.setVisibility(View.GONE);
		webView.customViewCallback.onCustomViewHidden();
		// Show the content view.
		webView.setVisibility(View.VISIBLE);
		webView.goBack();
		webView.listener.onFullscreenExited();
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		((Activity) webView.mContext).getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*100);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		if (webView.mContext instanceof Activity)
			((Activity) webView.mContext).setTitle(title);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		webView.listener.onFullscreenEntered();
		// if a view already exists then immediately terminate the new one
		webView.setVisibility(View.GONE);
		// While a custom view is already shown, the new one is rejected through its own callback.
		if (webView.customView != null) {
			callback.onCustomViewHidden();
			return;
		}
		view.setBackgroundColor(Color.BLACK);
		// Same match-parent params the screen uses, so the view fills the container.
		webView.fullscreenContainer.addView(view, ArticleWebView.fullScreenParams);
		webView.customView = view;
		webView.customViewCallback = callback;
		webView.fullscreenContainer.setVisibility(View.VISIBLE);

		// Before API 14, a focused VideoView is kept so pauseVideo can reach it.
		webView.captureVideoView(view);
	}
}
