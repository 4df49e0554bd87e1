/*
 * Refreshes the locally stored solutions. handle requires a network and checks whether an update
 * is due. fetchSolutions then requests the articles endpoint with the last update time. An array
 * reply replaces all stored data: categories are saved with their folders, folders with their
 * articles, and articles with their tags, then the time is recorded and observers are notified.
 * initialize must run first because it creates the ArticleDao.
 */
package com.ralrolor.mobihelp.service.action;

import android.content.Intent;
import android.text.format.Time;
import android.util.Log;

import com.ralrolor.mobihelp.b.Article;
import com.ralrolor.mobihelp.b.Category;
import com.ralrolor.mobihelp.b.Folder;
import com.ralrolor.mobihelp.b.Tag;
import com.ralrolor.mobihelp.b.TagType;
import com.ralrolor.mobihelp.c.ArticleDao;
import com.ralrolor.mobihelp.data.ApiRequest;
import com.ralrolor.mobihelp.data.ApiResponse;
import com.ralrolor.mobihelp.data.HttpMethod;
import com.ralrolor.mobihelp.data.MobihelpSettings;
import com.ralrolor.mobihelp.service.ServiceException;
import com.ralrolor.mobihelp.service.message.FetchSolutionsRequest;
import com.ralrolor.mobihelp.service.message.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * To handle Update solution action. Extends {@link BaseActionHandler}
 */
public class SolutionsUpdateHandler extends BaseActionHandler {

	private ArticleDao solutionStore;

	/**
	 * Each folder is saved before its articles, and a JSON error skips only the rest of that
	 * folder. A folder without published_articles is still stored, with no articles.
	 */
	private void saveFolders(String categoryId, JSONArray folders) {
		if (folders != null) {
			int folderCount = folders.length();
			for (int i = 0; i < folderCount; i++) {
				try {
					JSONObject jsonFolder = folders.getJSONObject(i);
					Folder folder = new Folder()
							.setId(jsonFolder.getString("id"))
							.setName(jsonFolder.getString("name"))
							.setPosition(jsonFolder.getString("position"))
							.setCategory(new Category().setId(categoryId));
					solutionStore.saveFolder(folder);
					saveArticles(jsonFolder.getJSONArray("published_articles"));
				} catch (JSONException jsonException) {
					Log.e("MOBIHELP", "Exception occured",
							jsonException);
				}
			}
		}
	}

	private void saveCategories(JSONArray categories) {
		if (categories != null) {
			int categoryCount = categories.length();
			for (int i = 0; i < categoryCount; i++) {
				try {
					JSONObject jsonCategory = categories.getJSONObject(i)
							.getJSONObject("category");
					String categoryId = jsonCategory.getString("id");
					Category category = new Category()
							.setId(categoryId)
							.setName(jsonCategory.getString("name"));
					// Position is the 1-based index in the reply, not a JSON value, so the third
					// category gets "3".
					category.setPosition("" + (i + 1));
					solutionStore.saveCategory(category);
					saveFolders(categoryId,
							jsonCategory.getJSONArray("public_folders"));
				} catch (JSONException jsonException) {
					Log.e("MOBIHELP", "Exception occured",
							jsonException);
				}
			}
			solutionStore.notifyArticlesChanged();
		}
	}

	/**
	 * A forced load is due after 300000 ms (5 minutes), otherwise after 604800000 ms (7 days), and
	 * no recorded time means it is always due. For example, an update 10 minutes ago gives 600000,
	 * which is due only when forced.
	 */
	private boolean isUpdateDue(FetchSolutionsRequest request) {
		Long updateInterval = request.isForceLoad() ? 300000L
				: 604800000L;
		Time lastUpdatedTime = getSettings().getSolutionLastUpdatedTime();
		if (lastUpdatedTime == null)
			return true;
		Time currentTime = new Time();
		currentTime.setToNow();
		long timeDifference = currentTime.toMillis(true)
				- lastUpdatedTime.toMillis(true);
		return timeDifference > updateInterval;
	}

	private void markUpdated() {
		getSettings().setSolutionLastUpdatedNow();
	}

	@Override
	public void initialize() {
		solutionStore = new ArticleDao(getContext());
	}

	private boolean fetchSolutions() {
		try {
			ApiRequest apiRequest = new ApiRequest(
					"mobihelp/solutions/articles?format=json&pt=android&sv=1.5.4");
			apiRequest.prepareForGet();
			apiRequest.setApiVersion("2");
			Time lastUpdatedTime = getSettings().getSolutionLastUpdatedTime();
			if (lastUpdatedTime != null) {
				// Sent as an RFC 3339 timestamp that includes the time of day.
				String lastUpdatedString = lastUpdatedTime.format3339(false);
				apiRequest.addParam("updated_since", lastUpdatedString);
			}
			ApiResponse response = MobihelpSettings.INSTANCE.execute(apiRequest, HttpMethod.GET);
			response.checkStatus();
			if (response.isValid()) {
				getSettings().setAccountSuspended(false);
				// An array is treated as the full data set, so all stored data is deleted and then
				// rebuilt. An object with no_update true counts as success with nothing saved.
				if (response.isArray()) {
					solutionStore.deleteAll();
					saveCategories(response.getJsonArray());
					markUpdated();
					getContext().getContentResolver().notifyChange(
							ArticleDao.foldersUri, null);
					getContext().getContentResolver().notifyChange(
							ArticleDao.articlesUri, null);
					return true;
				} else if (response.isObject()) {
					JSONObject jsonObj = response.getJsonObject();
					if (jsonObj.has("no_update")
							&& jsonObj.getBoolean("no_update"))
						return true;
				}
			}
		} catch (JSONException jsonException) {
			Log.e("MOBIHELP", "Exception occured", jsonException);
		}
		return false;

	}

	private void saveTags(String articleId, JSONArray tags) {
		if (tags != null) {
			List<Tag> tagsList = new ArrayList<Tag>();
			int tagCount = tags.length();
			for (int i = 0; i < tagCount; i++) {
				try {
					JSONObject jsonTag = tags.getJSONObject(i);
					// Names are lowercased. A tag with a JSON error is left out, and the rest are
					// saved in one call.
					String tagName = jsonTag.getString("name").toLowerCase();
					tagsList.add(new Tag(tagName, articleId, TagType.ARTICLE));
				} catch (JSONException jsonException) {
					Log.e("MOBIHELP", "Exception occured",
							jsonException);
				}
			}
			solutionStore.saveTags(tagsList);
		}
	}

	private void saveArticles(JSONArray articles) {
		if (articles != null) {
			List<Article> articlesList = new ArrayList<Article>();
			int articleCount = articles.length();
			for (int i = 0; i < articleCount; i++) {
				try {
					JSONObject jsonArticle = articles.getJSONObject(i);
					String articleId = jsonArticle.getString("id");
					Article article = new Article()
							.setId(articleId)
							.setTitle(jsonArticle.getString("title"))
							.setDescription(jsonArticle.getString("description"))
							.setPosition(jsonArticle.getInt("position"))
							.setFolderId(jsonArticle.getString("folder_id"));
					articlesList.add(article);
					// A missing tags array throws after the article was added to the list, so the
					// article is still saved, without tags.
					saveTags(articleId, jsonArticle.getJSONArray("tags"));
				} catch (JSONException jsonException) {
					Log.e("MOBIHELP", "Exception occured",
							jsonException);
				}
			}
			solutionStore.saveArticles(articlesList);
		}
	}

	@Override
	public void handle(Request message) throws ServiceException {
		try {
			requireNetwork();
			FetchSolutionsRequest request = (FetchSolutionsRequest) message;
			if (isUpdateDue(request)) {
				// A true result, including a no_update reply, records the update time and also
				// sends a success event.
				if (fetchSolutions()) {
					markUpdated();
					Log.d("MOBIHELP",
							"Updated Solutions Sucessfully");
					sendSimpleEvent("com.ralrolor.mobihelp.actions.SolutionsUpdatedAction",
							"Updated Sucessfully");
				}
			}
		} finally {
			// Broadcast from finally, so listeners hear it even when requireNetwork's
			// ServiceException propagates or no update was due.
			getBroadcastManager().sendBroadcast(
					new Intent("com.ralrolor.mobihelp.actions.SolutionsUpdatedAction"));
		}
	}

}
