package com.facebook;

/**
 * Stand-in for the Facebook Android SDK, which no registry serves; sign-in is not rebuilt here.
 */
public final class FacebookRequestError {
    private final String errorMessage;

    public FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return errorMessage;
    }
}
