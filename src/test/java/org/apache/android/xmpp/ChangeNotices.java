package org.apache.android.xmpp;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The device's content change notices as Android sends them: a change of a URI reaches the
 * observers of the URIs under it too (a provider that notifies a whole table reaches the screens
 * that watch one of its rows). Robolectric tells only the observers of the URI and of those above
 * it.
 */
@Implements(ContentResolver.class)
public class ChangeNotices extends ShadowContentResolver {

  @Implementation
  @Override
  protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
    super.notifyChange(uri, observer, flags);
    try {
      Field registered = ShadowContentResolver.class.getDeclaredField("contentObservers");
      registered.setAccessible(true);
      for (Object entry : (List<?>) registered.get(null)) {
        Field watchedField = entry.getClass().getDeclaredField("uri");
        Field observerField = entry.getClass().getDeclaredField("observer");
        watchedField.setAccessible(true);
        observerField.setAccessible(true);
        Uri watched = (Uri) watchedField.get(entry);
        ContentObserver other = (ContentObserver) observerField.get(entry);
        if (uri.getAuthority() != null && uri.getAuthority().equals(watched.getAuthority())
            && String.valueOf(watched.getPath()).startsWith(uri.getPath() + "/")
            && (other != observer || other.deliverSelfNotifications())) {
          other.dispatchChange(false, uri);
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
