/*
 * Loads search, folder and tag-filtered article results and applies them to the activity's shared
 * article list and flags. onCreateLoader chooses the ArticleSearchLoader variant from the
 * arguments, and onLoadFinished passes the result to onSearchResultsLoaded. When a tag filter
 * finds nothing, the filter is dropped and the category loader is restarted instead. When it finds
 * exactly one article, the activity finishes and that article is opened. In all other cases the
 * article list is refilled and shown.
 */
package com.ralrolor.mobihelp.activity;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.ralrolor.mobihelp.b.Article;
import com.ralrolor.mobihelp.d.ArticleSearchLoader;

import java.util.List;

/**
 * LoaderManager callbacks.
 *
 */
@SuppressWarnings("unchecked")
class SearchLoaderCallbacks implements LoaderManager.LoaderCallbacks {

    final SolutionArticleListActivity activity;
    SearchLoaderCallbacks(final SolutionArticleListActivity activity) {
        this.activity = activity;
    }

    public void onSearchResultsLoaded(final Loader loader, final List<Article> articles) {
        if (!activity.isSearchMode) {
            activity.refreshEmptyState();
        }
        // Only a non-null empty list counts as "nothing found"; a null result takes the else
        // branch and sets hasNoSolutions to false.
        if (articles != null && articles.isEmpty()) {
            if (activity.hasFilterTags) {
                activity.hasFilterTags = false;
                activity.supportInvalidateOptionsMenu();
                // Restarting loader id 111 with the category callbacks reloads the plain category
                // list. The return skips all the list updates below, so the old articles stay in
                // place until that load finishes.
                activity.getSupportLoaderManager().restartLoader(111, null, activity.categoriesLoaderCallbacks);
                activity.supportInvalidateOptionsMenu();
                return;
            } else {
                activity.hasNoSolutions = true;
            }
        } else {
            // A single hit from a tag filter finishes the activity and opens the article directly.
            // The id must be numeric text, or Long.parseLong throws NumberFormatException;
            // execution still continues through the steps below.
            if (activity.hasFilterTags && articles != null && articles.size() == 1) {
                if (articles.get(0) != null) {
                    activity.finish();
                    activity.openArticle(Long.parseLong(articles.get(0).getId()));
                }
            }
            activity.hasNoSolutions = false;
        }
        if (activity.hasFilterTags) {
            activity.showNeedHelpFooter();
        }
        // Cleared before refilling so repeated loads never duplicate articles; a null result leaves
        // the list empty.
        activity.articles.clear();
        if (articles != null) {
            activity.articles.addAll(articles);
        }
        activity.showArticleList();
        // While searching, the empty view tells of a query that found nothing; a blank query
        // keeps the bare list with its contact footer.
        if (activity.isSearchMode) {
            // Example: with no matches and searchQuery "", the flag becomes false and the bare
            // list stays; with searchQuery "foo", it stays true.
            activity.hasNoSolutions = activity.hasNoSolutions && !activity.searchQuery.isEmpty();
            activity.refreshEmptyState();
        }
    }

    @Override
    public Loader onCreateLoader(final int id, final Bundle args) {
        // The keys are checked in order (searchKey, then folderId, then tags), so the first key
        // present wins. Null args, or args with none of these keys, fall through to the default
        // loader over categoryRows.
        if (args != null) {
            if (args.containsKey("searchKey")) {
                final String keyword = args.getString("searchKey");
                return new ArticleSearchLoader(activity, keyword, true, activity.categoryRows);
            } else if (args.containsKey("folderId")) {
                final String folderId = args.getString("folderId");
                return new ArticleSearchLoader(activity, folderId);
            } else if (args.containsKey("tags")) {
                // Only the tag-filter load shows the progress indicator before it starts.
                activity.showProgress();
                return new ArticleSearchLoader(activity, activity.categoryRows, args.getStringArrayList("tags"));
            }
        }
        return new ArticleSearchLoader(activity, activity.categoryRows);
    }

    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        onSearchResultsLoaded(loader, (List<Article>) data);
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        activity.articles.clear();
        // The adapter is told the list changed so it drops rows that point into the emptied list.
        activity.articleAdapter.notifyDataSetChanged();
    }
}
