package com.ralrolor.mobihelp.loader;

import android.content.Context;

import com.ralrolor.mobihelp.d.ArticleSearchLoader;

import java.util.List;

/**
 * The articles carrying any of the given tags.
 */
public class TagsLoader extends ArticleSearchLoader {

    public TagsLoader(Context context, List tags) {
        super(context, null, tags);
    }
}
