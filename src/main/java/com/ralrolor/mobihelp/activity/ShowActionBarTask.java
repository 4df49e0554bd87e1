/*
 * Scrolls the activity's article web view one pixel down from its current position.
 */
package com.ralrolor.mobihelp.activity;

class ShowActionBarTask implements Runnable {
	final SolutionArticleActivity activity;

	ShowActionBarTask(SolutionArticleActivity activity){
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.articleWebView.scrollBy(0, 1);
	}
}
