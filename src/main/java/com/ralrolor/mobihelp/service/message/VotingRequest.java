/*
 * Records a vote on one article, carrying the article id and a boolean vote as JSON fields.
 */
package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.data.json.JsonClass;
import com.ralrolor.mobihelp.data.json.JsonGetter;
import com.ralrolor.mobihelp.data.json.JsonSetter;

@JsonClass("VotingRequest")
public class VotingRequest implements Request {
    private String articleId;
    /**
     * Defaults to false, so isVote returns false when the vote was never set.
     */
    private boolean vote;

    public VotingRequest() {
    }

    @JsonSetter("articleId")
    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    @JsonGetter("articleId")
    public String getArticleId() {
        return articleId;
    }

    @JsonGetter("vote")
    public boolean isVote() {
        return vote;
    }

    @JsonSetter("vote")
    public void setVote(boolean vote) {
        this.vote = vote;
    }
}
