/*
 * Shows the join-now page with a Facebook login button. Results are handed to a LoginCallback
 * through the hosting IdentityRegistrationActivity's callbackManager.
 */
package app.identity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.login.widget.LoginButton;
import com.solrivia.ui.activity.IdentityRegistrationActivity;

import org.apache.android.xmpp.R;

public final class FacebookLoginFragment extends Fragment implements View.OnClickListener
{
    @Override
    public final void onClick(final View v)
    {
        v.getId();
    }
    
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.identity_join_now, container, false);
        
        LoginButton loginButton = (LoginButton) view.findViewById(R.id.login_button);
        // Only the email read permission is requested at login.
        loginButton.setReadPermissions("email");
        // The activity's callbackManager is what delivers login results to LoginCallback. The host
        // activity must therefore be an IdentityRegistrationActivity.
        loginButton.registerCallback(((IdentityRegistrationActivity)getActivity()).callbackManager, new LoginCallback(this));
        
        return view;
    }
}
