/*
 * Maps a Parse login result to a login event with no further profile work. A successful login here
 * always reports isNewUser as false.
 */
package unnamed;

import com.zalsavel.common.app.BaseNABApp;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

public final class LoginCallback implements LogInCallback {
    @Override
    public final void done(ParseUser user, ParseException err) {
        if (err != null) {
            BaseNABApp.getEventBus().post(new LoginErrorEvent(err));
        } else if (user == null) {
            BaseNABApp.getEventBus().post(new LoginCancelledEvent());
        } else {
            BaseNABApp.getEventBus().post(new LoginSuccessEvent(false, user));
        }
    }
}
