/*
 * Shows one solution article: onCreate reads the article id from the launching intent, starts
 * loader 0 with it, and builds a root layout that holds an ArticleWebView below the title divider
 * and a centred progress view. When the loader delivers a cursor, onArticleLoaded closes any
 * earlier cursor, and loadArticleContent wraps the first row's description in an HTML page for the
 * web view and sets the title. Scroll callbacks from the web view slide a voting bar in at the
 * bottom and out again, but only while isArticleVoted is false. That flag comes from saved state,
 * VoteStatusChecker in onCreate and onResume, and a successful vote result. Fullscreen callbacks
 * hide and restore the action bar, title and divider.
 */
package com.ralrolor.mobihelp.activity;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.loader.ArticleLoader;
import com.ralrolor.mobihelp.data.ApiLevelChecker;
import com.ralrolor.mobihelp.data.MobihelpUtils;
import com.ralrolor.mobihelp.data.VoteStatusChecker;
import com.ralrolor.mobihelp.service.helper.RequestHelper;
import com.ralrolor.mobihelp.service.message.GenericResponse;

/**
 * Activity that renders a single solution article.
 */
public class SolutionArticleActivity extends EventfulActionBarActivity 
implements ArticleViewCallbacks, LoaderManager.LoaderCallbacks {

	private RelativeLayout rootLayout;
	private Button upvoteButton;
	private Button downvoteButton;
	private TextView titleView;

	ArticleWebView articleWebView;
	String articleId;
	/**
	 * Once true, showVotingView and hideVotingView do nothing. It is read from the saved bundle,
	 * then overwritten by VoteStatusChecker in onCreate and onResume, and set true by a successful
	 * vote result.
	 */
	private boolean isArticleVoted;
	/**
	 * Theme decision cached by setupActionBar; every later action bar show or hide for fullscreen
	 * changes checks this field instead of the theme.
	 */
	private boolean displayActionBar;

	private LinearLayout votingView;
	private View titleDivider;

	private static String IS_ARTICLE_VOTED_KEY = "isArticleVoted";
	private String articleTitle;
	/**
	 * Cursor taken from the loader; onArticleLoaded closes the previous one before storing a new
	 * one, so only one is held open.
	 */
	private Cursor articleCursor;

	/**
	 * Set to the web view at the end of onCreate; crossFadeContent fades this view in.
	 */
	private View contentView;

	// The content will be shown/hidden after the progress bar
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	final void crossFadeContent() {
		// On Honeycomb MR1 and later, use ViewPropertyAnimator APIs to easily do a cross-fade 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			// Set the content view to 0% opacity but visible, so that it is visible
			// (but fully transparent) during the animation.
			contentView.setAlpha(0f);
			contentView.setVisibility(View.VISIBLE);
			// Animate the content view to 100% opacity, and clear any animation
			// listener set on the view.
			contentView.animate()
			.alpha(1f)
			.setDuration(animDuration)
			.setListener(null);
			// Animate the loading view to 0% opacity. After the animation ends,
			// set its visibility to GONE as an optimization step (it won't
			// participate in layout passes, etc.)
			progressView.animate()
			.alpha(0f)
			.setDuration(animDuration)
			.setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {	
				}

				@Override
				public void onAnimationRepeat(Animator animation) {	
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					progressView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {		
				}
			});

		} else {
			// for older versions
			contentView.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.GONE);
		}
	}

	/**
	 * Created during field initialisation, before onCreate runs, and attached to the web view
	 * there.
	 */
	WebViewClient webViewClient = new ArticleWebViewClient(this);
	View.OnClickListener voteClickListener = new VoteClickListener(this);
	View progressView;
	/**
	 * System short animation time in milliseconds, read at the end of onCreate and used by both
	 * cross-fade animations; it is 0 before that.
	 */
	private int animDuration;

	/**
	 * Brings the bar in front of the web view and paints it with the theme's window background, or
	 * the grey fallback, before sliding it up.
	 */
	private void showVotingView() {
		if(!isArticleVoted) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
			votingView.bringToFront();
			applyWindowBackground();
			votingView.startAnimation(animation);
			votingView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Skipped once the article is voted, so a voted article never toggles the bar.
	 */
	final void hideVotingView() {
		if(!isArticleVoted) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
			votingView.startAnimation(animation);
			votingView.setVisibility(View.GONE);
		}
	}

	private void hideActionBar() {
		if(getSupportActionBar() != null )
			getSupportActionBar().hide();
	}

	private void showActionBar() {
		if(getSupportActionBar() != null )
			getSupportActionBar().show();
	}

	/**
	 * Reads the boolean theme attribute mh_display_actionbar_for_solutions. It returns false when
	 * the theme lacks the attribute, when the attribute is false, or when reading throws, in which
	 * case the exception is logged.
	 */
	private boolean shouldDisplayActionBar() {
		try {
			int[] themeAttribute = new int[] {R.attr.mh_display_actionbar_for_solutions};
			Theme curTheme = getTheme();
			TypedArray values;
			values = curTheme.obtainStyledAttributes(themeAttribute);
			// The array is recycled on every path that read it.
			if(values == null || values.getIndexCount() == 0 ) {
				if(values != null) values.recycle();
				return false;
			}

			if(values.getBoolean(0, false)){
				values.recycle();
				return true;
			}
			values.recycle();
		} catch (Exception e) {
			Log.e("MOBIHELP", "Exception", e);
		}
		return false;
	}

	/**
	 * Colours the voting bar from the theme's windowBackground. getColor returns the -1 default
	 * only when the attribute gives no value, and then mobihelp_background_grey is used instead;
	 * exceptions are logged and leave the bar unchanged.
	 */
	@SuppressWarnings("deprecation")
	private void applyWindowBackground() {
		try {
			int[] themeAttribute = new int[]{android.R.attr.windowBackground};
			Theme curTheme = getTheme();
			TypedArray values;
			values = curTheme.obtainStyledAttributes(themeAttribute);
			if ( values == null || values.getIndexCount() == 0) {
				return;
			}
			int defaltColor = -1;
			int bgColor = values.getColor(0, defaltColor);

			if ( bgColor != defaltColor ) {
				votingView.setBackgroundColor(bgColor);
			} else {
				votingView.setBackgroundColor(getResources().getColor(R.color.mobihelp_background_grey));
			}
			values.recycle();
		} catch (Exception e) {
			Log.e("MOBIHELP", "Exception", e);
		}
	}

	/**
	 * Posting through the web view runs the check on the UI thread 500 ms later, and
	 * displayActionBar is read at that moment, not when the delay is scheduled.
	 */
	private void showActionBarDelayed() {
		articleWebView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(displayActionBar){
					showActionBar();
				}
			}
		}, 500);
	}

	/**
	 * getBoolean yields false for a missing key, so a bundle saved before any vote also restores
	 * false.
	 */
	private void restoreVoteState(Bundle savedInstanceState) {
		isArticleVoted = (savedInstanceState != null) ? savedInstanceState.getBoolean(IS_ARTICLE_VOTED_KEY) : false;
	}

	/**
	 * Caches the theme decision in displayActionBar; with it off, the action bar is hidden for the
	 * whole life of the activity except where displayActionBar is rechecked.
	 */
	private void setupActionBar() { 
		displayActionBar = shouldDisplayActionBar();
		if ( displayActionBar ) {
			MobihelpUtils.setupActionBar(this, R.string.mobihelp_activity_title_solution_article);
		} else { 
			hideActionBar();
		}
	}

	/**
	 * Does nothing unless the cursor is open and has a row; only the first row is read.
	 */
	void loadArticleContent() {
		if ( articleCursor != null && !articleCursor.isClosed() && articleCursor.moveToFirst()) {
			String desc = articleCursor.getString(articleCursor.getColumnIndex("description"));
			// Protocol-relative URLs can't be resolved without a base URL
			desc = desc.replaceAll("src=\"//","src=\"http://");
			desc = desc.replaceAll("value=\"//","value=\"http://");
			articleTitle = articleCursor.getString(articleCursor.getColumnIndex("title"));
			articleWebView.loadDataWithBaseURL(null,
					"<!DOCTYPE html>  <html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_res/raw/normalize.css\"/>" 
							+ "<script src='file:///mobihelp_assets/mobihelp_hacks.js'></script></head><body onload='correctIframe()'>"
							+ desc 
							+ "</body></html>", "text/html", "utf-8", null);
			titleView.setText(articleTitle);
		}
	}

	@Override
	protected void onMobihelpResult(Context context, Intent intent) {
		// The service result arrives as a string extra under MobihelpServiceResult and
		// RequestHelper.getObject turns it into a GenericResponse. Only a success changes state; a
		// failure shows nothing and leaves isArticleVoted as it was.
		Bundle extras = intent.getExtras();
		GenericResponse response = (GenericResponse) RequestHelper.getObject(extras
				.getString("MobihelpServiceResult"));

		if (response.isSuccess()) {
			isArticleVoted = true;
			Toast.makeText(this, R.string.mobihelp_message_vote_successful, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Takes ownership of the new cursor after closing the old one, then renders from it at once.
	 */
	public void onArticleLoaded(Loader loader, Cursor cursor) {

		if ( articleCursor != null && !articleCursor.isClosed() ) {
			articleCursor.close();
		}

		articleCursor = cursor;

		loadArticleContent();
	}

	/**
	 * Only the article-voted action is listed, so it is the only action that reaches
	 * onMobihelpResult.
	 */
	@Override
	protected String[] getActions() {
		return new String[] {
				"com.ralrolor.mobihelp.actions.ArticleVotedAction"
		};
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig); 
	}
	
	/**
	 * Vote state from the bundle is replaced by VoteStatusChecker a few lines later. Loader 0 is
	 * started with the article id before setContentView, while the web view, title and voting
	 * views are created and found afterwards in this method.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		restoreVoteState(savedInstanceState);

		Intent intent = getIntent();
		if(!intent.hasExtra("articleId")) {
			Toast.makeText(this, R.string.mobihelp_message_failed_to_load_solution_article, Toast.LENGTH_SHORT).show();
			finish();
		}

		Bundle argsBundle = new Bundle();
		articleId = intent.getStringExtra("articleId");
		argsBundle.putString("articleId", articleId);
		getSupportLoaderManager().initLoader(0, argsBundle, this);

		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Centres the progress view in the root.
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		RelativeLayout.LayoutParams afterParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The web view fills the rest of the root below the title divider.
		afterParams.addRule(RelativeLayout.BELOW,
				R.id.mobihelp_solution_article_title_divider);

		setContentView(R.layout.mobihelp_activity_solution_article);

		VoteStatusChecker voteChecker = new VoteStatusChecker(this);
		isArticleVoted = voteChecker.isArticleVoted(articleId);

		// Inflated with no parent; its layout params come from progressParams when it is added to
		// rootLayout.
		progressView = inflater.inflate(R.layout.mobihelp_progressbar, null);
		articleWebView = new ArticleWebView(this);

		articleWebView.setWebViewClient(webViewClient);
		articleWebView.setScrollListener(this, 85);

		titleView = (TextView) findViewById(R.id.mobihelp_solution_article_title);

		rootLayout = (RelativeLayout) findViewById(R.id.mobihelp_solution_article_root_layout);
		votingView = (LinearLayout) findViewById(R.id.mobihelp_votingview);
		titleDivider = findViewById(R.id.mobihelp_solution_article_title_divider);

		rootLayout.addView(articleWebView.getLayout(), afterParams);
		// Added after the web view, so the progress view draws on top of it.
		rootLayout.addView(progressView, progressParams);

		setupActionBar();
		MobihelpUtils.addPoweredByFooter(this);

		upvoteButton = (Button) findViewById(R.id.mobihelp_upvote);
		downvoteButton = (Button) findViewById(R.id.mobihelp_downvote);

		upvoteButton.setOnClickListener(voteClickListener);
		downvoteButton.setOnClickListener(voteClickListener);

		// Restores the web view's own state from the bundle after the activity is recreated.
		if ( savedInstanceState != null ) {
			articleWebView.restoreState(savedInstanceState);
		}
		
		contentView = articleWebView;
		
		// Retrieve and cache the system's default "short" animation time.
		animDuration = getResources().getInteger(
				android.R.integer.config_shortAnimTime);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new ArticleLoader(this, args.getString("articleId"));
	}

	/**
	 * Back first closes the web view's custom view if one is shown and consumes the key; otherwise
	 * default handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && articleWebView.isCustomViewShown()) {
			articleWebView.hideCustomView();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The loader result is untyped here and is cast to Cursor for onArticleLoaded.
	 */
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onArticleLoaded(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		articleCursor.close();
		articleCursor = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Uses WebView.onPause where ApiLevelChecker allows it; otherwise it calls pauseVideo on the
	 * levels that checker reports as legacy-capable.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onPause() {
		super.onPause();
		if(ApiLevelChecker.supportsWebViewPause()) {
			articleWebView.onPause();
		} else if(ApiLevelChecker.supportsLegacyPause()) {
			articleWebView.pauseVideo();
		}
	}

	/**
	 * Re-reads the vote state on every resume, so a vote stored while this activity was in the
	 * background stops the bar from toggling. Only the newer-API path resumes the web view.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onResume() {
		super.onResume();
		VoteStatusChecker voteChecker = new VoteStatusChecker(this);
		isArticleVoted = voteChecker.isArticleVoted(articleId);
		if(ApiLevelChecker.supportsWebViewPause()) {
			articleWebView.onResume();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Key matches the one read by restoreVoteState.
		outState.putBoolean(IS_ARTICLE_VOTED_KEY, isArticleVoted);
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops any page load still running once the activity is no longer visible.
		articleWebView.stopLoading();
	}

	@Override
	public void onBottomReached() {
		showVotingView();
	}

	@Override
	public void onBottomLeft() {
		hideVotingView();		
	}

	/**
	 * The action bar is hidden only if this theme shows it; the voting bar is hidden outright,
	 * whatever the vote state.
	 */
	@Override
	public void onFullscreenEntered() {
		if(displayActionBar) {
			hideActionBar();
		} 
		titleView.setVisibility(View.GONE);
		titleDivider.setVisibility(View.GONE);
		votingView.setVisibility(View.GONE);
	}

	/**
	 * The voting bar is not restored here and comes back only through onBottomReached.
	 * showActionBarDelayed calls showActionBar again 500 ms later if displayActionBar still holds.
	 */
	@Override
	public void onFullscreenExited() {
		if(displayActionBar) {
			showActionBar();
		}
		titleView.setVisibility(View.VISIBLE);
		titleDivider.setVisibility(View.VISIBLE);

		showActionBarDelayed();
	}
}
