/**
 * The tests run with the device's real graphics, as the app started by StartApp does, and all in
 * one Robolectric sandbox: the stand-ins started by the first test serve the others.
 * Services are started and content changes told as on a device (StartedIntents, ChangeNotices,
 * named in robolectric.properties).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package org.apache.android.xmpp;

import org.robolectric.annotation.GraphicsMode;
