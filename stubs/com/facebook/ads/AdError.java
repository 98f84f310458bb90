package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's com.facebook.ads.AdError: why an ad did not load.
 */
public class AdError {

    public static final int NO_FILL_ERROR_CODE = 1001;

    /** The only answer of this stand-in: no ad is available. */
    public static final AdError NO_FILL = new AdError(NO_FILL_ERROR_CODE, "No Fill");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
