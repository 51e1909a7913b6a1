package com.elrito.bukurekeningonline.util;

/**
 * Stand-in for the in-app billing helper's IabResult: whether a billing operation succeeded, and
 * its message.
 */
public class IabResult {

    private final boolean mSuccess;
    private final String mMessage;

    public IabResult(boolean success, String message) {
        mSuccess = success;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public boolean isFailure() {
        return !mSuccess;
    }

    public String getMessage() {
        return mMessage;
    }
}
