package com.ralrolor.mobihelp;

/**
 * What the app passes to start the SDK (through an InitializeRequest): where the helpdesk is, the
 * app's credentials there and the SDK options.
 */
public class MobihelpConfig {

    /**
     * Which contact details the new-ticket form asks for; stored by name under FEEDBACK_TYPE.
     */
    public enum FeedbackType {
        NAME_AND_EMAIL, EMAIL_ONLY, ANONYMOUS
    }

    private final String domain;
    private final String appId;
    private final String appSecret;
    private boolean autoReplyEnabled = false;

    public MobihelpConfig(String domain, String appId, String appSecret) {
        this.domain = domain;
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public String getDomain() {
        return domain;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public FeedbackType getFeedbackType() {
        return FeedbackType.NAME_AND_EMAIL;
    }

    public boolean getPrefetchSolutions() {
        return true;
    }

    public boolean isAutoReplyEnabled() {
        return autoReplyEnabled;
    }

    public void setAutoReplyEnabled(boolean autoReplyEnabled) {
        this.autoReplyEnabled = autoReplyEnabled;
    }

    /**
     * -1: never prompt for a review.
     */
    public int getLaunchCountForReviewPrompt() {
        return -1;
    }

    /**
     * Empty: the store page of the app's package is used.
     */
    public String getAppStoreReviewUrl() {
        return "";
    }

    public boolean isEnhancedPrivacyModeEnabled() {
        return false;
    }
}
