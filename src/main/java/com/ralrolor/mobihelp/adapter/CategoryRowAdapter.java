package com.ralrolor.mobihelp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The folder rows with a header, not clickable, above the first folder of each category. The rows
 * are SectionHeaders in the order of their first positions.
 */
public class CategoryRowAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final int headerLayout;
    private final CategoryListAdapter adapter;
    private List rows = new ArrayList();

    public CategoryRowAdapter(Context context, int headerLayout, CategoryListAdapter adapter) {
        inflater = LayoutInflater.from(context);
        this.headerLayout = headerLayout;
        this.adapter = adapter;
    }

    public void setRows(List rows) {
        this.rows = rows;
        notifyDataSetChanged();
    }

    /**
     * The header at this position, or null for a folder row.
     */
    private SectionHeader headerAt(int position) {
        for (int i = 0; i < rows.size(); i++) {
            SectionHeader header = (SectionHeader) rows.get(i);
            if (header.firstPosition + i == position) {
                return header;
            }
        }
        return null;
    }

    /**
     * The wrapped adapter's position of a folder row.
     */
    private int folderPosition(int position) {
        int headers = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (((SectionHeader) rows.get(i)).firstPosition + i <= position) {
                headers++;
            }
        }
        return position - headers;
    }

    @Override
    public int getCount() {
        return adapter.getCount() + rows.size();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return headerAt(position) != null ? 1 : 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return headerAt(position) == null;
    }

    @Override
    public Object getItem(int position) {
        SectionHeader header = headerAt(position);
        return header != null ? header : adapter.getItem(folderPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return headerAt(position) != null ? -1 : adapter.getItemId(folderPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SectionHeader header = headerAt(position);
        if (header == null) {
            return adapter.getView(folderPosition(position), convertView, parent);
        }
        TextView view = (TextView) (convertView != null ? convertView
                : inflater.inflate(headerLayout, parent, false));
        view.setText(header.title);
        return view;
    }
}
