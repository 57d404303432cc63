/*
 * Formats phone numbers with libphonenumber and sends XMPP account registration requests for
 * sign-up. A registration request runs on a background AsyncTask that passes a field map to
 * XmppManager. processPacket turns server Registration replies into EventBus completion or failure
 * events. The manager is a lazily created singleton.
 */
package com.solrivia.app;

import android.os.AsyncTask;

import de.greenrobot.event.EventBus;

import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.ui.util.LocaleUtils;

import events.RegistrationFailedEvent;
import events.RegistrationCompleteEvent;

import java.util.HashMap;
import java.util.Locale;

import app.chat.model.UserRec;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Registration;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public final class RegistrationManager implements PacketListener
{
    public static final String LONG_PHONE_NUMBER_ERROR = "The string supplied is too long to be a phone number";
    private static final String TAG = "RegistrationManager";
    private static RegistrationManager instance;

    private RegistrationManager()
    {
    }

    public static synchronized RegistrationManager getInstance()
    {
        if(instance == null)
            instance = new RegistrationManager();
        return instance;
    }

    public static String getDeviceLanguage()
    {
        String s = LocaleUtils.getDeviceLocale();
        // When LocaleUtils reports "zz", the US locale string en_US is used instead.
        if(s.equals("zz"))
            s = Locale.US.toString();
        return s;
    }

    /**
     * Returns null for null input, unparsable text, or a number that is not valid for the region.
     * Otherwise it returns the E.164 form without its plus sign, so a formatted "+12025550100" is
     * returned as "12025550100".
     */
    public static String properFormatPhoneNo(String num, String countryCode)
    {
        if(num == null || countryCode == null)
            return null;

        PhoneNumberUtil formater = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber;

        try{ phoneNumber = formater.parse ( num , countryCode); }
        catch (NumberParseException e){ e.toString().contains(LONG_PHONE_NUMBER_ERROR); return null; }

        boolean validNumber = formater.isValidNumberForRegion(phoneNumber, countryCode);
        if (validNumber)
        {
            num = formater.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            return num.replace("+","");
        }

        return null;
    }

    /**
     * Gives the same validation and output as the string overload, for a number that is already
     * parsed.
     */
    public static String properFormatPhoneNo(Phonenumber.PhoneNumber phoneNumber, String countryCode)
    {
        if(phoneNumber == null || countryCode == null)
            return null;

        PhoneNumberUtil formater = PhoneNumberUtil.getInstance();
        boolean validNumber = formater.isValidNumberForRegion(phoneNumber, countryCode);

        if (validNumber)
        {
            String num = formater.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            return num.replace("+","");
        }

        return null;
    }

    @Override
    public final void processPacket(Packet packet)
    {
        // Non-Registration packets, and Registration IQs that are neither RESULT nor ERROR, post
        // nothing.
        if((packet instanceof Registration))
        {
            Registration registration = (Registration)packet;
            if(registration.getType().equals(IQ.Type.RESULT))
                EventBus.getDefault().post(new RegistrationCompleteEvent());
            else
            if(registration.getType().equals(IQ.Type.ERROR))
            {
                // Error code 409 (conflict, the account already exists) is treated as success, so
                // re-registering an existing user still completes. Any other error posts its
                // message as a failure.
                if(registration.getError().getCode() == 409)
                    EventBus.getDefault().post(new RegistrationCompleteEvent());
                else
                    EventBus.getDefault().post(new RegistrationFailedEvent(registration.getError().getMessage()));
            }
        }
    }

    /**
     * Builds an INTERNATIONAL-format string, with plus sign and spacing, from the country code and
     * national number stored in UserRec.
     */
    public static String formatNumber()
    {
        final String countryCode = UserRec.getInstance().countryCode;
        String phoneNumber = UserRec.getInstance().phoneNational;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber number = new Phonenumber.PhoneNumber();
        if ((countryCode != null) && (phoneNumber != null))
        {

            try
            {
                number = phoneUtil.parse(phoneNumber, countryCode);
            }
            catch (NumberParseException e)
            {
                e.printStackTrace();
            }
        }
        // A fresh PhoneNumber has country code and national number 0. If both are still 0, the
        // inputs were null or parsing failed, so null is returned.
        if (number.getCountryCode() == 0 && number.getNationalNumber() == 0)
        {
            return null;
        }
        return phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    public final void sendSmsOrCallbackRequest(String request)
    {
        // Returns immediately and runs the request on an AsyncTask. A new task is created for each
        // call because an AsyncTask instance can be executed only once.
        new RegistrationTask(request).execute(new String[0]);
    }

    private final class RegistrationTask extends AsyncTask
    {
        private final String request;

        @Override
        protected final Object doInBackground(Object[] aobj)
        {
            return sendRegistration();
        }

        public RegistrationTask(String s)
        {
            super();
            request = s;
        }

        /**
         * Builds the registration fields: the request value, a fixed device of "android" and the
         * normalized device language. Any exception from XmppManager.registerUser is swallowed,
         * and the task result is always null.
         */
        private Void sendRegistration()
        {
            HashMap<String, String> hashmap = new HashMap<String, String>();
            hashmap.put("request", request);
            hashmap.put("device", "android");
            hashmap.put("lang", LocaleUtils.normalizeLanguageCode(RegistrationManager.getDeviceLanguage()));
            try
            {
                XmppManager.getInstance().registerUser(hashmap);
                return null;
            }
            catch(Exception e){return null;}
        }
    }
}
