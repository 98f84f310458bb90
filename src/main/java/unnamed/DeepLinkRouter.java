/*
 * Routes link strings by scheme. In-app links go to a LinkHandler looked up by action, mail links
 * go to a mail composer, and Instagram links go to the Instagram app when it is installed.
 * Anything else goes to a generic view intent. One shared instance is built lazily and registers
 * the whole action table in its constructor, so handlers is filled before open can run. Registered
 * actions must match ParsedLink's normalised form: host plus path, without a trailing slash.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.activities.CollectionBrowserActivity;
import com.zalsavel.fuzel.screens.activities.MainActivity;
import com.zalsavel.fuzel.screens.activities.MyCollageActivity;
import com.zalsavel.fuzel.screens.activities.PropackActivity;
import com.zalsavel.fuzel.screens.challenge.challenge_browser.ChallengeBrowserActivity;

import java.util.HashMap;
import java.util.Map;

public class DeepLinkRouter {
    private static final String TAG = DeepLinkRouter.class.getSimpleName();
    /**
     * Public and assignable; getInstance creates it on first call while holding the class lock.
     */
    public static DeepLinkRouter sharedInstance;

    public static synchronized DeepLinkRouter getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new DeepLinkRouter();
        }
        return sharedInstance;
    }

    private DeepLinkRouter() {
        // Keys are bare actions; "package", "collection" and "promotion" each get their own
        // handler for the same collection browser activity.
        register(new ActivityLinkHandler(MainActivity.class), "home");
        register(new ActivityLinkHandler(MyCollageActivity.class), "myCollage");
        register(new EarnCreditsHandler(), "earnCredits");
        register(new OneTimeOfferHandler(), "oneTimeOffer");
        register(new ActivityLinkHandler(CollectionBrowserActivity.class), "package");
        register(new ActivityLinkHandler(CollectionBrowserActivity.class), "collection");
        register(new ActivityLinkHandler(CollectionBrowserActivity.class), "promotion");
        register(new ActivityLinkHandler(PropackActivity.class), "propack");
        register(new ActivityLinkHandler(ChallengeBrowserActivity.class), "challenge");
        register(new WebLinkHandler(), "web");
        register(new FeedbackHandler(), "feedback");
        register(new SignUpHandler(), "signUp");
        register(new SignInHandler(), "signIn");
    }

    /**
     * Register a link handler for action
     *
     * @param handler LinkHandler
     * @param action link action to be handled
     */
    public final void register(LinkHandler handler, String action) {
        // handlers has no initializer, so the first register call, made from the constructor,
        // creates the map.
        synchronized (DeepLinkRouter.class) {
            if (handlers == null) {
                handlers = new HashMap<>();
            }
        }

        // Mirrors ParsedLink's trimming so that "web/" and "web" register the same key; a repeated
        // action replaces the earlier handler.
        if (action.endsWith("/")) {
            action = action.substring(0, action.length() - 1);
        }
        handlers.put(action, handler);
    }

    /**
     * Open a link
     *
     * @param context  Context to open link
     * @param linkToOpen link to be opened
     */
    public final void open(Context context, String linkToOpen) {
        Crashlytics.log(Log.DEBUG, TAG, "open link " + linkToOpen);
        if (linkToOpen.startsWith("mhtcl://")) {
            ParsedLink uri = ParsedLink.parse(linkToOpen);
            String action = uri.action;
            LinkHandler handler = handlers.get(action);
            if (handler == null) {
                Crashlytics.log(Log.WARN, TAG, "No handler found for action '" + uri.action + "'");
            } else {
                handler.open(context, uri.getQueryParameters());
            }
        } else if (linkToOpen.startsWith("mailto:")) {
            // Subject and body come from the mailto query and travel as extras, with the original
            // link as the intent data; on a device with no mail app the user gets a toast.
            MailTo mailTo = MailTo.parse(linkToOpen);
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(linkToOpen));
            intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.toast_cannot_open_link, Toast.LENGTH_SHORT).show();
            }
        } else if (linkToOpen.startsWith("http://instagram.com") && DeviceUtils.isInstagramInstalled()) {
            PackageManager manager = context.getPackageManager();
            Intent intent = manager.getLaunchIntentForPackage("com.instagram.android");
            if (intent != null) {
                intent.setData(Uri.parse(linkToOpen));
                // Points the launch intent at Instagram's URL handler activity so that activity
                // receives the link data; if there is no launch intent, nothing opens.
                intent.setComponent(new ComponentName("com.instagram.android",
                    "com.instagram.android.activity.UrlHandlerActivity"));
                context.startActivity(intent);
            }
        } else {
            // ActivityNotFoundException is caught here and in the mailto branch. The Instagram
            // branch does not catch it.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(linkToOpen));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.toast_cannot_open_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Private

    private Map<String,LinkHandler> handlers;
}
