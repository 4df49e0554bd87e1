package com.ralrolor.mobihelp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.b.Article;
import com.ralrolor.mobihelp.data.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Help on a topic: started with a list of tags under "tags", it opens the only article carrying
 * them, or else the list of solutions filtered by those tags.
 */
public class InterstitialActivity extends BaseActionBarActivity {

	private ArrayList<String> tags;
	LoaderManager.LoaderCallbacks tagsLoaderCallbacks = new InterstitialLoaderCallbacks(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobihelp_progressbar);
		tags = getIntent().getStringArrayListExtra("tags");
		Bundle args = new Bundle();
		args.putStringArrayList("tags", tags);
		getSupportLoaderManager().initLoader(0, args, tagsLoaderCallbacks);
	}

	void onArticlesLoaded(List articles) {
		Intent intent;
		if (articles.size() == 1) {
			intent = new Intent(this, SolutionArticleActivity.class);
			intent.putExtra("articleId", ((Article) articles.get(0)).getId());
		} else {
			new AppSettings(this).setJsonArray("TAGS_FOR_FILTERED_SOLUTIONS", new JSONArray(tags));
			intent = new Intent(this, SolutionArticleListActivity.class);
		}
		startActivity(intent);
		finish();
	}
}
