/*
 * Web client for a SolutionArticleActivity's article view. When a page finishes it cross-fades the
 * content and, half a second later, scrolls the view to offset 1. On API 11 and up, requests whose
 * URL holds mobihelp_assets are served from class resources. Links other than video sites are
 * opened in an external app with ACTION_VIEW.
 */
package com.ralrolor.mobihelp.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.URLConnection;

class ArticleWebViewClient extends WebViewClient {
	final SolutionArticleActivity activity;

	ArticleWebViewClient(SolutionArticleActivity activity) {
		this.activity = activity;
	}

	private boolean isVideoUrl(String url){
		// Lower-cased so the host match ignores case.
		url = url.toLowerCase();
		return url.contains("youtube.") || url.contains("vimeo.");
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		activity.crossFadeContent();
        activity.articleWebView.postDelayed( new ScrollToTopRunnable(this), 500);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		String fileName;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The index must be above 0, so a URL that begins with the marker is not intercepted.
			int index = url.indexOf("mobihelp_assets");
			if (index > 0) {
				// Starting one character early keeps the preceding slash; for
				// ".../x/mobihelp_assets/a.css" this gives "/mobihelp_assets/a.css", a path from
				// the class path root.
				fileName = url.substring(index - 1, url.length());
				InputStream inputStream = getClass().getResourceAsStream(fileName);
				String mimeType = URLConnection.guessContentTypeFromName(url);
				if(inputStream != null)
					return new WebResourceResponse(mimeType, "utf-8", inputStream);
			}
		}
		// Null lets the WebView load the request itself, as it does for a missing resource.
		return null;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Video pages load inside the web view.
		if(isVideoUrl(url))
			return false;
		
		try{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(intent);
			return true;
		}catch (ActivityNotFoundException e){
			Log.d("MOBIHELP", "Content Not Supported - "+url);
		}
		return false;
	}
}
