/*
 * Loads one article through ArticleDao on the loader's background thread, as a cursor for the
 * screen.
 */
package com.ralrolor.mobihelp.loader;

import android.content.Context;
import android.database.Cursor;

import com.ralrolor.mobihelp.c.ArticleDao;
import com.ralrolor.mobihelp.d.DbLoader;

/**
 * One article's row, with its "title" and "description".
 */
public class ArticleLoader extends DbLoader<Cursor> {

    private final String articleId;

    public ArticleLoader(Context context, String articleId) {
        super(context);
        this.articleId = articleId;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = new ArticleDao(getContext()).queryArticle(articleId);
        // getCount makes the query run here, on the background thread, so the cursor reaches the
        // screen already filled.
        cursor.getCount();
        return cursor;
    }
}
