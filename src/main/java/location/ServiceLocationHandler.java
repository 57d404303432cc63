/*
 * Sends each location on through the LocationPublisher singleton: when UserProfileHelper reports
 * an age under 13, only a location status is sent; otherwise the location itself is sent.
 */
package location;

import android.location.Location;

import app.profile.UserProfileHelper;

import com.solrivia.comm.xmpp.managers.LocationPublisher;

public final class ServiceLocationHandler implements LocationHandler {

  @Override
  public final void handleLocation(Location location) {
    final LocationPublisher instance = LocationPublisher.getInstance();
    if (UserProfileHelper.getAge() < 13) {
      instance.sendLocationStatus();
    } else {
      instance.sendLocation2(location);
    }
  }
}
