/*
 * Sends a support email only when opened from an Activity context; the bundle is not read.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public final class FeedbackHandler extends LinkHandler {

    @Override
    public final void open(Context context, Bundle bundle) {
        if (context instanceof Activity) {
            SupportMailer.sendSupportEmail(context);
        }
    }
}
