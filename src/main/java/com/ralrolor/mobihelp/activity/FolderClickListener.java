/*
 * Opens the tapped folder: each list-row click passes the row's adapter id to the activity's
 * openFolder, ignoring position and view.
 */
package com.ralrolor.mobihelp.activity;

import android.view.View;
import android.widget.AdapterView;

class FolderClickListener implements AdapterView.OnItemClickListener {
    final SolutionArticleListActivity activity;

    FolderClickListener(final SolutionArticleListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
        activity.openFolder(id);
    }
}
