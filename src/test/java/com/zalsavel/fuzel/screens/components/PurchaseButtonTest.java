/*
 * Downloads pack 101 from its store page and checks the purchase button's pie. A progress
 * broadcast of the kind the downloader sends is posted locally, and the pie is drawn to a bitmap
 * and sampled inside and outside the slice. The queued service intent is then run, and the rebuilt
 * page's button is checked for the owned mode with the pie hidden.
 */
package com.zalsavel.fuzel.screens.components;

import static com.zalsavel.fuzel.app.AppTests.idle;
import static com.zalsavel.fuzel.app.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.filippudak.ProgressPieView.ProgressPieView;
import com.zalsavel.fuzel.app.AppTests;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.assetsbrowser.AssetStoreTest;
import com.zalsavel.fuzel.screens.activities.CollectionBrowserActivity;
import com.zalsavel.fuzel.services.FuzelBackgroundService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * A pack's download button (J11): the pie it turns into shows the download's progress as the
 * package downloader reports it, and gives way to "owned" at the end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseButtonTest {

    @After
    public void tearDown() {
        AppTests.tearDown();
    }

    @Test
    public void downloadShowsItsProgressInThePie() throws Exception {
        AppTests.signUp();
        AssetStoreTest.loadStore();
        CollectionBrowserActivity browser = AssetStoreTest.openLink("mhtcl://package?packageID=101");
        browser.findViewById(R.id.card_view).performClick();
        idle();
        PurchaseButton button = (PurchaseButton) AssetStoreTest.unboughtPage(browser).getView()
                .findViewById(R.id.btn_purchase);
        button.findViewById(R.id.hoverlay).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The service intent is kept rather than run, so progress can be broadcast while the
        // download is still pending; it is started by hand further down.
        Intent download = AssetStoreTest.waitForDownload(101);
        // The broadcast waits until the button reports mode 3 after the confirmation.
        waitFor(() -> button.getMode() == 3);

        // 40 % as the downloader broadcasts it: the pie's slice runs from the top, clockwise
        Intent progress = new Intent("com.zalsavel.fuzel.app.PACKAGE_DOWNLOAD");
        progress.putExtra("package-id", 101);
        progress.putExtra("download-state", 2);
        progress.putExtra("download-progress", 40);
        LocalBroadcastManager.getInstance(browser).sendBroadcast(progress);
        idle();
        ProgressPieView pie = (ProgressPieView) button.findViewById(R.id.progressPie);
        assertEquals(View.VISIBLE, pie.getVisibility());
        Bitmap drawn = Bitmap.createBitmap(pie.getWidth(), pie.getHeight(), Bitmap.Config.ARGB_8888);
        pie.draw(new Canvas(drawn));
        int w = drawn.getWidth();
        int h = drawn.getHeight();
        // With the centre at (w/2, h/2), this point lies 0.25w right and 0.2h up, about 51°
        // clockwise from the top for a square pie. That is inside the 0° to 144° that 40 % covers,
        // while (w/4, h/2) sits at 270°, outside it.
        int slice = drawn.getPixel(w * 3 / 4, h * 3 / 10);
        int rest = drawn.getPixel(w / 4, h / 2);
        int background = ((ColorDrawable) button.findViewById(R.id.button).getBackground()).getColor();
        // The slice, the unfilled part and the button background must be three different colours,
        // so the pie is visibly filled.
        assertNotEquals(rest, slice);
        assertNotEquals(background, slice);
        assertNotEquals(background, rest);

        // The service runs the download: owned, the pie gone
        Robolectric.buildService(FuzelBackgroundService.class, download).create().startCommand(0, 1);
        PurchaseButton[] owned = new PurchaseButton[1];
        // The page's button is looked up afresh on each poll, and a page with no view yet counts
        // as not done.
        waitFor(() -> {
            View page = AssetStoreTest.unboughtPage(browser).getView();
            owned[0] = page == null ? null : (PurchaseButton) page.findViewById(R.id.btn_purchase);
            return owned[0] != null && owned[0].getMode() == 2;
        });
        assertEquals(View.INVISIBLE, owned[0].findViewById(R.id.progressPie).getVisibility());
    }
}
