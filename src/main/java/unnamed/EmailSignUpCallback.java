/*
 * Turns a Parse email sign-up result into login events. An error gives LoginErrorEvent and no
 * current user gives LoginCancelledEvent; otherwise EmailSignUpTask completes the user and posts
 * success.
 */
package unnamed;

import com.zalsavel.common.app.BaseNABApp;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

public final class EmailSignUpCallback implements SignUpCallback {
    @Override
    public final void done(ParseException err) {
        if (err != null) {
            BaseNABApp.getEventBus().post(new LoginErrorEvent(err));
        } else if (ParseUser.getCurrentUser() == null) {
            BaseNABApp.getEventBus().post(new LoginCancelledEvent());
        } else {
            (new AccountManager.EmailSignUpTask()).executeCompat(new ParseUser[]{ParseUser.getCurrentUser()});
        }
    }
}
