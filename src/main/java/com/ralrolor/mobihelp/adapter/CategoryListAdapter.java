package com.ralrolor.mobihelp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.b.Folder;

import java.util.List;

/**
 * One row per folder with its name; the row id is the folder id.
 */
public class CategoryListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List folders;

    public CategoryListAdapter(Context context, List folders) {
        inflater = LayoutInflater.from(context);
        this.folders = folders;
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return Long.parseLong(((Folder) folders.get(position)).getId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : inflater.inflate(R.layout.mobihelp_listitem_title, parent, false));
        row.setText(((Folder) folders.get(position)).getName());
        return row;
    }
}
