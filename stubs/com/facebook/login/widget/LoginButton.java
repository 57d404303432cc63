package com.facebook.login.widget;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Facebook Android SDK, which no registry serves; sign-in is not rebuilt here.
 * A plain button that keeps the asked permissions and the callback. A tap is a login that nobody
 * completes, since nobody is signed in to Facebook here: it ends cancelled, as a closed login
 * dialog ends, or, with no network, in an error.
 */
public class LoginButton extends Button {
    private List<String> readPermissions;
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        super(context);
        setOnClickListener(view -> logIn());
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(view -> logIn());
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(view -> logIn());
    }

    public void setReadPermissions(String... permissions) {
        readPermissions = Arrays.asList(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void logIn() {
        if (callback != null) {
            NetworkInfo network = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                callback.onError(new FacebookException("net::ERR_INTERNET_DISCONNECTED"));
            } else {
                callback.onCancel();
            }
        }
    }
}
