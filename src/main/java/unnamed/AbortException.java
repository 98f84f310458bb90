/*
 * Checked exception that always carries the fixed message "WTF".
 */
package unnamed;

public final class AbortException extends Exception {

    public AbortException() {
        super("WTF");
    }
}
