/*
 * Shows the preferences from R.xml.preferences and reports changes of save_history to the hosting
 * activity through PreferenceFragmentCallbacks. The drawer item arrives in the arguments bundle
 * through setNevigationItem, and onAttach passes it to MainActivity.onSectionAttached. Both casts
 * need the host to be a MainActivity that also implements the callback interface, or they throw
 * ClassCastException. The change listener is registered only between onResume and onPause.
 */
package com.weltenix.imnotme.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.weltenix.imnotme.R;

/**
 * The settings screen (drawer item 6): "save_history", on by default. A change is told to the
 * activity, which deletes the stored messages when history is turned off.
 */
public class PrefsFragment extends PreferenceFragmentCompat implements IDrawerFragment {
    public interface PreferenceFragmentCallbacks {
        void onHistoryPreferenceChanges(boolean keepHistory);
    }

    private boolean mMenuHidden;

    /**
     * Call this before the fragment is attached, because onAttach reads the item back from these
     * arguments.
     */
    public void setNevigationItem(NevigationItem item) {
        Bundle args = new Bundle();
        args.putParcelable("nevigation_item", item);
        setArguments(args);
    }

    @Override
    public NevigationItem getNevigationItem() {
        // Null when no item was set, and onAttach passes that null on.
        return getArguments() == null ? null : (NevigationItem) getArguments().getParcelable("nevigation_item");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity) context).onSectionAttached(getNevigationItem());
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
    }

    // Told once the new value is stored, so the drawer that rereads it sees the new one.
    private final SharedPreferences.OnSharedPreferenceChangeListener mListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Changes to other keys in the same preferences are ignored. The default true keeps a
            // missing value reading as history on.
            if ("save_history".equals(key))
                ((PreferenceFragmentCallbacks) getActivity()).onHistoryPreferenceChanges(prefs.getBoolean(key, true));
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added on resume and removed on pause, so a change made while the screen
        // is hidden is not reported. SharedPreferences holds its listeners only weakly, which is
        // why the listener is kept in a field rather than created inline.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(mListener);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mListener);
        super.onPause();
    }

    @Override
    public void showMenu() {
        // mMenuHidden records the last setMenuVisibility call, so isMenuHidden can answer without
        // asking the framework.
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
