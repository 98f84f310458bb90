/*
 * Prepares two downloaded packs for a signed-up user: 101 free, and 102 bought then downloaded. It
 * then opens AssetBrowserManagePackActivity with the extras the sticker browser passes and works
 * on its fragment's adapter. Moving an item rewrites the packs' local order in AssetRepository.
 * Deleting the pack listed as in use leaves the list as it was. Deleting the other pack after
 * confirming removes it from the list and the repository. Finishing the screen is expected to
 * leave result code 99.
 */
package com.zalsavel.fuzel.assetsbrowser.manage_orders;

import static com.zalsavel.fuzel.app.AppTests.idle;
import static com.zalsavel.fuzel.app.AppTests.signUp;
import static com.zalsavel.fuzel.app.AppTests.waitFor;
import static com.zalsavel.fuzel.assetsbrowser.AssetStoreTest.download;
import static com.zalsavel.fuzel.assetsbrowser.AssetStoreTest.loadStore;
import static com.zalsavel.fuzel.assetsbrowser.AssetStoreTest.purchase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.zalsavel.fuzel.app.AppTests;
import com.zalsavel.fuzel.app.R;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AssetRepository;
import unnamed.PackItem;

/** The manage-packs screen (J11): downloaded packs of one type reordered and deleted. */
@RunWith(RobolectricTestRunner.class)
public class ManagePacksTest {

    @After
    public void tearDown() {
        AppTests.tearDown();
    }

    @Test
    public void managePacksReordersAndDeletesDownloadedPacks() throws Exception {
        // purchase has to come before download(102), because download asserts that downloadPackage
        // accepts the package.
        signUp();
        loadStore();
        download(101);
        purchase(102);
        download(102);

        // As the sticker browser's "Manage packs" opens it, with 101 used by the collage
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AssetBrowserManagePackActivity.class);
        intent.putExtra("asset-type", "sticker");
        // Package 101 goes into the in-use list, passed as an ArrayList<Integer> extra, so the
        // screen treats it as used by the collage.
        ArrayList<Integer> using = new ArrayList<>();
        using.add(101);
        intent.putExtra("using-package-ids", using);
        AssetBrowserManagePackActivity manage = AppTests.start(AssetBrowserManagePackActivity.class, intent);
        final AssetBrowserManagePackFragment fragment = (AssetBrowserManagePackFragment)
                manage.getSupportFragmentManager().findFragmentByTag("AssetBrowserManagePackFragment");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is filled outside the test's own steps, so the poll waits until it
                // exists and holds three items.
                return fragment.adapter != null && fragment.adapter.getItemCount() == 3;
            }
        });
        // The newest download comes first; dragging it below the other renumbers both
        assertEquals(102, ((PackItem) fragment.adapter.getItem(1)).packageId);
        // Moving item 1 to 2 puts 102 below 101, after which AssetRepository gives 101 local order
        // 0 and 102 local order 1.
        fragment.adapter.onItemMove(1, 2);
        assertEquals(0, AssetRepository.findPackage(101).getLocalOrder());
        assertEquals(1, AssetRepository.findPackage(102).getLocalOrder());

        RecyclerView list = (RecyclerView) manage.findViewById(R.id.recycler_view);
        // Measuring with zero (unspecified) specs and laying out a 480 by 800 box lets the
        // RecyclerView bind its rows. Without this, findViewHolderForAdapterPosition would return
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The pack the collage uses stays
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_delete).performClick();
        idle();
        // Row 1 holds 101 after the move, and the count staying at three shows the tap deleted
        // nothing.
        assertEquals(3, fragment.adapter.getItemCount());
        // Row 2 now holds 102. Its delete asks for confirmation, and the positive button removes
        // it until the adapter holds two items.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btn_delete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragment.adapter.getItemCount() == 2;
            }
        });
        try {
            // findPackage throwing IllegalArgumentException is how the test sees that 102 has left
            // the local store.
            AssetRepository.findPackage(102);
            fail("package 102 still stored");
        } catch (IllegalArgumentException deleted) {
            // gone from the local store
        }
        manage.finish();
        assertEquals(99, shadowOf(manage).getResultCode());
    }
}
