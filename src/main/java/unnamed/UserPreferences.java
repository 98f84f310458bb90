/*
 * Gives the app-wide private SharedPreferences file for user settings, opened through App's shared
 * context.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalsavel.fuzel.app.App;

public final class UserPreferences {
    public static SharedPreferences getUserPreferences() {
        Context context = App.getContext();
        // Every call opens the same "user_preferences" file.
        return context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
    }
}
