package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK's com.tapjoy.TJError (Tapjoy is not served by any public registry):
 * why a placement request failed.
 */
public class TJError {

    public final int code;
    public final String message;

    public TJError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
