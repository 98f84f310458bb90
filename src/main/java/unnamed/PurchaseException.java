/*
 * Exception that carries a BillingResult: each public constructor wraps a code and message into
 * one, and the private constructors store it and reuse its message as the exception message.
 */
package unnamed;

public final class PurchaseException extends Exception {
    /**
     * Kept as a field so callers can read the response code, not just the message text.
     */
    BillingResult result;

    private PurchaseException(BillingResult br) {
        this(br, null);
    }

    public PurchaseException(int response, String message) {
        this(new BillingResult(response, message));
    }

    private PurchaseException(BillingResult br, Exception cause) {
        super(br.message, cause);
        this.result = br;
    }

    public PurchaseException(int code, String message, Exception cause) {
        this(new BillingResult(code, message), cause);
    }
}
