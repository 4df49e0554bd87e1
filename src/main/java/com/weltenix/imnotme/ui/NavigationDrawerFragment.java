/*
 * Runs the app's navigation drawer: the account header, the GiftFragment child with the credit
 * buttons, and a list of NevigationItem screens. onCreateView builds the list; the activity then
 * calls setUp to tie the drawer to the action bar. Selecting a row goes through selectItemById,
 * which marks the row, closes the drawer and tells the activity. mSelectedId is saved in
 * onSaveInstanceState and read back in onCreate, and mFromSavedInstanceState keeps setUp from
 * selecting again after a restart.
 */
package com.weltenix.imnotme.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weltenix.imnotme.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation drawer: the account (email and credit balance), the gift and credits panel, and
 * the list of screens. A chosen item is handed to the activity's NavigationDrawerCallbacks.
 */
public class NavigationDrawerFragment extends Fragment {
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(NevigationItem item);
    }

    /**
     * Bundle key under which mSelectedId survives a restart.
     */
    private static final String STATE_SELECTED_ID = "selected_navigation_drawer_id";

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private ListView mDrawerListView;
    private ArrayAdapter<NevigationItem> mAdapter;
    private TextView mEmail;
    private TextView mBalance;
    /**
     * The id of the chosen item, not its list position; 0 is the send-message item, the default on
     * a fresh start.
     */
    private int mSelectedId = 0;
    /**
     * True after a restart, so setUp leaves the restored screen alone instead of selecting the
     * item again.
     */
    private boolean mFromSavedInstanceState;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity must implement NavigationDrawerCallbacks, or this cast throws
        // ClassCastException.
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selectItemById skips notifying once the fragment is detached.
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mSelectedId = savedInstanceState.getInt(STATE_SELECTED_ID);
            mFromSavedInstanceState = true;
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mEmail = (TextView) view.findViewById(R.id.drawer_email);
        mBalance = (TextView) view.findViewById(R.id.drawer_balance);
        mDrawerListView = (ListView) view.findViewById(R.id.drawer_list);
        mAdapter = new ArrayAdapter<NevigationItem>(getActivity(), R.layout.drawer_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when the list offers one and otherwise inflates a new
                // one.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.drawer_item, parent, false);
                NevigationItem item = getItem(position);
                ((TextView) row.findViewById(R.id.drawer_item_icon)).setText(item.icon);
                ((TextView) row.findViewById(R.id.drawer_item_title)).setText(item.titleResId);
                return row;
            }
        };
        mDrawerListView.setAdapter(mAdapter);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are looked up by position but selected by id, since positions shift when
                // the history item is hidden.
                selectItemById(mAdapter.getItem(position).id, true);
            }
        });
        // refreshNevigationList relies on the adapter and list view created above, so it can only
        // be called after onCreateView.
        refreshNevigationList();
        return view;
    }

    /** Rebuilds the list: sent messages shows only while history is saved. */
    public void refreshNevigationList() {
        // Defaults to true, so history shows until the user turns saving off.
        boolean history = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("save_history", true);
        mAdapter.clear();
        // Example: with save_history false, the history item (id 1) is built with enabled false
        // and skipped, leaving five rows.
        for (NevigationItem item : allItems(history))
            if (item.enabled)
                mAdapter.add(item);
        // Positions may have shifted, so the checked row is found again by id.
        checkSelected();
    }

    /**
     * Ids are not in list order (0, 1, 7, 5, 6, 4). Each id appears once, which checkSelected and
     * selectItemById rely on.
     */
    private static List<NevigationItem> allItems(boolean history) {
        List<NevigationItem> items = new ArrayList<>();
        items.add(new NevigationItem(0, R.string.nev_send_message, "\uf1d8", true));
        items.add(new NevigationItem(1, R.string.nev_history, "\uf1da", history));
        items.add(new NevigationItem(7, R.string.nev_share, "\uf1e0", true));
        items.add(new NevigationItem(5, R.string.nev_support, "\uf059", true));
        items.add(new NevigationItem(6, R.string.nev_settings, "\uf013", true));
        items.add(new NevigationItem(4, R.string.nev_signout, "\uf08b", true));
        return items;
    }

    /**
     * If the selected id has no row, such as history while hidden, no row stays checked.
     */
    private void checkSelected() {
        mDrawerListView.clearChoices();
        for (int i = 0; i < mAdapter.getCount(); i++)
            if (mAdapter.getItem(i).id == mSelectedId)
                mDrawerListView.setItemChecked(i, true);
    }

    /**
     * Wires the drawer to the action bar. The first start opens it until the user has opened it
     * once, and a fresh start selects the send-message screen.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Posted so that syncState runs after the layout has restored the drawer's state, keeping
        // the toggle icon in step with it.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // A fresh start selects mSelectedId (0) and notifies, so the activity opens the
        // send-message screen.
        if (!mFromSavedInstanceState) {
            selectItemById(mSelectedId, true);
            // While navigation_drawer_learned is false or unset, the drawer opens on each fresh
            // start.
            if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false))
                mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    /**
     * Selects the item at once; notify makes it the activity's section and hands it on, so the
     * activity opens its screen (its back stack listener compares the new entry with the section).
     */
    public void selectItemById(int id, boolean notify) {
        mSelectedId = id;
        checkSelected();
        // Before setUp there is no drawer to close, so only the checked row changes.
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        // The lookup uses allItems(true), so id 1 resolves even while it is hidden from the list;
        // an id with no item notifies nothing.
        if (notify && mCallbacks != null)
            for (NevigationItem item : allItems(true))
                if (item.id == id) {
                    ((MainActivity) getActivity()).onSectionAttached(item);
                    // onSectionAttached has just been called with the same item, so the activity's
                    // section already matches when it opens the screen.
                    mCallbacks.onNavigationDrawerItemSelected(item);
                }
    }

    public boolean isDrawerOpen() {
        // False before setUp, when there is no drawer layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Uses the header views from onCreateView, so it must be called after the view exists;
     * messages fills the drawer_balance string.
     */
    public void setAccount(String email, int messages) {
        mEmail.setText(email);
        mBalance.setText(getString(R.string.drawer_balance, messages));
    }

    public void showGift() {
        giftFragment().setGiftVisible(true);
    }

    public void hideGift() {
        giftFragment().setGiftVisible(false);
    }

    private GiftFragment giftFragment() {
        // Finds the child by the id the layout gives it. setGiftVisible on the result works even
        // before the child's view exists, since the child stores the value.
        return (GiftFragment) getChildFragmentManager().findFragmentById(R.id.gift_fragment);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_ID, mSelectedId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Null before setUp.
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button first, opening or closing the drawer; other items go
        // to the default handling.
        return (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }
}
