package com.solrivia.app;

import android.os.AsyncTask;

import bus.EventBus;

import com.solrivia.comm.xmpp.managers.XmppManager;
import com.solrivia.ui.util.LocaleManager;

import events.RegistrationErrorEvent;
import events.RegistrationSuccessEvent;

import java.util.HashMap;
import java.util.Locale;

import app.chat.model.UserRec;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Registration;

import phone.PhoneNumberFormatter;
import phone.PhoneNumberParseException;
import phone.PhoneNumbers;

/**
 * Registration helpers, plus the listener that turns registration IQ replies into bus events.
 */
public final class RegistrationManager implements PacketListener
{
    public static final String LONG_PHONE_NUMBER_ERROR = "The string supplied is too long to be a phone number";
    private static final String TAG = "RegistrationManager";
    private static RegistrationManager instance;

    private RegistrationManager()
    {
    }

    /**
     * Creates the single instance lazily. The method is synchronized so that concurrent first
     * calls get the same object.
     */
    public static synchronized RegistrationManager getInstance()
    {
        if(instance == null)
            instance = new RegistrationManager();
        return instance;
    }

    public static String getDeviceLanguage()
    {
        String s = LocaleManager.getDeviceLocale();
        // A device locale of "zz" is replaced by Locale.US, which is "en_US".
        if(s.equals("zz"))
            s = Locale.US.toString();
        return s;
    }

    /**
     * Returns null for a null argument, for a number that cannot be parsed, or for one not valid
     * for the country code. Otherwise it returns the full format with every '+' removed.
     */
    public static String properFormatPhoneNo(String num, String countryCode)
    {
        if(num == null || countryCode == null)
            return null;

        PhoneNumberFormatter formater = PhoneNumberFormatter.getInstance();
        PhoneNumbers.Number phoneNumber;

        try{ phoneNumber = formater.parse ( num , countryCode); }
        catch (PhoneNumberParseException e){ e.toString().contains(LONG_PHONE_NUMBER_ERROR); return null; }

        boolean validNumber = formater.isValidForRegion(phoneNumber, countryCode);
        if (validNumber)
        {
            num = formater.format(phoneNumber, PhoneNumberFormatter.Style.FULL);
            return num.replace("+","");
        }

        return null;
    }

    /**
     * Applies the same rules to a number that is already parsed.
     */
    public static String properFormatPhoneNo(PhoneNumbers.Number phoneNumber, String countryCode)
    {
        if(phoneNumber == null || countryCode == null)
            return null;

        PhoneNumberFormatter formater = PhoneNumberFormatter.getInstance();
        boolean validNumber = formater.isValidForRegion(phoneNumber, countryCode);

        if (validNumber)
        {
            String num = formater.format(phoneNumber, PhoneNumberFormatter.Style.FULL);
            return num.replace("+","");
        }

        return null;
    }

    @Override
    public final void processPacket(Packet packet)
    {
        // Only Registration packets are handled. RESULT posts success, and error code 409 also
        // posts success. Any other error posts its message, and other IQ types post nothing.
        if((packet instanceof Registration))
        {
            Registration registration = (Registration)packet;
            if(registration.getType().equals(IQ.Type.RESULT))
                EventBus.getInstance().post(new RegistrationSuccessEvent());
            else
            if(registration.getType().equals(IQ.Type.ERROR))
            {
                if(registration.getError().getCode() == 409)
                    EventBus.getInstance().post(new RegistrationSuccessEvent());
                else
                    EventBus.getInstance().post(new RegistrationErrorEvent(registration.getError().getMessage()));
            }
        }
    }

    public static String formatNumber()
    {
        final String countryCode = UserRec.getInstance().countryCode;
        String phoneNumber = UserRec.getInstance().phoneNational;
        PhoneNumberFormatter phoneUtil = PhoneNumberFormatter.getInstance();
        PhoneNumbers.Number number = new PhoneNumbers.Number();
        if ((countryCode != null) && (phoneNumber != null))
        {

            try
            {
                number = phoneUtil.parse(phoneNumber, countryCode);
            }
            catch (PhoneNumberParseException e)
            {
                e.printStackTrace();
            }
        }
        // A number left unparsed, whether from missing fields or a parse error, has both codes
        // zero and gives null.
        if (number.countryCode == 0 && number.nationalNumber == 0)
        {
            return null;
        }
        return phoneUtil.format(number, PhoneNumberFormatter.Style.DISPLAY);
    }

    /**
     * Runs on an AsyncTask. Any exception from registerUser is swallowed, so this path yields no
     * event and no result.
     */
    public final void sendSmsOrCallbackRequest(String request)
    {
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

        private Void sendRegistration()
        {
            HashMap<String, String> hashmap = new HashMap<String, String>();
            hashmap.put("request", request);
            hashmap.put("device", "android");
            // The language is the device locale, with "zz" already mapped to en_US, then
            // normalized.
            hashmap.put("lang", LocaleManager.normalizeLanguageCode(RegistrationManager.getDeviceLanguage()));
            try
            {
                XmppManager.getInstance().registerUser(hashmap);
                return null;
            }
            catch(Exception e){return null;}
        }
    }
}
