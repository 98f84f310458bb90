package unnamed;

import android.content.Context;
import android.os.Bundle;

/**
 * Handles a link inside the app, e.g. an "mhtcl://" link.
 */
public abstract class LinkHandler {

    /**
     * Receives the link's query parameters as string extras, one per parameter name.
     */
    public abstract void open(Context context, Bundle queryParams);
}
