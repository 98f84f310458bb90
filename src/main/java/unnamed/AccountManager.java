/*
 * Wraps the current Parse user for login, logout, purchase flags and refresh checks. It reports
 * login results by posting LoginErrorEvent, LoginCancelledEvent or LoginSuccessEvent on the app
 * event bus. Facebook and Twitter logins finish in background tasks that copy profile data onto
 * the user, save it, and cache names and avatar links in KeyValueStore before posting success. The
 * flag setters only change the local user object, so saveUser must be called afterwards to persist
 * them. logOut clears the Parse session, the cached challenge set and each cached profile string.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.zalsavel.common.app.BaseNABApp;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountManager {
    /**
     * Built lazily from two sources and kept in memory until logOut sets it back to null. Until
     * then, every call returns this same mutable instance.
     */
    private static Set<String> completedChallenges;

    /**
     * Returns null when nobody is logged in. On the first call after login it merges the user's
     * "completedCollages" list with the "completed-challenges" string set from the default shared
     * preferences. A HashSet drops entries found in both, so server [a, b] and cache [b, c] give
     * {a, b, c}.
     */
    public static Set<String> getCompletedChallenges() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser == null) {
            return null;
        }

        if (completedChallenges == null) {
            completedChallenges = new HashSet<>();

            List<String> dbCompletedChallenges = currentUser.getList("completedCollages");
            if (dbCompletedChallenges != null) {
                for (String challenge : dbCompletedChallenges) {
                    completedChallenges.add(challenge);
                }
            }

            Set<String> cachedCompletedChallenges = PreferenceManager.getDefaultSharedPreferences(BaseNABApp.getAppContext())
                    .getStringSet("completed-challenges", null);
            if (cachedCompletedChallenges != null) {
                completedChallenges.addAll(cachedCompletedChallenges);
            }
        }

        return completedChallenges;
    }

    public static boolean isLoggedIn() {
        return ParseUser.getCurrentUser() != null;
    }

    /**
     * Starts the Facebook read-permission login. The callback maps an error to LoginErrorEvent and
     * a null user to LoginCancelledEvent. A user goes to FacebookLoginTask, whose onSuccess posts
     * the success event after the background work has saved the profile fields.
     */
    public static void logInWithFacebook(final Activity activity) {
        ParseFacebookUtils.logInWithReadPermissionsInBackground(activity, FacebookApi.profilePermissions, new LogInCallback() {
            @Override
            public final void done(ParseUser user, ParseException err) {
                if (err != null) {
                    BaseNABApp.getEventBus().post(new LoginErrorEvent(err));
                } else if (user == null) {
                    BaseNABApp.getEventBus().post(new LoginCancelledEvent());
                } else {
                    new FacebookLoginTask().executeCompat(new ParseUser[]{user});
                }
            }
        });
    }

    /**
     * Gives the same three-way outcome as the Facebook login, except that a user is handed to
     * TwitterLoginTask.
     */
    public static void logInWithTwitter(final Activity activity) {
        ParseTwitterUtils.logIn(activity, new LogInCallback() {
            @Override
            public final void done(ParseUser user, ParseException err) {
                if (err != null) {
                    BaseNABApp.getEventBus().post(new LoginErrorEvent(err));
                } else if (user == null) {
                    BaseNABApp.getEventBus().post(new LoginCancelledEvent());
                } else {
                    new TwitterLoginTask().executeCompat(new ParseUser[]{user});
                }
            }
        });
    }

    /**
     * Setting completedChallenges to null makes the next getCompletedChallenges rebuild it for
     * whoever logs in next. The cached challenge set and each Facebook and Twitter profile string
     * are also written as null.
     */
    public static void logOut() {
        ParseUser.logOut();
        completedChallenges = null;
        KeyValueStore.setStringSet("completed-challenges", null);
        KeyValueStore.setString("facebook-email", null);
        KeyValueStore.setString("facebook-username", null);
        KeyValueStore.setString("facebook-avatar", null);
        KeyValueStore.setString("twitter-username", null);
        KeyValueStore.setString("twitter-avatar", null);
    }

    /**
     * True only for a logged-in user whose "haveAndroidProPack" flag is set; a logged-out user
     * reads as false.
     */
    public static boolean isEnabled() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        return currentUser != null && currentUser.getBoolean("haveAndroidProPack");
    }

    /**
     * A logged-out user reads as 0 credit.
     */
    public static int getCredit() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        return currentUser != null ? currentUser.getInt("credit") : 0;
    }

    /**
     * Changes only the local user object and does nothing when logged out; call saveUser to
     * persist the change.
     */
    public static void setProPackOwned(boolean own) {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            currentUser.put("haveAndroidProPack", own);
        }
    }

    public static boolean hasSpecialLayouts() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        return currentUser != null && currentUser.getBoolean("haveAndroidSpecialLayouts");
    }

    /**
     * A local change only, like setProPackOwned; saveUser persists it.
     */
    public static void setSpecialLayoutsOwned(boolean own) {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            currentUser.put("haveAndroidSpecialLayouts", own);
        }
    }

    public static boolean hasOneTimeOffer() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        return currentUser != null && currentUser.getBoolean("haveAndroidOneTimeOffer");
    }

    /**
     * A local change only, like setProPackOwned; saveUser persists it.
     */
    public static void setOneTimeOfferOwned(boolean own) {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            currentUser.put("haveAndroidOneTimeOffer", own);
        }
    }

    public static boolean hasRemoveAds() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        return currentUser != null && currentUser.getBoolean("haveAndroidRemoveAds");
    }

    /**
     * A local change only, like setProPackOwned; saveUser persists it.
     */
    public static void setRemoveAdsOwned(boolean own) {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            currentUser.put("haveAndroidRemoveAds", own);
        }
    }

    /**
     * saveEventually queues the save without waiting for it or reporting its result to the caller.
     */
    public static void saveUser() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            currentUser.saveEventually();
        }
    }

    /**
     * Compares the server's date with the one stored under "user-last-updated". When an update is
     * needed, it stores the server date, so only the first call for a given date returns true.
     * Example: stored 10:00 and server 10:05 give true and store 10:05; a second call with 10:05
     * compares equal and gives false. A missing or unparsable stored date counts as needing an
     * update.
     */
    public static boolean isUserUpdateNeeded(Date serverDate) {
        Date lastUpdated = null;
        String lastUpdatedStr = KeyValueStore.getString("user-last-updated", null);
        if (!TextUtils.isEmpty(lastUpdatedStr)) {
            try {
                lastUpdated = DateFormatter.parse(lastUpdatedStr);
            } catch (java.text.ParseException e) {
                e.printStackTrace();
            }
        }

        boolean updateNeeded = true;
        // compareTo >= 0 means the stored date is the same as or later than the server's.
        if (lastUpdated != null && lastUpdated.compareTo(serverDate) >= 0) {
            updateNeeded = false;
        }

        if (updateNeeded) {
            KeyValueStore.setString("user-last-updated", DateFormatter.format(serverDate));
        }

        return updateNeeded;
    }

    /**
     * Answers through getCallback in each case. A logged-out user, or one with no object id, gets
     * null and code -1. A newer date from DateLoader triggers a full fetch, otherwise the cached
     * user is returned. If the date request fails, the cached user comes back with a wrapped
     * error.
     */
    public static void fetchUserIfUpdated(final GetCallback<ParseObject> getCallback) {
        final ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser == null || currentUser.getObjectId() == null) {
            Crashlytics.log(Log.DEBUG, "ParseAccountManager", "Not logged in");
            getCallback.done(null, new ParseException(-1, "Not logged in"));
        } else {
            DateLoader.requestDate(currentUser.getObjectId(), new DateLoader.DateCallback() {
                @Override
                public final void onSuccess(Date serverDate) {
                    if (AccountManager.isUserUpdateNeeded(serverDate)) {
                        Crashlytics.log(Log.DEBUG, "ParseAccountManager", "Fetch user from server");
                        currentUser.fetchInBackground(getCallback);
                    } else {
                        Crashlytics.log(Log.DEBUG, "ParseAccountManager", "User has no update");
                        getCallback.done(currentUser, null);
                    }
                }

                @Override
                public final void onError(Throwable e) {
                    Crashlytics.log(Log.DEBUG, "ParseAccountManager", "Ping user failed: " + e.getMessage());
                    // Callers receive the cached user alongside the error, so they can still use
                    // its last known values.
                    getCallback.done(currentUser, new ParseException(e));
                }
            });
        }
    }

    /**
     * Unlike fetchUserIfUpdated, this fetches unconditionally and reports a logged-out user with
     * code 400.
     */
    public static void fetchCurrentUser(GetCallback<ParseObject> callback) {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            currentUser.fetchInBackground(callback);
        } else {
            callback.done(null, new ParseException(400, "Not sign in yet"));
        }
    }

    /**
     * Finishes an email sign-up in the background by setting displayName to the email and waiting
     * for the save before success is posted. isNewUser is always true on this path.
     */
    static final class EmailSignUpTask extends ContextAsyncTask {
        public EmailSignUpTask() {
            super(null);
        }

        @Override
        public final Object runInBackground(Object[] params) throws Exception {
            ParseUser user = ((ParseUser[]) params)[0];
            user.put("displayName", user.getEmail());
            // waitForCompletion blocks this background thread, so the user is returned only after
            // the queued save has finished.
            user.saveEventually().waitForCompletion();

            return user;
        }

        @Override
        public final void onSuccess(Object result) {
            ParseUser user = (ParseUser) result;
            super.onSuccess(user);

            BaseNABApp.getEventBus().post(new LoginSuccessEvent(true, user));
        }

        @Override
        public final void onError(Throwable err) {
            super.onError(err);

            BaseNABApp.getEventBus().post(new LoginErrorEvent(err));
        }
    }

    static final class FacebookLoginTask extends ContextAsyncTask {
        /**
         * Read from the user at the start of the background work and carried to LoginSuccessEvent
         * in onSuccess.
         */
        boolean isNewUser;

        public FacebookLoginTask() {
            super(null);
        }

        @Override
        public final Object runInBackground(Object[] params) throws Exception {
            ParseUser user = ((ParseUser[]) params)[0];
            isNewUser = user.isNew();

            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken == null) {
                // Ends the background work with an exception when there is no Facebook access
                // token.
                throw new Exception("Facebook access token is null");
            }

            GraphRequest request = GraphRequest.newMeRequest(accessToken, null);
            Bundle parameters = new Bundle();
            // Email is requested here but is only cached locally; it is never put on the user.
            String fields = "id,birthday,name,link,location,gender,education,languages,work,email";
            parameters.putString("fields", fields);
            request.setParameters(parameters);
            GraphResponse graphResponse = request.executeAndWait();

            if (graphResponse.getError() != null) {
                throw graphResponse.getError().getException();
            } else {
                JSONObject meObj = graphResponse.getJSONObject();
                // Each field is copied only when the response contains it, so a withheld value
                // leaves that user column as it was.
                if (meObj.has("id")) {
                    user.put("username", meObj.get("id"));
                }

                if (meObj.has("birthday")) {
                    user.put("birthday", meObj.get("birthday"));
                }

                if (meObj.has("name")) {
                    // The name fills both displayName and facebookUserName.
                    String displayName = meObj.getString("name");
                    user.put("displayName", displayName);
                    user.put("facebookUserName", displayName);
                }

                if (meObj.has("location")) {
                    user.put("location", meObj.get("location"));
                }

                if (meObj.has("gender")) {
                    user.put("gender", meObj.get("gender"));
                }

                if (meObj.has("education")) {
                    user.put("education", meObj.get("education"));
                }

                if (meObj.has("languages")) {
                    user.put("languages", meObj.get("languages"));
                }

                if (meObj.has("work")) {
                    user.put("work", meObj.get("work"));
                }

                // A blocking save, so the cached strings below are written only after the user has
                // been stored.
                user.save();

                Profile currentProfile = Profile.getCurrentProfile();
                KeyValueStore.setString("facebook-username", currentProfile.getName());
                // optString yields an empty string when the response has no email.
                KeyValueStore.setString("facebook-email", meObj.optString("email"));
                KeyValueStore.setString("facebook-avatar", currentProfile.getProfilePictureUri(200, 200).toString());
                return user;
            }
        }

        @Override
        public final void onSuccess(Object result) {
            ParseUser user = (ParseUser) result;
            super.onSuccess(user);

            BaseNABApp.getEventBus().post(new LoginSuccessEvent(isNewUser, user));
        }

        @Override
        public final void onError(Throwable err) {
            super.onError(err);

            BaseNABApp.getEventBus().post(new LoginErrorEvent(err));
        }
    }

    /**
     * Records the Twitter screen name on the user and saves it. It then asks the Twitter
     * users/show endpoint, with a signed request, for the display name and avatar URL and caches
     * both.
     */
    static final class TwitterLoginTask extends ContextAsyncTask {
        boolean isNewUser;

        public TwitterLoginTask() {
            super(null);
        }

        @Override
        public final Object runInBackground(Object[] params) throws Exception {
            ParseUser user = ((ParseUser[]) params)[0];
            isNewUser = user.isNew();

            String screenName = ParseTwitterUtils.getTwitter().getScreenName();
            user.put("displayName", screenName);
            user.put("twitterUserName", screenName);

            // Blocks until the queued save completes, before the network request below starts.
            user.saveEventually().waitForCompletion();

            HttpClient client = new DefaultHttpClient();
            String str;
            try {
                HttpGet verifyGet = new HttpGet("https://api.twitter.com/1.1/users/show.json?screen_name=" + screenName);
                ParseTwitterUtils.getTwitter().signRequest(verifyGet);
                HttpResponse response = client.execute(verifyGet);
                HttpEntity responseEntity = response.getEntity();
                InputStream is = responseEntity.getContent();
                BufferedInputStream bis = new BufferedInputStream(is);
                str = MiscUtils.readStream(bis);
            } finally {
                client.getConnectionManager().shutdown();
            }

            // A JSON error is only logged, so login still succeeds without a cached Twitter name
            // or avatar.
            try {
                JSONObject responseObj = new JSONObject(str);
                String avatarUrl = responseObj.getString("profile_image_url");
                // Falls back to the screen name when the response lacks "name".
                KeyValueStore.setString("twitter-username", responseObj.optString("name", screenName));
                KeyValueStore.setString("twitter-avatar", avatarUrl);

                String lowerCaseName = user.getString("twitterUserName");
                // Saves again in the background only when the stored twitterUserName differs from
                // the screen name.
                if (lowerCaseName == null || !lowerCaseName.equals(screenName)) {
                    user.put("twitterUserName", screenName);
                    user.saveInBackground();
                }
            } catch (JSONException e) {
                ErrorLogger.logError("ParseAccountManager", "Failed to get Twitter avatar", e);
            }

            return user;
        }

        @Override
        public final void onSuccess(Object result) {
            ParseUser user = (ParseUser) result;
            super.onSuccess(user);

            BaseNABApp.getEventBus().post(new LoginSuccessEvent(isNewUser, user));
        }

        @Override
        public final void onError(Throwable err) {
            super.onError(err);

            BaseNABApp.getEventBus().post(new LoginErrorEvent(err));
        }
    }
}
