/*
 * A WebView that builds and owns its own layout, hosted by callers through getLayout. init
 * inflates a screen layout with a main content frame and a fullscreen container, puts this view in
 * the main frame, and wraps the screen in wrapperLayout. VideoChromeClient shares the customView,
 * fullscreenContainer and customViewCallback fields to swap the page for a fullscreen custom view
 * and back. On each scroll, the distance left to the content's end is compared with a threshold,
 * and the listener hears onBottomReached or onBottomLeft once per crossing, tracked by nearEnd.
 */
package com.ralrolor.mobihelp.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.data.ApiLevelChecker;

public class ArticleWebView extends WebView {
    Context mContext;
    public ArticleViewCallbacks listener = null;
    private int thresholdDp = 0;
    private boolean nearEnd = false;

    public ArticleWebView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Keeps the VideoView only before API 14 and when the fullscreen view's focused child is one,
     * so pauseVideo can pause it.
     */
    @SuppressLint("NewApi")
    final void captureVideoView(View view) {
        if(ApiLevelChecker.isBeforeApi14() && view instanceof FrameLayout){
            if(((FrameLayout)view).getFocusedChild() instanceof VideoView)
                videoView = (VideoView) ((FrameLayout)view).getFocusedChild();
        }
    }

    private FrameLayout wrapperLayout, screenLayout;
    private FrameLayout mainContent;
    private VideoView videoView;

    @SuppressLint("SetJavaScriptEnabled")
    private void init(Context context) {
        mContext = context;
        wrapperLayout = new FrameLayout(mContext);

        // Inflated with no parent, so the layout is sized only by the match-parent params it is
        // added with below.
        screenLayout = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.mobihelp_custom_webview_screen, null);
        mainContent = (FrameLayout) screenLayout.findViewById(R.id.main_content);
        fullscreenContainer = (FrameLayout) screenLayout.findViewById(R.id.fullscreen_custom_content);
        wrapperLayout.addView(screenLayout, fullScreenParams);

        WebSettings settings = getSettings();

        settings.setAppCacheEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSaveFormData(true);

        // Kept in a field so hideCustomView can call it directly.
        chromeClient = new VideoChromeClient(this);
        setWebChromeClient(chromeClient);
        setWebViewClient(new WebViewClient());
        // This view now has a parent here, so callers must add getLayout() to their hierarchy, not
        // the web view itself.
        mainContent.addView(this,fullScreenParams);

        density = getResources().getDisplayMetrics().density;
        // A zero density falls back to 1 so the content height and threshold below are not both
        // scaled to 0.
        if (density == 0) density = 1;
    }

    /**
     * thresholdDp is in dp; while listener is null, scroll changes fire no callbacks.
     */
    public void setScrollListener( ArticleViewCallbacks callbacks, int thresholdDp ) {
        listener = callbacks;
        this.thresholdDp = thresholdDp;
    }

    public FrameLayout getLayout(){
        return wrapperLayout;
    }


    private float density;
    private int scrollPosition, viewHeight, scrollThreshold, scaledContentHeight;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history only when no fullscreen view is shown and history exists;
        // otherwise default key handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && customView == null && canGoBack()) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener == null) return;

        // Example: content height 1000 and density 2 give 2000; view height 800 and t 1150 leave
        // scrollPosition 50, and thresholdDp 100 gives a threshold of 100*2*0.4 = 80.
        scaledContentHeight = (int)(getContentHeight() * density);
        viewHeight = getMeasuredHeight();
        scrollPosition = scaledContentHeight - t - viewHeight;

        scrollThreshold = (int)((thresholdDp * density) * 0.4);

        // With the numbers above, 50 <= 80 fires onBottomReached once; nearEnd blocks repeats
        // until the position rises above 80 again.
        if (scrollPosition <= scrollThreshold && (!nearEnd)) {
            listener.onBottomReached();
            nearEnd = true;
        }

        // Checked after the first test, and only one of the two can run per call, because this
        // needs a position above the threshold.
        if (nearEnd && (scrollPosition > scrollThreshold)) {
            listener.onBottomLeft();
            nearEnd = false;
        }
    }



    /**
     * Non-null only while VideoChromeClient shows a fullscreen custom view; it sets and clears
     * this field.
     */
    View customView;
    FrameLayout fullscreenContainer;
    WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Shared by the screen layout, this view and each custom view, all of which fill their parent.
     */
    static final FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    private VideoChromeClient chromeClient;

    public boolean isCustomViewShown(){
        return customView != null;
    }

    public void hideCustomView(){
        // Does nothing when no custom view is shown.
        chromeClient.onHideCustomView();
    }

    public void pauseVideo() {
        if(videoView != null)
            videoView.pause();
    }
}
