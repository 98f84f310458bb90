package unnamed;

/**
 * Part of the in-app billing stand-in (the IAB v3 helper's result, IabResult): a Play Billing
 * response code with its message. 0 is success; 4 item unavailable, 7 item already owned,
 * 8 item not owned, -1005 user cancelled.
 */
public class BillingResult {

    public final int response;
    public final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == InAppBillingHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response: " + response + ")";
    }
}
