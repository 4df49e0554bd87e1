/*
 * Opens the tapped article: each list-row click passes the row's adapter id to the activity's
 * openArticle, ignoring position and view.
 */
package com.ralrolor.mobihelp.activity;

import android.view.View;
import android.widget.AdapterView;

class ArticleClickListener implements AdapterView.OnItemClickListener {
    final SolutionArticleListActivity activity;

    ArticleClickListener(final SolutionArticleListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
        activity.openArticle(id);
    }
}
