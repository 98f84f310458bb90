/*
 * Builds a view-intent from the clicked banner's appLink and starts it with NEW_TASK; if no
 * installed app handles the link, it retries once with a rewritten web URL.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zalsavel.common.app.BaseNABApp;

/**
 * Opens the banner's appLink from the application context.
 */
public final class PromoBannerClickListener implements View.OnClickListener {
    final PromoBanner promoBanner;

    public PromoBannerClickListener(PromoBanner promoBanner) {
        this.promoBanner = promoBanner;
    }

    @Override
    public void onClick(View v) {
        try {
            final Intent i;
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(promoBanner.appLink));
            // NEW_TASK is required because the activity is started from the application context,
            // not an activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BaseNABApp.getAppContext().startActivity(i);
        } catch (ActivityNotFoundException exp) {
            final String url;
            url = promoBanner.appLink.replace("market://", "https://play.google.com/store/apps/");
            final Intent i;
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BaseNABApp.getAppContext().startActivity(i);
        }
    }
}
