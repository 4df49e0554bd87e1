/*
 * Loads the unread message count and passes it to the activity. An UnreadCountLoader produces the
 * value, onLoadFinished casts it to Integer, and onCountLoaded turns null into 0 before calling
 * updateUnreadCount.
 */
package com.ralrolor.mobihelp.activity;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.ralrolor.mobihelp.d.UnreadCountLoader;

/**
 * LoaderManager callbacks.
 *
 */
@SuppressWarnings("unchecked")
class UnreadCountCallbacks implements LoaderManager.LoaderCallbacks {

    final SolutionArticleListActivity activity;
    UnreadCountCallbacks(final SolutionArticleListActivity activity) {
        this.activity = activity;
    }

    /**
     * Hands the loaded count to the activity; a null result counts as 0.
     */
    public void onCountLoaded(final Loader loader, final Integer count) {
        activity.updateUnreadCount(count == null ? 0 : count);
    }

    @Override
    public Loader onCreateLoader(final int id, final Bundle args) {
        return new UnreadCountLoader(activity);
    }

    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        // The data must be an Integer or null; any other type throws ClassCastException.
        onCountLoaded(loader, (Integer) data);
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        // do nothing.
    }
}
