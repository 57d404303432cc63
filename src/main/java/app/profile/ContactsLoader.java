package app.profile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.solrivia.comm.xmpp.managers.FederationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone's address book into community rows (the demo mode of the community screen).
 */
public final class ContactsLoader {

    /** Supplies a value each time it is asked, for example a random asset name. */
    public interface ValueSupplier<T> {
        T get();
    }

    private ContactsLoader() {
    }

    /**
     * One row per contact phone number: jid (the digits at the domain their prefix picks), domain,
     * profile_name, profile_image_url (the contact's photo, if any) and distance 0. Numbers without
     * digits are skipped.
     */
    public static List<ContentValues> loadContacts(Context context) {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI}, null, null, null);
        if (cursor == null) return rows;
        try {
            while (cursor.moveToNext()) {
                String digits = cursor.isNull(1) ? "" : cursor.getString(1).replaceAll("[^0-9]", "");
                if (digits.isEmpty()) continue;
                String domain = FederationUtils.getDomainForPhone(digits);
                ContentValues row = new ContentValues();
                row.put("jid", digits + "@" + domain);
                row.put("domain", domain);
                row.put("profile_name", cursor.isNull(0) ? digits : cursor.getString(0));
                row.put("profile_image_url", cursor.getString(2));
                row.put("distance", 0.0);
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }
}
