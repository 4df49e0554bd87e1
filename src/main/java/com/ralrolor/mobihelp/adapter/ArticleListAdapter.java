package com.ralrolor.mobihelp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.b.Article;

import java.util.List;

/**
 * One row per article with its title; the row id is the article id.
 */
public class ArticleListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List articles;

    public ArticleListAdapter(Context context, List articles) {
        inflater = LayoutInflater.from(context);
        this.articles = articles;
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object getItem(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return Long.parseLong(((Article) articles.get(position)).getId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : inflater.inflate(R.layout.mobihelp_listitem_title, parent, false));
        row.setText(((Article) articles.get(position)).getTitle());
        return row;
    }
}
