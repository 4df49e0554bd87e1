/*
 * Removes the progress view from layout once the fade-out ends, so it no longer takes space.
 */
package com.ralrolor.mobihelp.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class FadeOutListener extends AnimatorListenerAdapter {
	final SolutionArticleActivity activity;

	FadeOutListener(SolutionArticleActivity activity){
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		activity.progressView.setVisibility(View.GONE);
	}

}
