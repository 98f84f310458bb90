/*
 * Runs the asset store end to end under Robolectric. StoreManager loads the store from the local
 * backend, and DeepLinkRouter turns a link into a CollectionBrowserActivity. Tapping the pack card
 * opens the unbought-package page, and its purchase button leads either to a confirmation dialog
 * and a download intent or to a sign-in dialog. The captured download intent is run by building
 * FuzelBackgroundService directly, and the tests then poll with waitFor until AssetRepository and
 * StoreManager report the pack. The public static helpers are shared with other test classes, so
 * their preconditions (store loaded, pack bought) hold for those callers too.
 */
package com.zalsavel.fuzel.assetsbrowser;

import static com.zalsavel.fuzel.app.AppTests.idle;
import static com.zalsavel.fuzel.app.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;

import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.zalsavel.fuzel.app.AppTests;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.assetsbrowser.base.BaseUnboughtPackageFragment;
import com.zalsavel.fuzel.lib.photo.Sticker;
import com.zalsavel.fuzel.screens.activities.CollectionBrowserActivity;
import com.zalsavel.fuzel.screens.components.PurchaseButton;
import com.zalsavel.fuzel.screens.components.pack.PackCollectionView;
import com.zalsavel.fuzel.services.FuzelBackgroundService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AssetLoaderHolder;
import unnamed.AssetLoaderManager;
import unnamed.AssetRepository;
import unnamed.PhotoSelection;
import unnamed.DeepLinkRouter;
import unnamed.HttpUtils;
import unnamed.StoreManager;

/**
 * The asset store (J11, J27's package download): store sync from the local backend, and a pack
 * opened from its deep link, downloaded, or asking a guest to sign in.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetStoreTest {

    @After
    public void tearDown() {
        AppTests.tearDown();
    }

    @Test
    public void freePackOpenedFromItsLinkDownloadsIntoTheLocalStore() throws Exception {
        // A signed-up user, unlike the guest of paidPackAsksAGuestToSignIn, so the purchase button
        // leads to a confirmation dialog rather than a sign-in request.
        AppTests.signUp();
        loadStore();
        // The store sync keeps beta packs out of the store of a release build
        assertNull(StoreManager.getInstance().getPackageById(103));
        // The link opens a browser of packs, and tapping its card opens pack 101's page.
        // unboughtPage then polls until that page is resumed with its package data.
        final CollectionBrowserActivity browser = openLink("mhtcl://package?packageID=101");
        browser.findViewById(R.id.card_view).performClick();
        idle();

        final BaseUnboughtPackageFragment page = unboughtPage(browser);
        assertEquals(101, page.packageData.getPackageId());
        // The click goes to the hoverlay child of the purchase button, not the button itself. The
        // positive button of the newest dialog then confirms the download.
        browser.findViewById(R.id.btn_purchase).findViewById(R.id.hoverlay).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Confirming hands the app a start-service intent for package 101. waitForDownload polls
        // for it, and its task-type extra must be 0.
        Intent download = waitForDownload(101);
        assertEquals(0, download.getIntExtra("task-type", -1));
        // Robolectric only records a started service and does not run it. The test therefore
        // builds FuzelBackgroundService with the captured intent and calls create and startCommand
        // (flags 0, start id 1) itself.
        Robolectric.buildService(FuzelBackgroundService.class, download).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    // findPackage throws IllegalArgumentException while the package is not stored
                    // yet, which counts as not done. The poll ends once the stored package reports
                    // state 2.
                    return AssetRepository.findPackage(101).getState() == 2;
                } catch (IllegalArgumentException notYet) {
                    return false;
                }
            }
        });
        // The unpacked pack must hold three assets.
        assertEquals(3, AssetRepository.findPackage(101).getAssetList().size());
        // The page hears the finished download and comes back showing the pack as owned
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // unboughtPage is called on every poll, so a page shown again after the download
                // is found anew. The purchase button's mode 2 is what the test takes as owned.
                View view = unboughtPage(browser).getView();
                return view != null && ((PurchaseButton) view.findViewById(R.id.btn_purchase)).getMode() == 2;
            }
        });
        assertTrue(StoreManager.getInstance().getPackageById(101).isDownloaded());

        // The browser's loader lists the pack's stickers, from the unpacked package
        final AssetLoaderManager loader = AssetLoaderHolder.getInstance().loader;
        // Slot 0 of the shared loader is loaded and polled until isLoaded(0). Its first entry is
        // asset 10101, whose PDF path ends in a folder named by that id.
        loader.load(0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loader.isLoaded(0);
            }
        });
        List<PhotoSelection> stickers = loader.getAssets(0);
        assertEquals(3, stickers.size());
        assertEquals(10101, stickers.get(0).index);
        assertTrue(((Sticker) stickers.get(0).photo).pdfPath.endsWith("10101/sticker.pdf"));
    }

    @Test
    public void paidPackAsksAGuestToSignIn() throws Exception {
        // There is no signUp call, so the user is a guest. Package 102's page prices it at 60.
        loadStore();
        CollectionBrowserActivity browser = openLink("mhtcl://package?packageID=102");
        browser.findViewById(R.id.card_view).performClick();
        idle();

        BaseUnboughtPackageFragment page = unboughtPage(browser);
        PurchaseButton button = (PurchaseButton) page.getView().findViewById(R.id.btn_purchase);
        assertEquals(60, button.getPrice());
        button.findViewById(R.id.hoverlay).performClick();
        idle();

        // The newest dialog must be showing the detailed sign-in text. The package stays
        // undownloaded, and getNextStartedService returning null shows that no service was
        // started.
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked.isShowing());
        assertEquals(browser.getString(R.string.sign_in_required_detailed),
                ((TextView) asked.findViewById(android.R.id.message)).getText().toString());
        assertFalse(StoreManager.getInstance().getPackageById(102).isDownloaded());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void promotionLinkShowsThePacksOfThatPromotionOnly() throws Exception {
        // A second promotion (Fancy Labels for 5 credits), started before the seed's promotion 1,
        // which stays the one in force
        String second = new JSONObject(AppTests.backend("POST", "classes/PFPromotion", "{\"promotionID\":2,"
                + "\"promotionTitle\":\"Labels for 5\",\"promotionType\":\"9csale\","
                + "\"promotionOptions\":{\"off\":5,\"target\":{\"202\":true}},\"deleted\":false,"
                + "\"promotionStartDate\":{\"__type\":\"Date\",\"iso\":\"2019-01-01T00:00:00.000Z\"},"
                + "\"promotionEndDate\":{\"__type\":\"Date\",\"iso\":\"2099-12-31T00:00:00.000Z\"}}"))
                .getString("objectId");
        // The finally block deletes the added promotion row from the backend even when an
        // assertion fails, so later tests see only the seeded promotions.
        try {
            // The store with its promotions; promotion 1's link shows its Gold Frames, at its 9 credits
            assertTrue(StoreManager.getInstance().loadStoreData(3, false, true));
            waitFor(() -> !StoreManager.getInstance().loading);
            CollectionBrowserActivity browser = openLink("mhtcl://promotion?promotionID=1");
            PackCollectionView packs = (PackCollectionView) browser.findViewById(R.id.collectionView);
            // Promotion 1's collection lists exactly one pack, index 302, and that pack's page
            // shows a price of 9.
            assertEquals(1, packs.getCount());
            assertEquals(302, packs.getItemList().get(0).index);
            browser.findViewById(R.id.card_view).performClick();
            idle();
            assertEquals(9, ((PurchaseButton) unboughtPage(browser).getView().findViewById(R.id.btn_purchase)).getPrice());

            // Promotion 2 is not in force (the store prices by promotion 1 only): its link shows no
            // pack, and not promotion 1's
            browser = openLink("mhtcl://promotion?promotionID=2");
            // For promotion 2 the collection is empty and the placeholder view shows instead.
            assertEquals(0, ((PackCollectionView) browser.findViewById(R.id.collectionView)).getCount());
            assertEquals(View.VISIBLE, browser.findViewById(R.id.placeholder).getVisibility());
        } finally {
            AppTests.backend("DELETE", "classes/PFPromotion/" + second, null);
        }
    }

    // ---------- helpers ----------

    /** Buys nothing: hands a store package to the background service as the store does, and runs it. */
    @Test
    public void aDownloadCutShortFailsAndLeavesNoFile() throws Exception {
        // The target path lies in the app's cache dir. The test passes only if downloadFile throws
        // IOException and leaves no file at that path.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pack.zip");
        // ServerSocket(0) binds any free port. The thread serves a single connection whose header
        // promises 100 bytes, and closing the try block drops the socket after the three body
        // bytes.
        try (ServerSocket server = new ServerSocket(0)) {
            // Promises 100 bytes, sends 3 and hangs up
            new Thread(() -> {
                try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nabc".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            // If downloadFile returns normally, fail is reached. Its AssertionError is not an
            // IOException, so the catch below does not swallow it.
            HttpUtils.downloadFile("http://localhost:" + server.getLocalPort() + "/pack.zip", file.getPath(), null);
            fail("a cut download returned as done");
        } catch (IOException expected) {
            assertFalse(file.exists());
        }
    }

    /**
     * Starts a download the way the store does and runs the service with the captured intent. It
     * then waits until AssetRepository holds the package in state 2 and StoreManager marks it
     * downloaded. The store must already be loaded with the package, and a paid pack bought first,
     * because downloadPackage must return true.
     */
    public static void download(final int packageId) throws Exception {
        assertTrue(StoreManager.getInstance().downloadPackage(packageId, false));
        Intent task = waitForDownload(packageId);
        Robolectric.buildService(FuzelBackgroundService.class, task).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    return AssetRepository.findPackage(packageId).getState() == 2
                            && StoreManager.getInstance().getPackageById(packageId).isDownloaded();
                } catch (IllegalArgumentException notYet) {
                    return false;
                }
            }
        });
    }

    /**
     * Waits for package 101, the free pack the tests here download.
     */
    public static void loadStore() throws Exception {
        loadStore(101);
    }

    /** The store as the app loads it (packages and banners, refreshed from the backend), with the package. */
    public static void loadStore(final int packageId) throws Exception {
        // The poll ends once loading is false, the package list is set and the given package is in
        // it. A package absent from the store keeps the poll waiting.
        assertTrue(StoreManager.getInstance().loadStoreData(17, false, true));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !StoreManager.getInstance().loading && StoreManager.getInstance().packages != null
                        && StoreManager.getInstance().getPackageById(packageId) != null;
            }
        });
    }

    /** Buys the pack with the user's credits (the store's cloud purchase) and waits for the answer. */
    public static void purchase(int packageId) throws Exception {
        // A one-element array lets the anonymous callback set the flag. A ParseException leaves
        // the flag false, so a failed purchase keeps waitFor polling instead of returning.
        final boolean[] bought = new boolean[1];
        StoreManager.getInstance().purchasePackage(packageId, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                bought[0] = e == null;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bought[0];
            }
        });
    }

    /** Opens a store link from a screen, as a banner or notification tap does, and starts it. */
    public static CollectionBrowserActivity openLink(String link) {
        // A started plain Activity is given to the router as its caller. AppTests.follow returns
        // the CollectionBrowserActivity that caller starts.
        Activity caller = AppTests.start(Activity.class, null);
        DeepLinkRouter.getInstance().open(caller, link);
        return AppTests.follow(caller, CollectionBrowserActivity.class);
    }

    public static BaseUnboughtPackageFragment unboughtPage(Activity activity) throws Exception {
        // The cast needs a support FragmentActivity, as CollectionBrowserActivity is in these
        // tests.
        final android.support.v4.app.FragmentManager fm =
                ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager();
        final BaseUnboughtPackageFragment[] page = new BaseUnboughtPackageFragment[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The page is a child of the fragment tagged AssetBrowserFragment, and the null
                // check covers a child list not yet created. Only a resumed page with packageData
                // set is accepted, so a page still being built is skipped, and the last match
                // wins.
                android.support.v4.app.Fragment browser = fm.findFragmentByTag("AssetBrowserFragment");
                if (browser != null && browser.getChildFragmentManager().getFragments() != null) {
                    for (android.support.v4.app.Fragment f : browser.getChildFragmentManager().getFragments())
                        if (f instanceof BaseUnboughtPackageFragment && f.isResumed()
                                && ((BaseUnboughtPackageFragment) f).packageData != null)
                            page[0] = (BaseUnboughtPackageFragment) f;
                }
                return page[0] != null;
            }
        });
        return page[0];
    }

    /** The package's download, handed to the background service. */
    public static Intent waitForDownload(final int packageId) throws Exception {
        // Polls the started services for one aimed at FuzelBackgroundService whose package-id
        // extra matches. The default of -1 keeps an intent without that extra from matching a real
        // id.
        Intent found = AppTests.waitForService(next ->
                next.getComponent().getClassName().equals(FuzelBackgroundService.class.getName())
                        && next.getIntExtra("package-id", -1) == packageId);
        assertNotNull(found);
        return found;
    }
}
