package org.apache.android.xmpp;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The device's service starts as Android makes them: the service gets a copy of the intent (it
 * crosses to the system process), so an intent changed after it was started (ChatActivity starts
 * ReactionService twice with one intent) is started as it was. Robolectric keeps the caller's
 * object itself.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class StartedIntents extends ShadowContextImpl {

  @Implementation
  @Override
  protected ComponentName startService(Intent service) {
    return super.startService(new Intent(service));
  }
}
