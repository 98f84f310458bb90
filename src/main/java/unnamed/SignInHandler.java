/*
 * Handles sign-in links. From a BaseAccountActivity it shows the sign-in dialog, or an
 * already-logged-in message when AccountManager reports a login; other contexts and the bundle are
 * ignored.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import com.zalsavel.common.accounts.BaseAccountActivity;
import com.zalsavel.fuzel.app.R;

public final class SignInHandler extends LinkHandler {

    @Override
    public final void open(Context context, Bundle bundle) {
        if (context instanceof BaseAccountActivity) {
            if (AccountManager.isLoggedIn()) {
                ((BaseAccountActivity) context).showMessage(R.string.msg_already_logged_in);
            } else {
                ((BaseAccountActivity) context).showSignInDialog();
            }
        }
    }
}
