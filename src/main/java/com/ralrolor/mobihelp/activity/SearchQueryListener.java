package com.ralrolor.mobihelp.activity;

import android.support.v7.widget.SearchView;

/**
 * Searches the solutions for the trimmed text as it is typed or submitted.
 */
class SearchQueryListener implements SearchView.OnQueryTextListener {
	final SolutionArticleListActivity activity;

	SearchQueryListener(SolutionArticleListActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onQueryTextChange(String text) {
		activity.searchQuery = text.trim();
		activity.searchSolutions(activity.searchQuery);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String text) {
		return onQueryTextChange(text);
	}
}
