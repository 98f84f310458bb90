/*
 * Event carrying the logged-in user and whether its login path reported a new user.
 */
package unnamed;

import com.parse.ParseUser;

public final class LoginSuccessEvent {
    boolean isNewUser;
    public ParseUser user;

    public LoginSuccessEvent(boolean isNewUser, ParseUser user) {
        this.isNewUser = isNewUser;
        this.user = user;
    }
}
