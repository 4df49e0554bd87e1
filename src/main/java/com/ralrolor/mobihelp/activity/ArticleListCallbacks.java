/*
 * Loads the solution category list through the support LoaderManager and copies the result into
 * the activity's shared state. onCreateLoader builds an ArticleListLoader, and onLoadFinished
 * forwards the untyped result to onArticlesLoaded. That method sets the empty-state flag, refills
 * the categories and sectionHeaders lists, gives the headers to the row adapter and shows the
 * list. A reset empties both lists and gives the adapter the empty header list.
 */
package com.ralrolor.mobihelp.activity;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.ralrolor.mobihelp.d.ArticleListLoader;

import java.util.List;

/**
 * LoaderManager callbacks.
 *
 */
@SuppressWarnings("unchecked")
class ArticleListCallbacks implements LoaderManager.LoaderCallbacks {

    final SolutionArticleListActivity activity;
    ArticleListCallbacks(final SolutionArticleListActivity activity) {
        this.activity = activity;
    }

    public void onArticlesLoaded(final Loader loader, final List articles) {
        // True only for a non-null empty result; a null result leaves the flag false, so the "no
        // solutions" state is not shown for it.
        activity.hasNoSolutions = (articles != null && articles.isEmpty());
        if (!activity.isSearchMode) {
            activity.refreshEmptyState();
        }
        activity.categories.clear();
        activity.sectionHeaders.clear();
        // A null result leaves both lists empty.
        if (articles != null) {
            activity.categories.addAll(articles);
            // The adapter shows the rows produced by buildSectionedList, not the raw loaded list,
            // while categories keeps the raw list.
            activity.sectionHeaders.addAll(SolutionArticleListActivity.buildSectionedList(articles));
        }
        activity.categoryRowAdapter.setRows(activity.sectionHeaders);
        activity.showCategoryList();
    }

    @Override
    public Loader onCreateLoader(final int id, final Bundle args) {
        return new ArticleListLoader(activity);
    }

    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        // The loader's result must be a List or null; any other type throws ClassCastException
        // here.
        onArticlesLoaded(loader, (List) data);
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        activity.categories.clear();
        activity.sectionHeaders.clear();
        activity.categoryRowAdapter.setRows(activity.sectionHeaders);
    }
}
