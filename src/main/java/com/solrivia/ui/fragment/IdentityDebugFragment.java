/*
 * Debug dialog that drives the identity backend through IdentityManager. Each button runs one
 * registration, login, token or email-verification call, and a label shows the resulting identity
 * values. A click runs its request on a background task through AppUtils.execute2, then posts a
 * label refresh back to the main thread. The email, the verification results and the Facebook
 * token and status are kept in static fields. This means they persist when the dialog is closed
 * and reopened in the same process. The Facebook login button stores its token there for the
 * verify button to use.
 */
package com.solrivia.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.app.IdentityManager;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.activity.IdentityRegistrationActivity;
import com.solrivia.ui.view.JButton;
import com.solrivia.ui.view.JEdit;
import com.solrivia.ui.view.JLabel;

import java.io.IOException;

import app.chat.model.UserRec;

import org.apache.android.xmpp.R;
import org.json.JSONException;
import org.json.JSONObject;

public final class IdentityDebugFragment extends DismissibleDialogFragment implements View.OnClickListener {
  /**
   * One client shared by every instance. Its authToken and xmppToken are shown in the label.
   */
  private static final IdentityManager apiClient = IdentityManager.getInstance();
  private static String email = null;
  /**
   * Boolean objects, so null can stand for "not tried yet". Each one stays null until its button
   * has run.
   */
  private static Boolean emailChecked = null;
  private static Boolean emailSent = null;
  /**
   * Set only by the Facebook login callback, and read by the verify-with-Facebook button.
   */
  static String fbToken = null;
  static String fbStatus = "no status yet";

  private JLabel dataLabel;
  private JEdit emailField;

  @Override
  public void onClick(final View view) {
    final ChatActivity activity = (ChatActivity) getActivity();
    // A null activity means the dialog is detached, so the click does nothing.
    if (activity != null) {
      // The whole switch runs on the background task because every case except setting the email
      // makes network calls.
      AppUtils.execute2(new Runnable() {
        @Override
        public void run() {
          try {
            switch (view.getId()) {
            case R.id.identity_register:
              apiClient.register(UserRec.getInstance().countryCode);
              break;
            case R.id.identity_login:
              JSONObject obj = apiClient.doRequest("auth/login", true,
                  "user_id", IdentityManager.getUserId(),
                  "device_id", IdentityManager.getDeviceId(),
                  "device_no_ver_pwd", IdentityManager.getDeviceNoVerPwd());
              // The returned tokens are stored only when there is a response. A JSON error keeps
              // the previous tokens.
              if (obj != null) {
                try {
                  apiClient.storeTokens(obj);
                } catch (JSONException e) {
                  // ignored
                }
              }
              break;
            case R.id.identity_set_email:
              // Only stores the trimmed text. The send and check buttons use this value, so Set
              // has to be pressed first.
              email = emailField.getText().toString().trim();
              break;
            case R.id.identity_send_email:
              try {
                // An IOException is recorded as a failed send, so the label shows false rather
                // than an older result.
                emailSent = apiClient.requestSucceeded("auth/send-verification-email",
                    "email_account", email);
              } catch (IOException e) {
                emailSent = false;
              }
              break;
            case R.id.identity_check_email:
              try {
                emailChecked = apiClient.requestSucceeded("auth/check-verification-email",
                    "email_account", email);
              } catch (IOException e) {
                emailChecked = false;
              }
              break;
            case R.id.identity_verify_with_fb_token:
              // Uses the token from the last successful Facebook login, which is null if there has
              // been none.
              apiClient.verifyFacebook(IdentityDebugFragment.fbToken);
              break;
            case R.id.identity_refresh_token:
              apiClient.refreshToken();
              break;
            case R.id.identity_register_legacy:
              // The current chat user's JID and password are copied into IdentityManager first, so
              // the request below sends them.
              IdentityManager.setXmppId(UserRec.getInstance().getJidSafe());
              IdentityManager.setPassword(UserRec.getInstance().password);
              obj = apiClient.doRequest("auth/register-legacy-user", true,
                  "xmpp_id", IdentityManager.getXmppId(),
                  "xmpp_pwd", IdentityManager.getPassword());
              if (obj != null) {
                try {
                  // Values are stored in order: device password, endpoint, tokens, then the token
                  // parse. A missing key throws and skips everything after it. For example,
                  // without "xmpp_endpoint" only the device password is kept.
                  IdentityManager.setDeviceNoVerPwd(obj.getString("device_no_ver_pwd"));
                  IdentityManager.setXmppEndpoint(obj.getString("xmpp_endpoint"));
                  apiClient.storeTokens(obj);
                  apiClient.parseAuthToken();
                } catch (JSONException e) {
                  // ignored
                }
              }
              break;
            case R.id.identity_run_registration_ui:
              IdentityDebugFragment.this.startActivity(new Intent(App.context, IdentityRegistrationActivity.class));
              break;
            }
          } catch (IOException e) {
            // ignored
          }
          AppUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
              // A dialog closed before the request ended has no label to refresh.
              if (isAdded()) {
                updateDataLabel();
              }
            }
          });
        }
      });
    }
  }

  /**
   * The argument order has to match the placeholders in the debug_identity_data string. The method
   * sets view text, so it must run on the main thread.
   */
  public void updateDataLabel() {
    dataLabel.setText(getString(R.string.debug_identity_data,
        IdentityManager.getUserId(),
        IdentityManager.getDeviceNoVerPwd(),
        IdentityManager.getDeviceId(),
        IdentityManager.getXmppId(),
        IdentityManager.getPassword(),
        IdentityManager.getXmppEndpoint(),
        apiClient.authToken,
        apiClient.xmppToken,
        email,
        emailSent,
        emailChecked,
        fbStatus));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Window window = getDialog().getWindow();
    if (window != null) {
      // The no-title feature has to be requested before content is added, so it comes before
      // inflating.
      window.requestFeature(Window.FEATURE_NO_TITLE);
    }
    View view = inflater.inflate(R.layout.identity_debugger, container);

    JButton registerButton = (JButton) view.findViewById(R.id.identity_register);
    registerButton.setText(getString(R.string.debug_register_new, UserRec.getInstance().countryCode));
    registerButton.setOnClickListener(this);

    JButton registerLegacyButton = (JButton) view.findViewById(R.id.identity_register_legacy);
    registerLegacyButton.setText(getString(R.string.debug_register_legacy, UserRec.getInstance().getJidSafe()));
    registerLegacyButton.setOnClickListener(this);

    JButton loginButton = (JButton) view.findViewById(R.id.identity_login);
    loginButton.setOnClickListener(this);

    JButton refrestTokenButton = (JButton) view.findViewById(R.id.identity_refresh_token);
    refrestTokenButton.setOnClickListener(this);

    emailField = (JEdit) view.findViewById(R.id.identity_email);
    // Restores an email typed during an earlier opening, since email is static.
    if (email != null) {
      emailField.setText(email);
    }

    JButton setEmailButton = (JButton) view.findViewById(R.id.identity_set_email);
    setEmailButton.setOnClickListener(this);

    JButton sendEmailButton = (JButton) view.findViewById(R.id.identity_send_email);
    sendEmailButton.setOnClickListener(this);

    JButton checkEmailButton = (JButton) view.findViewById(R.id.identity_check_email);
    checkEmailButton.setOnClickListener(this);

    JButton verifyWithFbTokenButton = (JButton) view.findViewById(R.id.identity_verify_with_fb_token);
    verifyWithFbTokenButton.setOnClickListener(this);

    JButton runRegistrationUi = (JButton) view.findViewById(R.id.identity_run_registration_ui);
    runRegistrationUi.setOnClickListener(this);

    dataLabel = (JLabel) view.findViewById(R.id.identity_data);
    // Fills the label once so the current values appear before any button is pressed.
    updateDataLabel();

    LoginButton fbLoginButton = (LoginButton) view.findViewById(R.id.login_button);
    // Login asks only for the email read permission.
    fbLoginButton.setReadPermissions("email");
    ChatActivity activity = (ChatActivity) getActivity();
    // The callback is registered on the host's facebookCallbacks, which requires the host to be a
    // ChatActivity.
    fbLoginButton.registerCallback(activity.facebookCallbacks, new FacebookCallback<LoginResult>() {

      @Override
      public void onSuccess(LoginResult loginResult) {
        // Each callback records the token or status first and then refreshes the label on the main
        // thread.
        IdentityDebugFragment.fbToken = loginResult.getAccessToken().getToken();
        IdentityDebugFragment.fbStatus = "success: " + IdentityDebugFragment.fbToken;
        AppUtils.postToMainThread(new Runnable() {
          @Override
          public void run() {
            updateDataLabel();
          }
        });
      }

      @Override
      public void onCancel() {
        IdentityDebugFragment.fbStatus = "cancelled";
        AppUtils.postToMainThread(new Runnable() {
          @Override
          public void run() {
            updateDataLabel();
          }
        });
      }

      @Override
      public void onError(FacebookException exception) {
        IdentityDebugFragment.fbStatus = "error: " + exception.toString();
        AppUtils.postToMainThread(new Runnable() {
          @Override
          public void run() {
            updateDataLabel();
          }
        });
      }

    });

    return view;
  }
}
