/*
 * Fetches and unlocks achievements through the Parse backend: claimSignUpAchievement reads the
 * sign-up achievement and stores its credit award in AppPrefs, and unlockAchievement invokes a
 * cloud function by id. Both methods are static and block on network calls, and the singleton
 * instance carries no state of its own.
 */
package unnamed;

import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.store.data.PFAchievement;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.io.IOException;
import java.util.HashMap;

final class AchievementManager {
    private static AchievementManager instance;
    private static final Object lock = new Object();

    public static AchievementManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AchievementManager();
                }
            }
        }

        return instance;
    }

    private AchievementManager() {}

    public static void claimSignUpAchievement() throws ParseException, IOException {
        // Checked first so an offline device fails with an IOException before any Parse call is
        // made.
        if (!HttpUtils.isNetworkAvailable(App.getContext())) {
            throw new IOException("No Internet connection");
        }

        ParseQuery<PFAchievement> query = new ParseQuery<PFAchievement>(PFAchievement.class);
        query.whereEqualTo("achievementID", "androidsignup");
        PFAchievement achievement = query.getFirst();
        // Only a returned record replaces the stored sign-up credits; otherwise the stored value
        // is left as is.
        if (achievement != null) {
            AppPrefs.setSignUpCredits(achievement.getAwardCredits());
        }
    }

    public static void unlockAchievement(String achievementId) throws ParseException {
        // Call unlock achievement.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("achievementID", achievementId);
        // Runs synchronously; the function's return value is discarded and failures surface as
        // ParseException.
        ParseCloud.callFunction("unlockAchievement", params);
    }
}
