package com.ralrolor.mobihelp.d;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads from the SDK's database off the main thread, keeps the last result and loads again when
 * the DAOs notify a change under sqlite://com.ralrolor.mobihelp.model.
 */
public abstract class DbLoader<T> extends AsyncTaskLoader<T> {

    private static final Uri modelUri = Uri.parse("sqlite://com.ralrolor.mobihelp.model");
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private T data;

    protected DbLoader(Context context) {
        super(context);
        getContext().getContentResolver().registerContentObserver(modelUri, true, observer);
    }

    @Override
    public void deliverResult(T result) {
        data = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        getContext().getContentResolver().unregisterContentObserver(observer);
        data = null;
    }
}
