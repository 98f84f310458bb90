/*
 * Inflates the about layout. Its title gets the app name and its text gets about_us_version,
 * formatted with the version name that VersionInfo reads for the activity.
 */
package com.zalsavel.fuzel.screens.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.fuzel.app.R;

import unnamed.VersionInfo;

/**
 * The About us screen of AboutUsActivity: the app's name and the installed version.
 */
public class AboutUsFragment extends BaseNABFragment {

    public static AboutUsFragment newInstance() {
        return new AboutUsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here; the fragment manager adds it to the container.
        View view = inflater.inflate(R.layout.frag_about_us, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.app_name);
        ((TextView) view.findViewById(R.id.text)).setText(
                getString(R.string.about_us_version, VersionInfo.getVersionName(getActivity())));
        // Both texts are set before the view is returned, so they are filled in when it first
        // appears.
        return view;
    }
}
