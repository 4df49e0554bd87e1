/*
 * Sends a thumbs-up or thumbs-down for a help article with a PUT request. When the reply has a
 * true "success" field, the vote is recorded locally through VoteStatusChecker and an
 * ArticleVotedAction event is sent, and a false field sends an error event instead. A blank
 * article id or no network returns without any request or event.
 */
package com.ralrolor.mobihelp.service.action;

import android.util.Log;

import com.ralrolor.mobihelp.data.ApiRequest;
import com.ralrolor.mobihelp.data.ApiResponse;
import com.ralrolor.mobihelp.data.HttpMethod;
import com.ralrolor.mobihelp.data.MobihelpSettings;
import com.ralrolor.mobihelp.data.MobihelpUtils;
import com.ralrolor.mobihelp.data.VoteStatusChecker;
import com.ralrolor.mobihelp.service.message.Request;
import com.ralrolor.mobihelp.service.message.VotingRequest;

import org.json.JSONException;

public class VoteArticleAction extends BaseActionHandler {

	@Override
	public void initialize() {
	}

	@Override
	public void handle(Request request) {
		VotingRequest vr = (VotingRequest) request;
		String articleId = vr.getArticleId();
		boolean isThumbsUp = vr.isVote();
		try {
			if(articleId == null || articleId.isEmpty() || !MobihelpUtils.isNetworkAvailable(getContext(), false)){
				return;
			}
			String url = "mobihelp/articles/" + articleId
					+ (isThumbsUp ? "/thumbs_up?format=json&pt=android&sv=1.5.4" : "/thumbs_down?format=json&pt=android&sv=1.5.4");
			ApiRequest apiRequest = new ApiRequest(url);
			apiRequest.setDefaults();

			// The API key is optional here, so a device with no stored key still votes with only
			// the defaults set above.
			if (!getSettings().getApiKey().isEmpty()) {
				apiRequest.addApiKey();
			}

			ApiResponse apiResponse = MobihelpSettings.INSTANCE.execute(
					apiRequest, HttpMethod.PUT);
			// An invalid response or an invalid configuration ends with no event. A missing
			// "success" key throws JSONException, which is only logged, so no event is sent then
			// either.
			if (apiResponse.isValid() && !apiResponse.isInvalidConfiguration()) {
				if (apiResponse.getJsonObject().getBoolean("success")) {
					VoteStatusChecker voteChecker = new VoteStatusChecker(
							getContext());
					voteChecker.saveVote(articleId, isThumbsUp);
					sendSimpleEvent(
							"com.ralrolor.mobihelp.actions.ArticleVotedAction",
							"Vote sent Sucessfully");
				} else {
					sendErrorEvent("com.ralrolor.mobihelp.actions.ArticleVotedAction",
							"Vote Failed");
				}
			}
		} catch (JSONException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		}
	}
}
