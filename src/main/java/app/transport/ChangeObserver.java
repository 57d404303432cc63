package app.transport;

import android.database.ContentObserver;

//Marca los ajustes como modificados cuando cambia el contenido observado
final class ChangeObserver extends ContentObserver {
    ChangeObserver() {
        // With no Handler, onChange is called on whichever thread delivers the notification.
        super(null);
    }

    @Override
    public final void onChange(boolean selfChange) {
        // Only raises the flag. Whoever reads SettingsCache.changed decides when to reload.
        SettingsCache.changed.set(true);
    }
}
