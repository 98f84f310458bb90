/*
 * Hosts the pack-management fragment and turns what happened there into a result code when it
 * finishes. The fragment raises static flags through markPackDeleted and markPackChanged. finish
 * reads those flags, and a deletion takes precedence over a reorder.
 */
package com.zalsavel.fuzel.assetsbrowser.manage_orders;

import android.os.Bundle;

import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.fuzel.app.R;

import java.util.ArrayList;

public class AssetBrowserManagePackActivity extends BaseNABActivity {

    /**
     * Static so the fragment can raise these flags without a reference to the activity. onCreate
     * resets them on a fresh start so flags from an earlier instance don't carry over.
     */
    private static boolean packDeleted;
    private static boolean packsChanged;

    AssetBrowserManagePackFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flags are cleared only on a fresh start, so a deletion made before a configuration
        // change is still reported after recreation.
        if (savedInstanceState == null)
            packDeleted = packsChanged = false;
        setupActionBar();
        setTitle(R.string.ab_title_manage_packs);
        String assetType = getIntent().getStringExtra("asset-type");
        ArrayList<Integer> packageIds = getIntent().getIntegerArrayListExtra("using-package-ids");
        // An existing fragment found by tag is reused, so a recreated activity does not add a
        // second copy.
        fragment = (AssetBrowserManagePackFragment) findFragmentByTag("AssetBrowserManagePackFragment");
        if (fragment == null) {
            fragment = AssetBrowserManagePackFragment.newInstance(assetType, packageIds);
            addFragment(fragment, "AssetBrowserManagePackFragment");
        }
    }

    @Override
    public void finish() {
        // The flags are checked in order: a deletion yields 99 even when packs were also
        // reordered, and RESULT_OK is returned only when neither flag is set.
        if (packDeleted)
            setResult(99);
        else if (packsChanged)
            setResult(100);
        else
            setResult(RESULT_OK);
        super.finish();
    }

    public static void markPackDeleted() {
        packDeleted = true;
    }

    public static void markPackChanged()
    {
        packsChanged = true;
    }
}
