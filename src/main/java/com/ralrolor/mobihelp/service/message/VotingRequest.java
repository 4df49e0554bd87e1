package com.ralrolor.mobihelp.service.message;

import com.ralrolor.mobihelp.core.json.JsonClass;
import com.ralrolor.mobihelp.core.json.JsonGetter;
import com.ralrolor.mobihelp.core.json.JsonSetter;

/**
 * Votes on one article. vote defaults to false when not set.
 */
@JsonClass(name = "VotingRequest")
public class VotingRequest implements Request {
    private String articleId;
    /**
     * Just a boolean; the code here gives it no further meaning.
     */
    private boolean vote;

    public VotingRequest() {
    }

    @JsonSetter(name = "articleId")
    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    @JsonGetter(name = "articleId")
    public String getArticleId() {
        return articleId;
    }

    @JsonGetter(name = "vote")
    public boolean isVote() {
        return vote;
    }

    @JsonSetter(name = "vote")
    public void setVote(boolean vote) {
        this.vote = vote;
    }
}
