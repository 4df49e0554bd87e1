package com.ralrolor.mobihelp.data;

import android.app.Activity;
import android.content.Intent;

/**
 * The "need more help?" step after a filtered list of solutions: opens the contact form.
 */
public class SolutionDialog {
    private final Activity activity;
    private boolean clearStack;

    public SolutionDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * With true the contact form starts a new task, so back leaves the support screens.
     */
    public SolutionDialog setClearStack(boolean clearStack) {
        this.clearStack = clearStack;
        return this;
    }

    public void launch() {
        Intent intent = new Intent().setClassName(activity, "com.ralrolor.mobihelp.activity.FeedbackActivity");
        if (clearStack) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        activity.startActivity(intent);
    }
}
