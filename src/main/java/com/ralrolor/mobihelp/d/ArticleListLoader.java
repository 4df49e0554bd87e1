package com.ralrolor.mobihelp.d;

import android.content.Context;
import android.database.Cursor;

import com.ralrolor.mobihelp.b.Category;
import com.ralrolor.mobihelp.b.Folder;
import com.ralrolor.mobihelp.c.ArticleDao;

import java.util.ArrayList;
import java.util.List;

/**
 * The folders holding articles, each with its category, in category then folder order.
 */
public class ArticleListLoader extends DbLoader<List<Folder>> {

    public ArticleListLoader(Context context) {
        super(context);
    }

    @Override
    public List<Folder> loadInBackground() {
        List<Folder> folders = new ArrayList<Folder>();
        Cursor c = new ArticleDao(getContext()).queryFolderList();
        while (c.moveToNext()) {
            Category category = new Category()
                    .setId(c.getString(c.getColumnIndex("category_id")))
                    .setName(c.getString(c.getColumnIndex("category_name")));
            folders.add(new Folder()
                    .setId(c.getString(c.getColumnIndex("_id")))
                    .setName(c.getString(c.getColumnIndex("folder_name")))
                    .setPosition(c.getString(c.getColumnIndex("position")))
                    .setCategory(category));
        }
        c.close();
        return folders;
    }
}
