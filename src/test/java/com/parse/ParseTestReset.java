package com.parse;

/** Test host helper: Parse keeps process-wide state; each Robolectric test starts a new App. */
public final class ParseTestReset {

    private ParseTestReset() {
    }

    public static void reset() {
        Parse.destroy();
        Parse.disableLocalDatastore();
    }
}
