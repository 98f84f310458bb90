/*
 * Opens WebBrowserActivity with every query parameter of the link copied in as an extra, so that
 * screen receives the keys just as the link carried them.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalsavel.fuzel.screens.activities.WebBrowserActivity;

public final class WebLinkHandler extends LinkHandler {

    @Override
    public final void open(Context context, Bundle bundle) {
        Intent webBrowserIntent = new Intent(context, WebBrowserActivity.class);
        webBrowserIntent.putExtras(bundle);
        context.startActivity(webBrowserIntent);
    }
}
