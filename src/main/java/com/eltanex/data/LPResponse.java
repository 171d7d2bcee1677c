/*
 * Immutable result of a server call: an error number, an optional message, the raw server text
 * and, in one constructor, parsed JSON. The ok flag is derived from the error number in every
 * constructor, and the no-argument constructor builds a plain success with no message or payload.
 * Equality and hash use only errno, ok and strErr, so two responses with different server text or
 * JSON still compare equal.
 */
package com.eltanex.data;

import org.json.JSONObject;

public class LPResponse {
    public static final int OK = 0;
    public static final int UNKNOWN_ERROR = -1;

    public static final int AUTH_REQUIRED = 98;
    public static final int SERVER_ERROR = 99;
    public static final int CONNECTION_GONE = 100;

    public static final int WORKS_ON_SERVER = 1000;

    public final boolean ok;
    public final int errno;
    public final CharSequence strErr;
    public final String strServerResponse;
    public final JSONObject jsResponse;

    public LPResponse(int errno, CharSequence strErr, String strServerResponse) {
        this.errno = errno;
        this.strErr = strErr;
        // ok is true exactly when errno equals OK (0); any other code, including UNKNOWN_ERROR,
        // gives false.
        this.ok = errno == OK;
        this.strServerResponse = strServerResponse;
        this.jsResponse = null;
    }

    public LPResponse(int errno, CharSequence strErr, String strServerResponse, JSONObject jsResponse) {
        this.errno = errno;
        this.strErr = strErr;
        this.ok = errno == OK;
        this.strServerResponse = strServerResponse;
        this.jsResponse = jsResponse;
    }

    public LPResponse() {
        ok = true;
        errno = OK;
        strErr = null;
        strServerResponse = null;
        jsResponse = null;
    }

    @Override
    public int hashCode() {
        int temp;
        temp = 31 + errno;
        temp = temp * 31 + (ok ? 1231 : 1237);
        return temp * 31 + (strErr == null ? 0 : strErr.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        LPResponse response = (LPResponse) o;
        if (errno != response.errno) return false;
        if (ok != response.ok) return false;
        // A null message equals only another null message.
        if (strErr == null) {
            if (response.strErr != null) return false;
        } else if (!strErr.equals(response.strErr)) return false;
        return true;
    }
}
