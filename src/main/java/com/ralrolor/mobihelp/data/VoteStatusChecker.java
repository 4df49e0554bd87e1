/*
 * Records and checks votes on articles through AppSettings, keyed by article id.
 */
package com.ralrolor.mobihelp.data;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remembers which articles were voted on (CONFIG_VOTED_ARTICLES: article id to thumbs up).
 */
public class VoteStatusChecker {
    private final AppSettings settings;

    public VoteStatusChecker(Context context) {
        settings = new AppSettings(context);
    }

    public boolean isArticleVoted(String articleId) {
        // A null id reports false without reading the settings.
        return articleId != null && settings.getVotedArticles().has(articleId);
    }

    public void saveVote(String articleId, boolean thumbsUp) {
        // The vote is put into the object read from settings, and that object is stored back. A
        // second vote on the same article replaces the first.
        JSONObject votes = settings.getVotedArticles();
        try {
            votes.put(articleId, thumbsUp);
        } catch (JSONException e) {
            Log.e("MOBIHELP", "Exception occured", e);
        }
        settings.setVotedArticles(votes);
    }
}
