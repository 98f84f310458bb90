/*
 * Event posted on the bus that carries the failure of a login.
 */
package unnamed;

public final class LoginErrorEvent {
    public Throwable error;

    public LoginErrorEvent(Throwable error) {
        this.error = error;
    }
}
