/*
 * Registers an account in a fixed sequence: identity registration for the country, optional
 * Facebook verification, XMPP account creation, XMPP login, then avatar upload. An IOException
 * from identity registration or an XMPPException from XMPP account creation returns false, while a
 * failed Facebook verification, login or upload is ignored.
 */
package com.solrivia.app;

import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.ui.fragment.ProfileImageDialog;

import java.io.IOException;

import app.chat.model.UserRec;

import org.jivesoftware.smack.XMPPException;

public final class RegistrationFlow
{
    public static boolean registerAccount(final String country, final String avatarPath, final String fbToken, final String requestTag)
    {
        try
        {
            IdentityManager.getInstance().register(country);
            // A null token skips Facebook verification, and an IOException from it does not stop
            // registration.
            if (fbToken != null)
            {
                try
                {
                    IdentityManager.getInstance().verifyFacebook(fbToken);
                }
                catch (IOException e) {}
            }
            try
            {
                XmppManager.getInstance().registerUserWithIdentity();
            }
            catch (XMPPException e)
            {
                return false;
            }
            try
            {
                XmppManager.getInstance().loginUser();
            }
            catch (XMPPException e) {}
            try
            {
                ProfileImageDialog.uploadImage(App.context, UserRec.getAddress(), requestTag, avatarPath, null);
            }
            catch (UserRec.JidNotSetException e) {}
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
