package com.solrivia.service.contacts;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import app.chat.model.ContactRec;
import app.chat.model.UserRec;
import app.database.RosterTable;
import app.phone.PhoneUtils;

import com.solrivia.app.App;
import com.solrivia.comm.xmpp.managers.FederationUtils;
import com.solrivia.service.roster.RosterJanitorService;

/**
 * Imports the phone book: each phone number that parses as a mobile number (in the user's country
 * unless it carries its own code) becomes a roster row marked in_phonebook, named as in the phone
 * book. New rows are unsynced, so the roster sync started at the end offers them to the server.
 * Progress goes out as the local broadcast "contacts_sync_progress" (extras
 * "contacts_sync_progress" 0-100 and "contacts_sync_progress_status" 2 running, 3 done).
 */
public final class ContactSyncService extends IntentService {

    private static final String PREF_SYNCED = "isPhoneBookSynched";
    private static volatile boolean running;

    public ContactSyncService() {
        super("ContactSyncService");
    }

    /** Imports the phone book now; force is set when the user asked for it. */
    public static void startSync(boolean force) {
        App.context.startService(new Intent(App.context, ContactSyncService.class).putExtra("force", force));
    }

    /** Imports the phone book unless it has been imported since the flag was last cleared. */
    public static void startSyncIfStale() {
        if (!hasSynced()) startSync(false);
    }

    public static boolean hasSynced() {
        return App.prefs.getBoolean(PREF_SYNCED, false);
    }

    public static boolean isRunning(Context context) {
        return running;
    }

    /** Makes the next startSyncIfStale import the phone book again. */
    public static void clearSyncFlag() {
        App.prefs.edit().remove(PREF_SYNCED).apply();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!intent.getBooleanExtra("force", false) && hasSynced()) return;
        running = true;
        try {
            Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, null);
            if (cursor != null) {
                try {
                    int total = Math.max(cursor.getCount(), 1);
                    while (cursor.moveToNext()) {
                        String number = PhoneUtils.normalizeNumber(cursor.getString(1), UserRec.getInstance().countryCode);
                        if (number != null) {
                            ContactRec contact = new ContactRec();
                            contact.jid = number + "@" + FederationUtils.getDomainForPhone(number);
                            contact.username = cursor.isNull(0) ? number : cursor.getString(0);
                            contact.userType = RosterTable.UserType.NONJONGLA;
                            contact.inPhonebook = true;
                            RosterTable.updatePhoneBookContact(contact);
                        }
                        broadcastProgress(100 * (cursor.getPosition() + 1) / total, 2);
                    }
                } finally {
                    cursor.close();
                }
            }
            App.prefs.edit().putBoolean(PREF_SYNCED, true).apply();
        } finally {
            running = false;
        }
        broadcastProgress(100, 3);
        RosterJanitorService.start();
    }

    private void broadcastProgress(int progress, int status) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("contacts_sync_progress")
                .putExtra("contacts_sync_progress", progress).putExtra("contacts_sync_progress_status", status));
    }
}
