package com.ralrolor.mobihelp.d;

import android.content.Context;
import android.database.Cursor;

import com.ralrolor.mobihelp.b.Article;
import com.ralrolor.mobihelp.c.ArticleDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Articles of a folder, of a list of tags, matching a keyword, or all of them.
 */
public class ArticleSearchLoader extends DbLoader<List<Article>> {

    private String folderId;
    private List tags;
    private String keyword;
    private boolean rank;

    /** The articles of one folder. */
    public ArticleSearchLoader(Context context, String folderId) {
        super(context);
        this.folderId = folderId;
    }

    /** The articles carrying any of the tags; none for no tags. */
    public ArticleSearchLoader(Context context, List rows, List tags) {
        super(context);
        this.tags = tags != null ? tags : new ArrayList();
    }

    /** The articles whose title or text holds the keyword, best first when rank is set. */
    public ArticleSearchLoader(Context context, String keyword, boolean rank, List rows) {
        super(context);
        this.keyword = keyword != null ? keyword.trim().toLowerCase(Locale.getDefault()) : "";
        this.rank = rank;
    }

    /** Every stored article. */
    public ArticleSearchLoader(Context context, List rows) {
        super(context);
    }

    @Override
    public List<Article> loadInBackground() {
        ArticleDao dao = new ArticleDao(getContext());
        if (keyword != null) {
            return keyword.isEmpty() ? new ArrayList<Article>() : search(readArticles(dao.queryAllArticles()));
        }
        if (folderId != null) {
            return readArticles(dao.queryArticlesByFolder(folderId));
        }
        if (tags != null) {
            return readArticles(dao.queryArticlesByTags(tags));
        }
        return readArticles(dao.queryAllArticles());
    }

    /**
     * A match in the title counts 2, one in the text (tags stripped) counts 1.
     */
    private List<Article> search(List<Article> all) {
        List<Article> found = new ArrayList<Article>();
        for (Article article : all) {
            int score = 0;
            if (article.getTitle().toLowerCase(Locale.getDefault()).contains(keyword)) {
                score += 2;
            }
            if (article.getDescription().replaceAll("<[^>]*>", " ").toLowerCase(Locale.getDefault()).contains(keyword)) {
                score += 1;
            }
            if (score > 0) {
                found.add(article.setRank(score));
            }
        }
        if (rank) {
            Collections.sort(found, new Comparator<Article>() {
                @Override
                public int compare(Article a, Article b) {
                    return b.getRank() - a.getRank();
                }
            });
        }
        return found;
    }

    /**
     * A null cursor gives an empty list.
     */
    static List<Article> readArticles(Cursor c) {
        List<Article> articles = new ArrayList<Article>();
        if (c == null) {
            return articles;
        }
        while (c.moveToNext()) {
            articles.add(new Article()
                    .setId(c.getString(c.getColumnIndex("_id")))
                    .setFolderId(c.getString(c.getColumnIndex("folder_id")))
                    .setTitle(c.getString(c.getColumnIndex("title")))
                    .setDescription(c.getString(c.getColumnIndex("description"))));
        }
        c.close();
        return articles;
    }
}
