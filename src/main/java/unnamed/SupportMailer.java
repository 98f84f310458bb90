/*
 * Opens a chooser for a mail app, with a support message prefilled from the current Parse user id,
 * app version, locale, device details and stored country.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.zalsavel.fuzel.app.R;
import com.parse.ParseUser;

import java.util.Locale;

public final class SupportMailer {
    public static void sendSupportEmail(Context context) {
        int androidVersion = Build.VERSION.SDK_INT;

        // Now, let's gather all neccessary info.
        String userId = "";
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            // A missing user or object id leaves the id as an empty string, so no null reaches the
            // format arguments here.
            userId = user.getObjectId() != null ? user.getObjectId() : "";
        }

        String packageName = VersionInfo.getPackageName(context);
        String versionName = VersionInfo.getVersionName(context);
        String systemLanguage = Locale.getDefault().getDisplayLanguage();
        // Brand and device are joined with no separator.
        String deviceManuf = Build.BRAND + Build.DEVICE;
        String deviceName = Build.PRODUCT;
        String deviceModel = Build.MODEL;
        String userCountry = AppPrefs.getUserCountry();

        // The order must match the placeholders of the email_support_content resource, because
        // getString fills them by position.
        Object[] args = new Object[] { userId, packageName, versionName,
               systemLanguage, deviceManuf, deviceName, deviceModel,
               androidVersion, userCountry };

        // Now, let's build our support mail and send it out.
        String emailContent = context.getString(R.string.email_support_content, args);
        // A mailto URI with ACTION_SENDTO limits the choice to apps that handle mail addresses.
        Uri uri = Uri.fromParts("mailto", "support@company.example", null);

        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.email_support_subject));
        intent.putExtra(Intent.EXTRA_TEXT, emailContent);
        // createChooser makes the user pick an app each time instead of reusing a default.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.email_support_dialog_chooser)));
    }
}
