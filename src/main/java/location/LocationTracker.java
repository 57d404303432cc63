/*
 * Follows the device location through one provider chosen from LocationManager at construction:
 * the only one if there is just one, else network if present, else passive. start registers the
 * anonymous LocationListener and seeds the last fix from the provider's last known location; stop
 * unregisters it. The tracking flag, changed only under synchronized(this), makes a repeated start
 * or stop do nothing. Each fix is kept in lastLocation, passed to the TrackerListeners and saved
 * to SharedPreferences. getLocation prefers LocationPublisher's debug location over the last fix.
 */
package location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.solrivia.comm.xmpp.managers.LocationPublisher;

import java.util.ArrayList;
import java.util.List;

public final class LocationTracker {
  public final Context context;
  /**
   * Stays null if no provider could be picked; start then tells listeners the provider is disabled
   * instead of registering.
   */
  public LocationProvider provider;

  private boolean tracking = false;
  Location lastLocation = null;

  final List<TrackerListener> listeners = new ArrayList<TrackerListener>();

  private final LocationListener locationListener = new LocationListener() {
    @Override public final void onLocationChanged(Location location) {
      new StringBuilder("onLocationChanged(").append(location).append(")");
      // Stored before listeners run, so getLocation called from onLocation already returns this
      // fix unless a debug location is set.
      lastLocation = location;
      for(TrackerListener trackerListener : listeners) {
        trackerListener.onLocation(location);
        saveLatestLocation(location);
      }
    }

    @Override public final void onStatusChanged(String provider, int status, Bundle extras) {
      new StringBuilder("onStatusChanged(").append(provider).append(", ").append(status).append(", ").append(extras)
          .append(")");
    }

    @Override public final void onProviderEnabled(String providerName) {
      new StringBuilder("onProviderEnabled(").append(providerName).append(")");
      // Events for other providers are ignored; only the chosen provider's state reaches the
      // listeners.
      if (provider != null && provider.getName().equals(providerName)) {
        for(TrackerListener listener : listeners) listener.onProviderEnabled2();
      }
    }

    @Override public final void onProviderDisabled(String providerName) {
      new StringBuilder("onProviderDisabled(").append(providerName).append(")");
      if (provider != null && provider.getName().equals(providerName)) {
        for(TrackerListener listener : listeners) listener.onProviderDisabled2();
      }
    }
  };

  public LocationTracker(Context context) {
    this.context = context;
    selectProvider();
  }

  /**
   * need to call {@link #start} still if change provider
   */
  private void selectProvider() {
    final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    final List<String> providerNames = locationManager.getAllProviders();
    if(providerNames.isEmpty()){
      for(TrackerListener listener : listeners) listener.onProviderDisabled2();
      return;
    }
    try {
      if (providerNames.size() == 1) {
        provider = locationManager.getProvider(providerNames.get(0));
      }
      else{
        // if have multiple prefer a network one, else fall back to the passive one
        for (String name : providerNames) {
          if (LocationManager.NETWORK_PROVIDER.equals(name)) {
            provider = locationManager.getProvider(name);
            return;
          }
        }
        provider = locationManager.getProvider(LocationManager.PASSIVE_PROVIDER);
      }
    } catch (SecurityException se) {
      Crashlytics.logException(se);
      for(TrackerListener listener : listeners) listener.onProviderDisabled2();
    }
  }

  public final Location getLocation(){
    final Location debugLocation = LocationPublisher.getDebugLocation();
    if(null != debugLocation) return debugLocation;
    return lastLocation;
  }

  public final void addListener(TrackerListener trackerListener){
    // Null is ignored; a listener added twice is notified twice, and removeListener drops one
    // occurrence per call.
    if(null != trackerListener) listeners.add(trackerListener);
  }

  public final void removeListener(TrackerListener trackerListener){
    if(null != trackerListener) listeners.remove(trackerListener);
  }

  public final void start() {
    synchronized (this) {
      if (!tracking) {
        if(provider == null){
          for(TrackerListener listener : listeners) listener.onProviderDisabled2();
          stop();
          return;
        }
        final LocationManager locationManager =
            (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // minTime is 10L * 60 * 1000 = 600000 ms, ten minutes, and minDistance is 1000 metres.
        locationManager.requestLocationUpdates(provider.getName(), 10L * 60 * 1000, 1000, locationListener);
        // The local shadows the field, hence this.lastLocation below; seeding it gives getLocation
        // a value before the first update arrives.
        final Location lastLocation = locationManager.getLastKnownLocation(provider.getName());
        if(lastLocation != null){
          this.lastLocation = lastLocation;
          saveLatestLocation(lastLocation);
        }
        // Set only after registration returns, so an exception from requestLocationUpdates leaves
        // tracking false and start can be called again.
        tracking = true;
      }
    }
  }

  public final void stop() {
    synchronized (this) {
      if (tracking) {
        final LocationManager locationManager =
            (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(locationListener);
        tracking = false;
      }
    }
  }

  final void saveLatestLocation(final Location location){
    new StringBuilder("latestLocationSave(").append(location).append(")");
    if(location != null){
      // SharedPreferences stores no doubles, so the raw IEEE 754 bits are kept as longs;
      // Double.longBitsToDouble restores the exact value.
      final Long lon = Double.doubleToRawLongBits(location.getLongitude());
      final Long lat = Double.doubleToRawLongBits(location.getLatitude());
      final SharedPreferences prefs = context.getSharedPreferences("DorneRen", Context.MODE_PRIVATE);
      prefs.edit().putLong("latest_location_lon", lon).apply();
      prefs.edit().putLong("latest_location_lat", lat).apply();
    }
  }

  /**
   * Receives provider enable and disable reports and each new fix from LocationTracker.
   */
  public interface TrackerListener {
    void onProviderEnabled2();
    void onProviderDisabled2();
    void onLocation(Location location);
  }

}
