package com.ralrolor.mobihelp.activity;

class ScrollToTopRunnable implements Runnable {
    final ArticleWebViewClient parent;

    ScrollToTopRunnable(ArticleWebViewClient parent){
        this.parent = parent;
    }

    @Override
    public void run() {
        // Scrolls to one pixel from the top, not to 0.
        parent.activity.articleWebView.scrollTo(0, 1);
    }
}
