package com.weltenix.imnotme.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ralrolor.mobihelp.activity.SolutionArticleListActivity;

/**
 * A screen of the drawer: the item it was opened for is kept in its arguments and told to
 * MainActivity when it attaches. Its options menu hides while the drawer is open.
 */
public class DrawerFragment extends Fragment implements IDrawerFragment {
    private boolean mMenuHidden;

    /** The screen of a drawer item: 0 send, 1 sent messages, 7 share; 5 support is a plain one. */
    public static DrawerFragment newInstance(NevigationItem item) {
        DrawerFragment fragment;
        switch (item.id) {
            case 0:
                fragment = new SendMessageFragment();
                break;
            case 1:
                fragment = new SentMessagesFragment();
                break;
            case 7:
                fragment = new ShareFragment();
                break;
            default:
                fragment = new DrawerFragment();
        }
        fragment.setNevigationItem(item);
        return fragment;
    }

    public void setNevigationItem(NevigationItem item) {
        Bundle args = new Bundle();
        args.putParcelable("nevigation_item", item);
        setArguments(args);
    }

    @Override
    public NevigationItem getNevigationItem() {
        return getArguments() == null ? null : (NevigationItem) getArguments().getParcelable("nevigation_item");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity) context).onSectionAttached(getNevigationItem());
    }

    /** The support screen (item 5) opens the helpdesk SDK's help articles. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState == null && getNevigationItem() != null && getNevigationItem().id == 5)
            startActivity(new Intent(getActivity(), SolutionArticleListActivity.class));
    }

    @Override
    public void showMenu() {
        mMenuHidden = false;
        setMenuVisibility(true);
    }

    @Override
    public void hideMenu() {
        mMenuHidden = true;
        setMenuVisibility(false);
    }

    @Override
    public boolean isMenuHidden() {
        return mMenuHidden;
    }
}
