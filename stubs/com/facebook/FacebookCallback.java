package com.facebook;

/**
 * Stand-in for the Facebook Android SDK, which no registry serves; sign-in is not rebuilt here.
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
