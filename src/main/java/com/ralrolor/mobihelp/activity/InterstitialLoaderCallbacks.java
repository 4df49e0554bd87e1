/*
 * Loader callbacks for an InterstitialActivity. They create a TagsLoader from the "tags" string
 * list in the loader bundle and pass the loaded list to the activity's onArticlesLoaded.
 */
package com.ralrolor.mobihelp.activity;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.ralrolor.mobihelp.loader.TagsLoader;

import java.util.ArrayList;
import java.util.List;

class InterstitialLoaderCallbacks implements LoaderManager.LoaderCallbacks{
    final InterstitialActivity activity;

    InterstitialLoaderCallbacks(InterstitialActivity activity){
        this.activity = activity;
    }

    public void onTagsLoaded(Loader loader, List articles){
        activity.onArticlesLoaded(articles);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle){
        if (bundle != null && bundle.containsKey("tags")) {
            ArrayList<String> tags = bundle.getStringArrayList("tags");
            return new TagsLoader(activity, tags);
        }
        // Returns null when the bundle is null or has no "tags" key.
        return null;    }

    @Override
    public void onLoadFinished(Loader loader, Object data){
        onTagsLoaded(loader, (List) data);
    }

    @Override
    public void onLoaderReset(Loader loader){}
}
