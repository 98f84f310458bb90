/*
 * Provides three app typefaces through one eagerly created instance. Each typeface is loaded from
 * assets the first time it is requested, and the cached object is returned afterwards. The asset
 * path for each comes from a string resource.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import com.zalsavel.fuzel.app.R;

public final class AppTypefaces {
    private static AppTypefaces instance;
    /**
     * Each typeface field stays null until its getter first runs.
     */
    Typeface lightTypeface;
    Typeface mediumTypeface;
    Typeface boldTypeface;

    static {
        AppTypefaces.instance = new AppTypefaces();
    }

    public static AppTypefaces getInstance() {
        return AppTypefaces.instance;
    }

    private AppTypefaces() {
        this.lightTypeface = null;
        this.mediumTypeface = null;
        this.boldTypeface = null;
    }

    public final Typeface getLightTypeface(final Context context) {
        if (this.lightTypeface == null) {
            // Only the first call's context is used; later calls return this object whatever
            // context they pass.
            this.lightTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.light_typeface));
        }
        return this.lightTypeface;
    }

    public final Typeface getMediumTypeface(final Context context) {
        if (this.mediumTypeface == null) {
            this.mediumTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.medium_typeface));
        }
        return this.mediumTypeface;
    }


    public final Typeface getBoldTypeface(final Context context) {
        if (this.boldTypeface == null) {
            this.boldTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.bold_typeface));
        }
        return this.boldTypeface;
    }
}
