/*
 * Sends a VotingRequest for the article, with true when the clicked view is the upvote button and
 * false for any other view. The voting view is hidden at once, without waiting for a reply.
 */
package com.ralrolor.mobihelp.activity;

import android.view.View;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.service.helper.RequestHelper;
import com.ralrolor.mobihelp.service.message.VotingRequest;

class VoteClickListener implements View.OnClickListener {
	final SolutionArticleActivity activity;

	VoteClickListener(SolutionArticleActivity activity){
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		VotingRequest request = new VotingRequest();
		request.setArticleId(activity.articleId);
		request.setVote(v.getId() == R.id.mobihelp_upvote);
		RequestHelper.sendToService(activity, request);
		activity.hideVotingView();
	}

}
