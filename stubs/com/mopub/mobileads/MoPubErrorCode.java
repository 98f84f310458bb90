package com.mopub.mobileads;

/**
 * Stand-in for the MoPub SDK's com.mopub.mobileads.MoPubErrorCode (MoPub is not served by any
 * public registry): why a banner did not load.
 */
public enum MoPubErrorCode {
    NO_FILL("No ads found.");

    private final String message;

    MoPubErrorCode(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
