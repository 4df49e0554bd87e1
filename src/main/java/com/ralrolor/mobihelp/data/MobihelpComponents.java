/*
 * Fully qualified names of seven of the SDK's classes (five activities, one service and one
 * receiver), added to a raw list when an instance is built.
 */
package com.ralrolor.mobihelp.data;

import java.util.ArrayList;

@SuppressWarnings("rawtypes")
final class MobihelpComponents extends ArrayList {

    MobihelpComponents() {
        add("com.ralrolor.mobihelp.activity.FeedbackActivity");
        add("com.ralrolor.mobihelp.activity.TicketListActivity");
        add("com.ralrolor.mobihelp.activity.SolutionArticleListActivity");
        add("com.ralrolor.mobihelp.activity.SolutionArticleActivity");
        add("com.ralrolor.mobihelp.activity.ConversationActivity");
        add("com.ralrolor.mobihelp.service.MobihelpService");
        add("com.ralrolor.mobihelp.receiver.ConnectivityReceiver");
    }

}
