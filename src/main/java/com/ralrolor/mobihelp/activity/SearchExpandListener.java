/*
 * Switches the activity between browsing and searching as the search menu item expands or
 * collapses. Both handlers write the activity's isSearchMode flag, swap the category list and the
 * article list, toggle the solutions label and the contact footer, and refresh the contact-us
 * menu. The my-conversations group is shown or hidden only when shouldHideContactUs is false. Each
 * returns true so the item goes on to expand or collapse.
 */
package com.ralrolor.mobihelp.activity;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.ralrolor.mobihelp.e.ViewUtils;

class SearchExpandListener implements MenuItemCompat.OnActionExpandListener {
    final SolutionArticleListActivity activity;

    SearchExpandListener(final SolutionArticleListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemActionCollapse(final MenuItem item) {
        activity.isSearchMode = false;
        // Marks the menu invalidated so the next expand fetches the search view from the menu item
        // again.
        activity.menuInvalidated = true;
        activity.hideContactUsFooter();
        activity.showCategoryList();
        // A search that found nothing hid the list; the categories take its place again.
        activity.hasNoSolutions = activity.categories.isEmpty();
        activity.refreshEmptyState();
        ViewUtils.show(activity.solutionsLabel);
        if (!activity.shouldHideContactUs()) {
            ViewUtils.show(activity.myConversationsGroup);
        }
        activity.updateContactUsMenu();
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(final MenuItem item) {
        activity.isSearchMode = true;
        // The search view is taken from the item only when the menu was invalidated and its action
        // view is a SearchView; otherwise the earlier reference is kept. The query is seeded with
        // a single space, and the false argument means it is not submitted.
        if (activity.menuInvalidated && MenuItemCompat.getActionView(item) instanceof SearchView) {
            activity.searchView = (SearchView) MenuItemCompat.getActionView(item);
            activity.searchView.setQuery(" ", false);
       }
        activity.showContactUsFooter();
        activity.showArticleList();
        ViewUtils.hide(activity.solutionsLabel);
        if (!activity.shouldHideContactUs()) {
            ViewUtils.hide(activity.myConversationsGroup);
        }
        activity.updateContactUsMenu();
        return true;
    }
}
