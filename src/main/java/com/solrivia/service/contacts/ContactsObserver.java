package com.solrivia.service.contacts;

import android.database.ContentObserver;

/**
 * Watches the phone book and imports it again when it changes.
 */
public final class ContactsObserver extends ContentObserver {

    public ContactsObserver() {
        super(null);
    }

    @Override
    public void onChange(boolean selfChange) {
        ContactSyncService.startSync(true);
    }
}
