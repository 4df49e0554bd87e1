/*
 * Stores and reads help-center content in a local SQLite database reached through getDatabase():
 * categories, folders, articles and the tags attached to them. Each writer compiles an INSERT OR
 * REPLACE statement and runs it inside a transaction, so a batch is either kept whole or rolled
 * back. Readers return Cursors that the caller must close, except findArticleIdsByTags, which
 * copies the ids into a list. Tag searches build an IN clause with one placeholder per tag and
 * bind lowercased tag names. None of the save methods signals observers, so callers follow them
 * with notifyArticlesChanged.
 */
package com.ralrolor.mobihelp.c;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.ralrolor.mobihelp.b.Article;
import com.ralrolor.mobihelp.b.Category;
import com.ralrolor.mobihelp.b.Folder;
import com.ralrolor.mobihelp.b.Tag;
import com.ralrolor.mobihelp.b.TagType;

import java.util.ArrayList;
import java.util.List;

public class ArticleDao extends DbManager {
	
	public static final Uri articlesUri = Uri.parse("sqlite://com.ralrolor.mobihelp.model/articles");
	public static final Uri foldersUri = Uri.parse("sqlite://com.ralrolor.mobihelp.model/folders");	
	/**
	 * Application context, so the DAO does not hold on to an Activity; it is used only to reach
	 * the ContentResolver.
	 */
	private Context mContext;
	/**
	 * Columns returned by the article queries, in this order; position is stored but not selected.
	 */
	private static final String[] articleColumns = {
		"_id", "folder_id", "title", "description"
	};
	private static final String[] categoryColumns = {
			"_id", "category_name"
	};
	
	public ArticleDao(Context context){
		super(context);
		mContext = context.getApplicationContext();
	}
	
	/**
	 * Each delete runs on its own, outside a transaction, so a failure part way through leaves the
	 * earlier tables already emptied.
	 */
	public void deleteAll(){
		getDatabase().delete("articles", null, null);
		getDatabase().delete("folders", null, null);
		getDatabase().delete("categories", null, null);
		getDatabase().delete("tags", null, null);
	}
	
	
	public Cursor queryFolderList(){
		// Joining articles keeps only folders that hold at least one article, and DISTINCT
		// collapses the repeats that join creates into one row per folder. Rows are ordered by
		// category position, then folder position, and each carries its category's name.
		String folderListQuery = "SELECT DISTINCT folders.*,categories.category_name"
				+ " FROM categories JOIN folders ON folders.category_id = categories._id"
				+ " JOIN articles ON folders._id = articles.folder_id"
				+ " ORDER BY categories.position,folders.position";
		return getDatabase().rawQuery(folderListQuery, null);
	}
	
	/**
	 * The folder id is passed as a bound argument, and the articles are ordered by their stored
	 * position.
	 */
	public Cursor queryArticlesByFolder(String folder) {
		return getDatabase().query("articles", articleColumns,
				"folder_id=?", 
				new String[] { folder }, null, null, "position");
	}
	
	public Cursor queryArticle(String article_id) {
		return getDatabase().query("articles", articleColumns,
				"_id=?", 
				new String[] { article_id }, null, null, null);
	}
	
	/**
	 * Returns an empty list for null or empty tags. Only article tags count. With no DISTINCT, an
	 * article matching two of the tags appears twice.
	 */
	public List findArticleIdsByTags(List tags) {
		List articleIds = new ArrayList();
		if(tags != null && tags.size() != 0){
			// Filters on tags.tag_name IN (...) plus the article item type code; the code is
			// concatenated into the SQL, while the names are bound.
			Cursor articleCursor = getDatabase().query("tags", 
					new String[] { "item_id" }, buildTagSelection(tags) + " AND item_type = " + TagType.ARTICLE.getCode(),
					buildTagArgs(tags), null, null, null);
			
			// An empty result fails moveToFirst, so the list stays empty.
			if(articleCursor != null && !articleCursor.isClosed() && articleCursor.moveToFirst()){
				do{
					articleIds.add(articleCursor.getString(0));
				}while (articleCursor.moveToNext());
			}
			articleCursor.close();
		}
		return articleIds;
	}
	
	public Cursor queryArticlesByTags(List tags) {
		Cursor articleCursor = null;
		if(tags != null && tags.size() != 0){
			// Returns null, not an empty cursor, when tags is null or empty. An article is
			// returned when any one of the tags matches, and DISTINCT keeps it to one row; e.g.
			// tags [help, login] find an article tagged only login.
			String selectArticles = "SELECT DISTINCT articles.*" + 
						" FROM articles" + 
		    			" JOIN tags ON (articles._id = tags.item_id AND tags.item_type" +
		    			" = " + TagType.ARTICLE.getCode() + ")"+
		    			" WHERE "+ buildTagSelection(tags);
			
			articleCursor = getDatabase().rawQuery(selectArticles, buildTagArgs(tags));	
		}
		return articleCursor;
	}
	
	/**
	 * Example: three tags give "?,?,?," and trimming the last comma yields tags.tag_name IN
	 * (?,?,?). The qualified name works both in the plain tags query and in the join.
	 */
	private static String buildTagSelection(List tags) {		
		if(tags == null || tags.size() == 0){
			return null;
		}
		StringBuilder tagSelection = new StringBuilder();
		tagSelection.append("tags").append(".").append("tag_name").append(" IN (");
		int size = tags.size();
		for (int i = 0; i < size; i++) {  
			// one placeholder per tag, values come from buildTagArgs
			tagSelection.append("?,");
		}
		tagSelection = new StringBuilder(tagSelection.substring(0, tagSelection.length() - 1));
		tagSelection.append(")");
		return tagSelection.toString();
	}
	
	/**
	 * Values line up one-to-one with the placeholders from buildTagSelection. Each element must be
	 * a String and is lowercased, so a search for Login binds login. tags must not be null, which
	 * both callers check first.
	 */
	private static String[] buildTagArgs(List tags) {
		String[] tagArgs = new String[tags.size()];
		for (int i = 0; i < tagArgs.length; i++) {
			tagArgs[i] = ((String) tags.get(i)).toLowerCase();
		}
		return tagArgs;
	}
	
	public Cursor queryAllArticles(){
		return getDatabase().query("articles", articleColumns,
				null, null, null, null, null);
	}
	
	/**
	 * Even a single statement runs in a transaction. If execute throws, setTransactionSuccessful
	 * is skipped, endTransaction rolls back, and finally still closes the statement.
	 */
	public void saveCategory(Category category){
		SQLiteStatement statement = getDatabase().compileStatement(
				"INSERT OR REPLACE INTO categories (_id,category_name,position) VALUES (?,?,?);");
		getDatabase().beginTransaction();
		try {
			statement.clearBindings();
			statement.bindString(1, category.getId());
			statement.bindString(2, category.getName());
			statement.bindString(3, category.getPosition());
			statement.execute();
			
			getDatabase().setTransactionSuccessful();				
		} finally {
			getDatabase().endTransaction();
			statement.close();
		}
	}

	/**
	 * All articles go in one transaction, so if any bind or execute throws, none are kept.
	 * clearBindings resets the statement before each row, and a row that conflicts on a key is
	 * replaced.
	 */
	public void saveArticles(List articles){
		SQLiteStatement statement = getDatabase().compileStatement(
				"INSERT OR REPLACE INTO articles(_id,folder_id,title,description,position) VALUES (?,?,?,?,?);");
		getDatabase().beginTransaction();
		try {
			int size = articles.size();
			for(int i=0; i<size;i++){
				Article article = (Article)articles.get(i);
				statement.clearBindings();
				statement.bindString(1, article.getId());
				statement.bindString(2, article.getFolderId());
				statement.bindString(3, article.getTitle());
				statement.bindString(4, article.getDescription());
				// position is an int on Article and is bound as its decimal text.
				statement.bindString(5, Integer.toString(article.getPosition()));
				statement.execute();
			}
			getDatabase().setTransactionSuccessful();				
		} finally {
			getDatabase().endTransaction();
			statement.close();
		}
		
	}
	
	/**
	 * The folder must carry a category; its id is stored as category_id, which queryFolderList
	 * joins on.
	 */
	public void saveFolder(Folder folder){
		SQLiteStatement statement = getDatabase().compileStatement(
				"INSERT OR REPLACE INTO folders(_id,folder_name,position,category_id) VALUES (?,?,?,?);");
		getDatabase().beginTransaction();
		try {
			statement.clearBindings();
				statement.bindString(1, folder.getId());
				statement.bindString(2, folder.getName());
				statement.bindString(3, folder.getPosition());
				statement.bindString(4, folder.getCategory().getId());
				statement.execute();
			
			getDatabase().setTransactionSuccessful();				
		} finally {
			getDatabase().endTransaction();
			statement.close();
		}
	}
	
	/**
	 * Stores each tag as its item id, its numeric item type code and its name, all bound as text.
	 * Names are stored as given, while searches lowercase their arguments.
	 */
	public void saveTags(List tags) {		
		if( tags == null || tags.size() == 0){
			return;
		}
		SQLiteStatement statement = getDatabase().compileStatement(
				"INSERT OR REPLACE INTO tags(item_id,item_type,tag_name) VALUES (?,?,?);");
		getDatabase().beginTransaction();
		try {
			int size = tags.size();
			for(int i=0; i<size;i++){
				Tag tag = (Tag)tags.get(i);
				statement.clearBindings();
				statement.bindString(1, tag.getItemId());
				statement.bindString(2, Integer.toString(tag.getItemType().getCode()));
				statement.bindString(3, tag.getTagName());

				statement.execute();

			}
			getDatabase().setTransactionSuccessful();
		} finally {
			getDatabase().endTransaction();
			statement.close();
		}
	}
	
	/**
	 * Observers of articlesUri learn of changes only through this call, because the save and
	 * delete methods never notify.
	 */
	public void notifyArticlesChanged(){
		mContext.getContentResolver().notifyChange(articlesUri, null);
	}

	/**
	 * Selects only the _id of every article, in no particular order.
	 */
	public Cursor queryArticleIds() {
		return getDatabase().query("articles", new String[]{"_id"},
				null, null, null, null, null);
	}
	
}
