package unnamed;

/**
 * Posted on the app event bus when a login or sign-up ends with neither a user nor an error.
 */
public final class LoginCancelledEvent {
}
