/*
 * Shows the about screen. On first creation onCreate sets up the action bar and title and adds the
 * about fragment under the tag "AboutUsFragment". After recreation it finds that fragment by the
 * same tag instead, so only one copy is shown.
 */
package com.zalsavel.fuzel.screens.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.fragments.AboutUsFragment;

public class AboutUsActivity extends BaseNABActivity {

    AboutUsFragment aboutUsFragment;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();

        setTitle(R.string.ab_title_about_us);

        if (savedInstanceState == null) {
            aboutUsFragment = AboutUsFragment.newInstance();
            addFragment(aboutUsFragment, "AboutUsFragment");
        } else {
            aboutUsFragment = (AboutUsFragment) findFragmentByTag("AboutUsFragment");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home (up) button closes this screen; any other item goes to super.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
