/*
 * Shows a button that builds a plain-text ACTION_SEND intent carrying the share_text string,
 * filled with a store link for this app's package. The intent opens through the system chooser so
 * the user picks the target app.
 */
package com.weltenix.imnotme.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltenix.imnotme.R;

/**
 * The share screen: its button sends Android's share intent with a link to the app.
 */
public class ShareFragment extends DrawerFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share, container, false);
        view.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text,
                        "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName()));
                startActivity(Intent.createChooser(share, getString(R.string.share_title)));
            }
        });
        return view;
    }
}
