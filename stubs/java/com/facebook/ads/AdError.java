/* Stand-in for Facebook Audience Network's AdError, which can't be had here: the stand-in ads never fail, so only
 * the getters the listeners read. */
package com.facebook.ads;

public final class AdError {

    private final int errorCode;
    private final String errorMessage;

    public AdError(final int errorCode, final String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
