/*
 * Receives the Facebook login result for FacebookLoginFragment. On success it grows the host
 * activity's pager to 4 pages, shows page 3 on the main thread, and then saves the access token as
 * a profile value on a background executor.
 */
package app.identity;

import app.chat.model.UserRec;
import app.database.UserProfileTable;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.solrivia.app.AppUtils;
import com.solrivia.ui.activity.IdentityRegistrationActivity;

final class LoginCallback implements FacebookCallback
{
    /**
     * Used to reach the hosting IdentityRegistrationActivity when the result arrives.
     */
    final FacebookLoginFragment fragment;
    
    LoginCallback(FacebookLoginFragment facebookLoginFragment)
    {
        fragment = facebookLoginFragment;
    }
    
    @Override
    public final void onCancel()
    {
        
    }
    
    @Override
    public final void onError(final FacebookException error)
    {
        new StringBuilder().append("error: ").append(error.toString());
    }
    
    @Override
    public final void onSuccess(final Object result)
    {
        // The token string is read immediately, so the posted runnables only capture a String.
        final String token = ((LoginResult) result).getAccessToken().getToken();
        
        // Pager and adapter changes must happen on the main thread.
        AppUtils.postToMainThread(new Runnable()
        {
            @Override
            public final void run()
            {
                final IdentityRegistrationActivity a =
                    (IdentityRegistrationActivity) fragment.getActivity();
                // The count is raised to 4 and the adapter notified before moving, so index 3
                // exists when setCurrentItem runs.
                a.adapter.count = 4;
                a.adapter.notifyDataSetChanged();
                a.pager.setCurrentItem(3);
                
                // Store the Facebook token off the main thread
                AppUtils.execute2(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        UserRec.getInstance();
                        UserProfileTable.put(UserProfileTable.ProfileKey.IDENTITY_FACEBOOK_TOKEN, token);
                    }
                });
            }
        });
    }
}
