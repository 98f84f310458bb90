/*
 * Shows the earn-credits screen through the calling activity when it is an FZBaseAccountActivity;
 * any other context, and the bundle, are ignored.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import com.zalsavel.fuzel.screens.activities.FZBaseAccountActivity;

public final class EarnCreditsHandler extends LinkHandler {

    @Override
    public final void open(Context context, Bundle bundle) {
        if (context instanceof FZBaseAccountActivity) {
            ((FZBaseAccountActivity) context).showEarnCredits();
        }
    }
}
