/*
 * Starts one BaseNABActivity subclass, fixed at construction, and forwards the link's query Bundle
 * as intent extras.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalsavel.common.base.BaseNABActivity;

public final class ActivityLinkHandler extends LinkHandler {

    public ActivityLinkHandler(Class<? extends BaseNABActivity> activityClass) {
        super();
        this.activityClass = activityClass;
    }

    @Override
    public final void open(Context context, Bundle bundle) {
        Intent intent = new Intent(context, activityClass);
        // When called from DeepLinkRouter these are ParsedLink query parameters, so every extra is
        // a string.
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    // Private

    private Class<? extends BaseNABActivity> activityClass;
}
