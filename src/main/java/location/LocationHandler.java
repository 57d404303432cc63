/*
 * Callback handed a single Android Location to act on.
 */
package location;

import android.location.Location;

public interface LocationHandler {

  void handleLocation(Location location);

}
