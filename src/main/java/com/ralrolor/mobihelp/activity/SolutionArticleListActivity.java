/*
 * Lists solution categories, and on demand the articles of one folder or of a search, in a single
 * ListView whose adapter is swapped between categoryRowAdapter and articleAdapter. onCreate picks
 * a mode. When TAGS_FOR_FILTERED_SOLUTIONS in AppSettings is non-empty, it starts loader 222 with
 * those tags and prepares a need-help footer; otherwise loader 111 loads categories and a
 * contact-us footer is prepared unless contact us is disabled. Loader 222 is restarted for folder
 * and search queries, and loader 333 reloads the unread ticket count. onResume requests a
 * solutions fetch and shows progress, and the SolutionsUpdatedAction result then lets
 * refreshEmptyState choose between the list, the empty view and the spinner.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.adapter.ArticleListAdapter;
import com.ralrolor.mobihelp.adapter.CategoryListAdapter;
import com.ralrolor.mobihelp.adapter.CategoryRowAdapter;
import com.ralrolor.mobihelp.adapter.SectionHeader;
import com.ralrolor.mobihelp.b.Folder;
import com.ralrolor.mobihelp.data.AppSettings;
import com.ralrolor.mobihelp.data.MobihelpUtils;
import com.ralrolor.mobihelp.e.ViewUtils;
import com.ralrolor.mobihelp.service.helper.RequestHelper;
import com.ralrolor.mobihelp.service.message.FetchSolutionsRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Activity to show the solution categories and articles. Also provides a search option.
 */
public class SolutionArticleListActivity extends EventfulActionBarActivity {

	private ContentLoadingProgressBar progressBar;
	private TextView unreadCountView;
	private Button contactUsButton;
	private Button needHelpButton;
	private ListView listView;
	private View emptyView;
	private Menu menu;
	private View contactUsFooter;
	private View needHelpFooter;
	View solutionsLabel;
	View myConversationsGroup;

	private AppSettings settings;

	private CategoryListAdapter categoryAdapter;
	ArticleListAdapter articleAdapter;
	CategoryRowAdapter categoryRowAdapter;
	SearchView searchView;

	/**
	 * While true, searchSolutions runs queries, the contact-us menu item is hidden, the solutions
	 * label stays hidden on resume, and Back collapses the search view.
	 */
	boolean isSearchMode = false;
	String searchQuery = "";
	/**
	 * Reset to false in each onResume and set true by a SolutionsUpdatedAction result; only then
	 * can the empty view appear.
	 */
	private boolean solutionsUpdated = false;

	/**
	 * Set in onResume to true when no solution update time is stored; together with
	 * solutionsUpdated it picks the empty-state branch.
	 */
	boolean hasNoSolutions = false;
	/**
	 * True when onCreate found filter tags. In that case search is hidden, loader 222 starts with
	 * the tags, and Back from the article list finishes the activity.
	 */
	boolean hasFilterTags  = false;
	private boolean isContactUsHidden = false;
	boolean menuInvalidated = false;

	List articles = new ArrayList();
	List categories = new ArrayList();
	List categoryRows = new ArrayList();
	private List sectionRows = new ArrayList();
	List sectionHeaders = new ArrayList();

	private ArrayList filterTags = new ArrayList();

	/**
	 * Loader ids in this class: 333 for the unread count, 111 for categories, and 222 for tag,
	 * folder and search queries.
	 */
	LoaderManager.LoaderCallbacks updatesLoaderCallbacks = new UnreadCountCallbacks(this);
	LoaderManager.LoaderCallbacks categoriesLoaderCallbacks = new ArticleListCallbacks(this);
	LoaderManager.LoaderCallbacks searchLoaderCallbacks = new SearchLoaderCallbacks(this);

	MenuItemCompat.OnActionExpandListener searchExpandListener = new SearchExpandListener(this);
	AdapterView.OnItemClickListener articleClickListener = new ArticleClickListener(this);
	AdapterView.OnItemClickListener categoryClickListener = new FolderClickListener(this);
	View.OnClickListener contactClickListener = new ContactClickListener(this);

	SearchView.OnQueryTextListener searchQueryListener = new SearchQueryListener(this);

	/**
	 * Contact us counts as hidden when it is disabled in settings or when no tickets exist.
	 */
	final boolean shouldHideContactUs() {
		return isContactUsHidden || ! getSettings().hasTickets();
	}
	
	/**
	 * Touches the item only after onCreateOptionsMenu has stored the menu and only when contact us
	 * is enabled; the item is then visible exactly when not in search mode.
	 */
	final void updateContactUsMenu() {
		if ( menu != null ) {
			MenuItem mi = menu.findItem(R.id.mobihelp_menu_item_contact_us);
			if ( mi != null && ! isContactUsHidden ) {
				mi.setVisible(!isSearchMode);
			}
		}
	}

	/**
	 * Three outcomes. With solutions present, the spinner goes off, the list on and the empty view
	 * off. With none yet but an update received, the spinner goes off and the empty view on. With
	 * none and no update, the list and empty view are both hidden and the spinner is left as it
	 * is.
	 */
	final void refreshEmptyState() {
		synchronized(this) {
			if (hasNoSolutions) {
				ViewUtils.hide(getListView());
				if (solutionsUpdated) {
					hideProgress();
					ViewUtils.show(getEmptyView());
				} else {
					ViewUtils.hide(getEmptyView());
				}
			} else {
				hideProgress();
				ViewUtils.show(getListView());
				ViewUtils.hide(getEmptyView());
			}
		}
	}

	/**
	 * Only inflates and wires the footer and turns off footer dividers; showContactUsFooter
	 * attaches it to the list.
	 */
	private void addContactUsFooter() {
		contactUsFooter = LayoutInflater.from(this).inflate(
				R.layout.mobihelp_contactus_footer, null, false);
		contactUsButton = (Button) contactUsFooter.findViewById(R.id.mobihelp_support_contact_us);
		contactUsButton.setOnClickListener(contactClickListener);
		getListView().setFooterDividersEnabled(false);
	}

	private void addNeedHelpFooter() {
		needHelpFooter = LayoutInflater.from(this).inflate(
				R.layout.mobihelp_need_help_footer, null, false);
		needHelpButton = (Button) needHelpFooter.findViewById(R.id.mobihelp_support_need_more_help);
		needHelpButton.setOnClickListener(contactClickListener);
		getListView().setFooterDividersEnabled(false);
	}

	/**
	 * The list is meant to carry one of the two footers at a time, so when any footer is present
	 * the need-help footer is removed before contact us is added. The contact-us footer is
	 * inflated on first use.
	 */
	final void showContactUsFooter() {
		if(isContactUsHidden) {
			return;
		}

		if(getListView().getFooterViewsCount() > 0) {
			getListView().removeFooterView(needHelpFooter);
		}

		if(contactUsFooter == null) {
			addContactUsFooter();
		}

		getListView().addFooterView(contactUsFooter);
	}

	final void hideContactUsFooter() {
		getListView().removeFooterView(contactUsFooter);
	}

	/**
	 * Counterpart of showContactUsFooter, but it is not gated by isContactUsHidden.
	 */
	final void showNeedHelpFooter() {
		if(getListView().getFooterViewsCount() > 0) {
			getListView().removeFooterView(contactUsFooter);
		}

		if(needHelpFooter == null) {
			addNeedHelpFooter();
		}

		getListView().addFooterView(needHelpFooter);
	}

	/**
	 * Adapter and click listener are always swapped together; onBackPressed detects the article
	 * mode by the adapter's type.
	 */
	final void showCategoryList() {
		getListView().setAdapter(categoryRowAdapter);
		getListView().setOnItemClickListener(categoryClickListener);
	}

	final void showArticleList() {
		getListView().setAdapter(articleAdapter);
		getListView().setOnItemClickListener(articleClickListener);
	}

	/**
	 * Asks for an immediate fetch only when no solution update time has ever been stored.
	 */
	private void prefetchSolutions() {
		if(getSettings().getSolutionLastUpdatedTime() == null) {
			MobihelpUtils.fetchSolutions(this, true);
		}
	}

	/**
	 * Gives the search view the action bar theme's item background. A resource id of 0 or the -1
	 * default leaves it unchanged, and any exception is swallowed.
	 */
	private void styleSearchView(SearchView searchView) {
		int[] themeAttribute = new int[] { R.attr.actionBarItemBackground };

		try {
			Theme curTheme = getSupportActionBar().getThemedContext().getTheme();
			TypedArray values = curTheme.obtainStyledAttributes(themeAttribute);
			if ( values == null || values.getIndexCount() == 0) {
				if ( values != null ) values.recycle();
				return;
			}

			int resourceId = values.getResourceId(0, -1);
			if ( resourceId > 0 ) {
				searchView.setBackgroundResource(resourceId);
			}
			values.recycle();
		} catch ( Exception e ) {
			// do nothing for now
		}
	}

	/**
	 * Walks the folders in list order and emits a SectionHeader wherever the category id differs
	 * from the previous folder's. For example, category ids A, A, B, A give headers at positions
	 * 0, 2 and 3, so a category that reappears later gets a second header; an empty list gives no
	 * headers.
	 */
	static List buildSectionedList(List articles) {
		List sectionRows = new ArrayList();

		Folder lastFolder = null;
		for ( int i = 0; i < articles.size(); i++ ) {
			Folder folder = (Folder) articles.get(i);
			// At i == 0, lastFolder is still null; the short circuit keeps it from being
			// dereferenced.
			if ( i == 0 || !lastFolder.getCategory().getId().equals(folder.getCategory().getId()) ) {
				// The header stores the folder's list position i, not its index among headers.
				SectionHeader sectionHeader = new SectionHeader(i, folder.getCategory().getName());
				sectionRows.add(sectionHeader);
			}
			lastFolder = folder;
		}
		return sectionRows;
	}

	final void showProgress() {
		if (progressBar != null) {
			progressBar.show();
		}
	}

	/**
	 * A count of zero or less hides the badge instead of showing 0.
	 */
	void updateUnreadCount(int currentUnreadCount) {
		if (currentUnreadCount > 0) {
			ViewUtils.show(unreadCountView);
			unreadCountView.setText(String.valueOf(currentUnreadCount));
		} else {
			ViewUtils.hide(unreadCountView);
		}
	}

	private void hideProgress() {
		if (progressBar != null) {
			progressBar.hide();
		}
	}

	/**
	 * Ignored unless search mode is on. restartLoader drops any query still running under id 222
	 * and starts again with searchKey.
	 */
	final void searchSolutions(String query) {
		if(isSearchMode) {
			Bundle bundle = new Bundle();
			bundle.putString("searchKey", query);
			getSupportLoaderManager().restartLoader(222, bundle, searchLoaderCallbacks);
		}
	}

	/**
	 * Looked up once, then cached.
	 */
	private View getEmptyView() {
		if(emptyView == null) {
			emptyView = findViewById(R.id.empty);
		}

		return emptyView;
	}

	private ListView getListView() {
		if(listView == null) {
			listView = (ListView) findViewById(R.id.list);
		}

		return listView;	
	}

	/**
	 * Created lazily on first use, so every reader in this class shares one AppSettings.
	 */
	final AppSettings getSettings() {
		if(settings == null) {
			settings = new AppSettings(this);
		}
		return settings;
	}

	/**
	 * Any action other than the two listed in getActions is ignored.
	 */
	@Override
	protected void onMobihelpResult(Context context, Intent intent) {

		if (intent.getAction().equals(
				"com.ralrolor.mobihelp.actions.SolutionsUpdatedAction")) {
			solutionsUpdated = true;
			refreshEmptyState();
		} else if(intent.getAction().equals("com.ralrolor.mobihelp.actions.TicketListUpdatedAction")) {
			// A changed ticket list reloads the unread count through loader 333.
			getSupportLoaderManager().restartLoader(333, null, updatesLoaderCallbacks);
		}
	}

	/**
	 * The article id is sent as a decimal string, matching the String extra that
	 * SolutionArticleActivity reads.
	 */
	public void openArticle(long articleId) {
		Intent intent = new Intent(this, SolutionArticleActivity.class);
		intent.putExtra("articleId", Long.toString(articleId));
		startActivity(intent);
	}

	/**
	 * Uses the same loader id 222 as search, so opening a folder replaces any search results and
	 * the reverse.
	 */
	public void openFolder(long folderId) {
		Bundle bundle = new Bundle();
		bundle.putString("folderId", Long.toString(folderId));
		getSupportLoaderManager().restartLoader(222, bundle, searchLoaderCallbacks);
	}

	@Override
	protected String[] getActions() {
		return new String[] {
				"com.ralrolor.mobihelp.actions.SolutionsUpdatedAction", 
				"com.ralrolor.mobihelp.actions.TicketListUpdatedAction" };
	}

	/**
	 * In search mode, Back collapses the search item and stops there. In the article list it
	 * returns to the categories, or finishes when the list is tag-filtered. Anywhere else it falls
	 * through to default handling.
	 */
	@Override
	public void onBackPressed() { 
		if ( isSearchMode && menu != null ) {
			MenuItem mi = menu.findItem(R.id.mobihelp_menu_item_search_solutions);
			if ( mi != null ) {
				MenuItemCompat.collapseActionView(mi);
			}
			return;
		} 

		if (getListView().getAdapter() instanceof ArticleListAdapter ) {
			if(hasFilterTags) {
				finish();
			} else {
				showCategoryList();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobihelp_activity_solution_list);

		MobihelpUtils.setupActionBar(this, R.string.mobihelp_activity_title_solution_list);
		MobihelpUtils.addPoweredByFooter(this);

		progressBar = (ContentLoadingProgressBar) findViewById(R.id.clprogressbar);
		unreadCountView = (TextView) findViewById(R.id.mobihelp_support_unread_count_view);
		solutionsLabel = findViewById(R.id.mobihelp_support_solutions_label);
		myConversationsGroup = findViewById(R.id.mobihelp_support_my_conversations_group);
		myConversationsGroup.setOnClickListener(contactClickListener);

		ViewUtils.hide(getEmptyView());
		isContactUsHidden = getSettings().isContactUsDisabled();

		JSONArray tags = getSettings()
				.getJSONArray("TAGS_FOR_FILTERED_SOLUTIONS");

		// Stored tags switch the screen into the filtered article list mode chosen below.
		if(tags.length() > 0) {
			filterTags.clear();
			filterTags.addAll(MobihelpUtils.jsonArrayToList(tags));
			hasFilterTags = filterTags.size() > 0;
		}

		if(isContactUsHidden) {
			ViewUtils.hide(myConversationsGroup);
		} 
		
		if(hasFilterTags) {
			addNeedHelpFooter();
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("tags", filterTags);
			getSupportLoaderManager().initLoader(222, bundle, searchLoaderCallbacks);
		} else {
			if (!isContactUsHidden) {
				addContactUsFooter();
			}
			getSupportLoaderManager().initLoader(111, null, categoriesLoaderCallbacks);
		} 				

		categoryAdapter = new CategoryListAdapter(this, categories);
		categoryRowAdapter = new CategoryRowAdapter(this, 
				R.layout.mobihelp_listitem_category,
				categoryAdapter
				);
		// Both modes start with the category adapter attached, even though the tag mode never
		// starts the category loader.
		showCategoryList();
		articleAdapter  = new ArticleListAdapter(this, articles);

		MobihelpUtils.initialize(this);
		// 2 * 60 * 1000L is two minutes in milliseconds, passed to fetchTickets.
		MobihelpUtils.fetchTickets(getApplicationContext(), 2 * 60 * 1000L);
		
		prefetchSolutions();
	}

	/**
	 * The menu is stored at the end so that updateContactUsMenu and onBackPressed can reach its
	 * items; search is hidden in tag-filtered mode.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mobihelp_solutions_list, menu);

		MenuItem searchItem = menu.findItem(R.id.mobihelp_menu_item_search_solutions);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setIconifiedByDefault(true);
		searchView.setOnQueryTextListener(searchQueryListener);
		searchView.setQueryHint(getString(R.string.mobihelp_hint_solutions_search_query_hint));
		MenuItemCompat.setOnActionExpandListener(searchItem, searchExpandListener);

		styleSearchView(searchView);

		if (hasFilterTags) {
			searchItem.setVisible(false);
		} else {
			searchItem.setVisible(true);
		}

		MenuItem contactUsItem = menu
				.findItem(R.id.mobihelp_menu_item_contact_us);

		if (isContactUsHidden) {
			contactUsItem.setVisible(false);
		} else {
			contactUsItem.setVisible(true);
		}

		this.menu = menu;

		return true;
	}

	/**
	 * Contact us opens FeedbackActivity unless the account is disabled, in which case a message is
	 * shown instead; either way the item is consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int itemId = item.getItemId();
		if ( itemId == R.id.mobihelp_menu_item_contact_us ) { 
			if (getSettings().isAccountDisabled() ) {
				MobihelpUtils.showSupportDisabledMessage(this);
			} else {
				startActivity(new Intent(this, FeedbackActivity.class));
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hook for articles yet to be loaded
		solutionsUpdated = false;
		if (getSettings().getSolutionLastUpdatedTime() == null) {
			hasNoSolutions = true;
		} else {
			hasNoSolutions = false;
		}
		
		// In search mode the label stays hidden; otherwise the conversations group follows
		// shouldHideContactUs.
		if ( isSearchMode ) { 
			ViewUtils.hide(solutionsLabel);
		} else { 
			myConversationsGroup.setVisibility(shouldHideContactUs() ? View.GONE : View.VISIBLE);
			ViewUtils.show(solutionsLabel);
		}
		
		if (getSettings().hasTickets()) {
			// When tickets exist, the unread count is reloaded on every resume.
			getSupportLoaderManager().restartLoader(333, null, updatesLoaderCallbacks);
		}

		// Every resume with an active account forces a solutions fetch and shows the spinner,
		// which refreshEmptyState hides once there is something to show.
		if (!getSettings().isAccountDisabled()) {
			FetchSolutionsRequest request = new FetchSolutionsRequest();
			request.setForceLoad(true);
			RequestHelper.sendToService(this, request);
			showProgress();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The tags that InterstitialActivity set filter this list only, not the next one.
		if (isFinishing() && !filterTags.isEmpty()) {
			getSettings().remove("TAGS_FOR_FILTERED_SOLUTIONS");
		}
	}

	@Override
	public void supportInvalidateOptionsMenu() {
		// Records that the menu was invalidated before the invalidation is passed on.
		menuInvalidated = true;
		super.invalidateOptionsMenu();
	}
}
