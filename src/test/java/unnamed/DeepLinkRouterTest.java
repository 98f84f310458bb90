package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalsavel.common.photopicker.PhotoPickerActivity;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.account.credit_purchase.CreditPurchaseActivity;
import com.zalsavel.fuzel.screens.activities.CollectionBrowserActivity;
import com.zalsavel.fuzel.screens.activities.MainActivity;
import com.zalsavel.fuzel.screens.activities.MyCollageActivity;
import com.zalsavel.fuzel.screens.activities.NotificationActivity;
import com.zalsavel.fuzel.screens.activities.PropackActivity;
import com.zalsavel.fuzel.screens.activities.WebBrowserActivity;
import com.zalsavel.fuzel.screens.challenge.challenge_browser.ChallengeBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J23: "mhtcl://" links, opened from a notification and from the links of an in-app web page, and
 * the other kinds of link the router takes.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkRouterTest {

    /** The link a web page's anchor asks for, as the page's WebView hands it over. */
    private static boolean tap(WebView page, String link) {
        WebViewClient client = shadowOf(page).getWebViewClient();
        boolean handled = client.shouldOverrideUrlLoading(page, link);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private static Intent next(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void eachActionOpensItsScreenWithItsExtras() {
        // A notification's link opens the in-app browser on its page
        Activity list = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        DeepLinkRouter.getInstance().open(list, "mhtcl://web?url=http://127.0.0.1:1337/app-config.json");
        Intent web = next(list, WebBrowserActivity.class);
        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, web).setup().get();
        WebView page = (WebView) browser.findViewById(R.id.webView);
        assertEquals("http://127.0.0.1:1337/app-config.json", shadowOf(page).getLastLoadedUrl());

        // The page's links: each action's screen, its query parameters as string extras
        assertTrue(tap(page, "mhtcl://home"));
        next(browser, MainActivity.class);
        tap(page, "mhtcl://myCollage");
        next(browser, MyCollageActivity.class);
        tap(page, "mhtcl://package?packageID=12");
        assertEquals("12", next(browser, CollectionBrowserActivity.class).getStringExtra("packageID"));
        tap(page, "mhtcl://collection?data=1;2&collectionName=Gold");
        Intent collection = next(browser, CollectionBrowserActivity.class);
        assertEquals("1;2", collection.getStringExtra("data"));
        assertEquals("Gold", collection.getStringExtra("collectionName"));
        tap(page, "mhtcl://promotion?promotionID=3");
        assertEquals("3", next(browser, CollectionBrowserActivity.class).getStringExtra("promotionID"));
        tap(page, "mhtcl://propack");
        next(browser, PropackActivity.class);
        tap(page, "mhtcl://challenge?challengeID=abc");
        assertEquals("abc", next(browser, ChallengeBrowserActivity.class).getStringExtra("challengeID"));
        tap(page, "mhtcl://earnCredits");
        next(browser, CreditPurchaseActivity.class);

        tap(page, "mhtcl://feedback");
        Intent mail = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent sendTo = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
        assertEquals("support@company.example", sendTo.getData().getSchemeSpecificPart());

        tap(page, "mhtcl://signIn");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // An unknown action is only logged: nothing opens, and the page doesn't navigate
        assertTrue(tap(page, "mhtcl://nowhere?x=1"));
        assertNull(shadowOf(browser).getNextStartedActivity());

        // "web" goes to another page in place, "http://" put before an address without a scheme;
        // "exit" closes the browser
        tap(page, "mhtcl://web?url=www.example.com/news");
        assertEquals("http://www.example.com/news", shadowOf(page).getLastLoadedUrl());
        // the page's own load of it goes on in the WebView
        assertFalse(tap(page, "http://www.example.com/news"));
        assertNull(shadowOf(browser).getNextStartedActivity());
        tap(page, "mhtcl://exit");
        assertTrue(browser.isFinishing());
    }

    @Test
    public void otherLinksAndActionsOutsideAnAccountScreen() {
        Activity list = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        DeepLinkRouter router = DeepLinkRouter.getInstance();

        // One trailing slash is dropped, a longer path is another action
        router.open(list, "mhtcl://propack/");
        next(list, PropackActivity.class);
        router.open(list, "mhtcl://propack/offer");
        assertNull(shadowOf(list).getNextStartedActivity());

        // Account actions need an account screen; elsewhere they do nothing
        router.open(list, "mhtcl://earnCredits");
        router.open(list, "mhtcl://signUp");
        assertNull(shadowOf(list).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());

        router.open(list, "mailto:help@x.example?subject=Hi&body=Text");
        Intent mail = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Instagram links go to the browser while the app is not installed
        router.open(list, "http://instagram.com/p/1");
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertNull(view.getComponent());

        // With nothing to show a web link, a toast says so
        shadowOf(list.getApplication()).checkActivities(true);
        router.open(list, "https://example.com/page");
        assertEquals(list.getString(R.string.toast_cannot_open_link), ShadowToast.getTextOfLatestToast());
        // and likewise with nothing to send a mail
        ShadowToast.reset();
        router.open(list, "mailto:help@x.example");
        assertEquals(list.getString(R.string.toast_cannot_open_link), ShadowToast.getTextOfLatestToast());
    }
}
