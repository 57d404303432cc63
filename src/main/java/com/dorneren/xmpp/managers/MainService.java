/*
 * Android service that owns the XMPP connection manager and a background HandlerThread on which
 * connection intents are processed. onStartCommand answers status requests at once and queues
 * every other start intent through sendToServiceHandler2 to a ServiceHandler bound to that
 * thread's looper. handleIntent refuses to run on any other thread, moves connectionManager
 * between numeric states 1 to 6 (the codes listed in applyState), and asks to stop the service
 * once the state is 1. Static fields such as looper, serviceHandler, connectionManager,
 * connectionStatus and the location values are shared across instances and readable from other
 * classes. At creation it also takes a one-time location snapshot and registers a contacts
 * observer.
 */
package com.dorneren.xmpp.managers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import org.apache.android.xmpp.SolriviaApplication;

import com.solrivia.android.config.ServiceConfig;
import com.dorneren.common.util.AppConfig;
import com.dorneren.common.util.ContactsObserver;
import com.dorneren.common.util.ErrorLogger;
import com.dorneren.xmpp.listeners.ChatListener;

public class MainService extends Service implements LocationListener {

  /**
   * Set in onCreate from the HandlerThread, so it stays null until the first onCreate has run.
   */
  private static volatile Looper looper = null;
  /**
   * Target of sendToServiceHandler2, which returns false while this is still null.
   */
  private static volatile ServiceHandler serviceHandler = null;
  private static Handler handler = null;
  private static ConnectionManager2 connectionManager = null;
  private static BroadcastReceiver connectionReceiver = null;
  /**
   * String status code derived from the connection state by applyState.
   */
  public static String connectionStatus = "0";
  public static boolean running = false;
  private static double latitude, longitude;
  private static Location lastLocation;
  private static boolean locationEnabled = false;

  ServiceConfig config;
  String etag = "";

  private final IBinder binder = new ServiceBinder(
      this);

  final List pendingIntents = new ArrayList();
  final List sentIntents = new ArrayList();
  final List receivedIntents = new ArrayList();
  protected LocationManager locationManager;


  private ContactsObserver contactsObserver;

  /**
   * Public static list; nothing shown here adds to it or reads it.
   */
  public static List items = new ArrayList();

  boolean gpsEnabled = false;
  boolean networkEnabled = false;


  /**
   * Maps a connection state to connectionStatus: 1, 5 and 6 give "0", 3 gives "1", 2 and 4 give
   * "3", and any other value leaves it unchanged. Only states 3 and 5/6 notify the chat listener,
   * and only when both the reference holder and its referent are non-null.
   */
  private void applyState(int start, int current) {
    switch (current) {
      case 1: // Disconnected
        connectionStatus = "0";
        break;
      case 2: // Authenticating
        connectionStatus = "3";
        break;
      case 3: // Authenticated
        connectionStatus = "1";
        if(AppConfig.chatListener!= null){
          if(AppConfig.chatListener.get()!=null)
            ((ChatListener) AppConfig.chatListener.get()).notifyStatus("1", 7);
        }

        break;
      case 4: // Connecting
        connectionStatus = "3";
        break;
      case 5: // Error
      case 6: // Network error
        connectionStatus = "0";
        if(AppConfig.chatListener!= null){
          if(AppConfig.chatListener.get()!=null)
            ((ChatListener) AppConfig.chatListener.get()).notifyStatus("0", 7);
        }
        break;
    }
  }

  /**
   * Returns the state unchanged when it is 1 to 6 and throws IllegalStateException otherwise;
   * handleIntent ignores the return value, so in practice this serves only as a range check.
   */
  private int validateState(int state) {
    switch (state) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
        return state;
      default:
        throw new IllegalStateException(
          "updateListeners found invalid  int: " + state);
    }
  }

  public void setListeners(List stateListeners) {

  }


  /**
   * Stores the etag under the key that getStickersEtag reads back; commit() writes synchronously
   * on the calling thread.
   */
  private void saveEtag(String etag){
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    SharedPreferences.Editor ed = settings.edit();
    ed.putString("availablestickersEtag", etag);
    ed.commit();
  }

  /**
   * Packs startId into arg1 and the intent into obj, so the handler thread can later pass the
   * start id on to stopSelfResult. Static, so callers outside a service instance can queue work as
   * well.
   */
  public static boolean sendToServiceHandler2(int startId, Intent intent) {
    boolean success = true;
    if (serviceHandler != null) {
      Message message = serviceHandler.obtainMessage();
      message.arg1 = startId;
      message.obj = intent;
      serviceHandler.sendMessage(message);
    } else {
      success = false;
      ErrorLogger
        .log("sendToServiceHandler() called with " + intent.getAction()
          + " when service handler is null", "" );
    }

    return success;
  }

  public static Looper getLooper() {
    return looper;
  }

  /**
   * Refreshes the cached value from the latest fix when one exists; otherwise returns the last
   * cached value, which stays 0.0 if no fix was ever seen.
   */
  public static double getLatitude() {
    if(lastLocation!=null){
      latitude = lastLocation.getLatitude();
    }

    return latitude;

  }

  public static double getLongitude() {

    if(lastLocation!=null){
      longitude = lastLocation.getLongitude();
    }
    return longitude;
  }

  /**
   * Id of the HandlerThread created in onCreate; handleIntent compares the current thread against
   * it.
   */
  private long threadId;

  /**
   * Registers the connection change receiver and creates the connection manager.
   */

  private void initConnection() {
    // Create connection listener to receive connection events
    connectionReceiver = new ConnectionChangedReceiver(this);
    // The receiver has to be registered before the manager is created, so connection-change
    // broadcasts sent while the manager starts up are not missed.
    IntentFilter filter = new IntentFilter(
      "com.solrivia.xmpp.action.XMPP.CONNECTION_CHANGED");
    registerReceiver(connectionReceiver, filter);
    // Create the xmpp connection manager
    connectionManager = ConnectionManager2.getInstance(this, (SolriviaApplication) getApplication());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startLocationUpdates();
    NetworkConnectivityReceiver.init(this);
    // Start up a HandlerThread.
    // This has its own internal Looper and is used
    // for executing this services commands.

    HandlerThread thread = new HandlerThread("DorneRen.Service");
    // The thread has to be started before getLooper() is called; until then no looper exists to
    // hand to the handlers.
    thread.start();
    threadId = thread.getId();
    looper = thread.getLooper();
    serviceHandler = new ServiceHandler(this, looper);
    handler = new Handler(looper);
    running = true;
    // Connection was possibly not established. Ensure we at least
    // reconnect.
    if (Build.VERSION.SDK_INT >= 9 && (connectionManager != null ? connectionManager.getState() : 1) == 4) {
      startService(new Intent("com.dorneren.xmpp.action.CONNECT"));
    }

    // Create content observer

    if (contactsObserver == null) {
      // Registered on the contacts URI with notifyForDescendants set to true, so changes to
      // individual contact rows are reported too.
      contactsObserver = new ContactsObserver();
      getApplicationContext().getContentResolver().registerContentObserver(
        ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);

    }

    // Removes the listener registered at the top of onCreate. After this, lastLocation keeps only
    // the last-known fix read at startup, plus any fix delivered in between.
    stopLocationUpdates();
  }

  @Override
  public void onDestroy() {
    running = false;
    // initConnection sets the receiver and the manager together, so a non-null manager means there
    // is a registered receiver to unregister.
    if(connectionManager != null) {
      unregisterReceiver(connectionReceiver);
      connectionReceiver = null;
      // Forces state 1 (disconnected) before the static reference is dropped, so a later onCreate
      // does not find a live manager.
      connectionManager.setState(1);
      connectionManager = null;
    }
    // Stop the handler thread
    looper.quit();
    // Looper.quit() discards messages still queued, so intents not yet handled are dropped.
    stopLocationUpdates();
    if (contactsObserver != null) {
      getApplicationContext().getContentResolver().unregisterContentObserver(contactsObserver);
      contactsObserver = null;
    }
    super.onDestroy();
  }

  /**
   * Reads the network provider first. GPS is queried only when the network gave no last-known fix;
   * for example, with both providers enabled and a cached network fix, GPS is never registered.
   * Updates are requested at most every 60000 ms and only after at least 10 m of movement. Any
   * exception, such as a missing location permission, is caught and printed, leaving the fields as
   * they were.
   */
  public void startLocationUpdates(){
    try {
      locationManager = (LocationManager) this.getApplicationContext()
              .getSystemService(Context.LOCATION_SERVICE);

// getting GPS status
      gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

// getting network status
      networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

      if (!gpsEnabled && !networkEnabled) {
        // no network provider is enabled
      }
      else {
        // Set as soon as either provider reports enabled, even before a fix is obtained.
        locationEnabled = true;
        // First get location from Network Provider
        if (networkEnabled) {
          locationManager.requestLocationUpdates(
                  LocationManager.NETWORK_PROVIDER,
                  60000,
                  10, this);

          if (locationManager != null) {
            lastLocation = locationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (lastLocation != null) {
              latitude = lastLocation.getLatitude();
              longitude = lastLocation.getLongitude();
              ErrorLogger.debug("Network Enabled Location is :", " Lat : "+latitude + " Long:"+longitude);
             }
          }
        }
        // if GPS Enabled get lat/long using GPS Services
        if (gpsEnabled) {
          if (lastLocation == null) {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    60000,
                    10, this);
            ErrorLogger.info("GPS Enabled"
                    , "GPS Enabled");

            if (locationManager != null) {
              lastLocation = locationManager
                      .getLastKnownLocation(LocationManager.GPS_PROVIDER);
              if (lastLocation != null) {
                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();
                ErrorLogger.debug("GPS Enabled Location is :", " Lat : "+latitude + " Long:"+longitude);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Uses this instance as the listener to remove, which matches the registrations made in
   * startLocationUpdates.
   */
  public void stopLocationUpdates(){
    if (locationManager != null) {
      System.out.println("Stop location service");
      locationManager.removeUpdates(MainService.this);
    }

    logProviderStatus();
  }

  /**
   * Any exception is caught and logged, including the case where locationManager was never
   * assigned.
   */
  public void logProviderStatus(){
    try {
      System.out.println(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
      System.out.println(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    } catch (Exception e) {
      ErrorLogger.error(e);
    }
  }


  @Override
  /**
   * Returns the binder used by clients bound to this service.
   */
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  /**
   * Override for onStartCommand.  Sends intent to the service handler,
   * so the intent can be processed on a separate thread.
   */
  public int onStartCommand(Intent intent, int flags, int startId) {

    // A null intent means the system restarted this sticky service.
    if(intent== null ){
      if(Build.VERSION.SDK_INT < 9){
        // We must restart the service if it died.
        startService(new Intent( "com.dorneren.xmpp.action.CONNECT" ));
      }else{
        ErrorLogger.log("","onStartCommand() null intent with Gingerbread or higher");
      }
    }else{
      ErrorLogger.log("onStartCommand(): Intent "+ intent.getAction(),"");

      if (intent.getAction().equals(
        "com.solrivia.xmpp.action.BROADCAST_STATUS")) {
        // Answered directly on the calling thread rather than queued; the current state is passed
        // as both the previous and the new state.
        int connectionState = getConnectionState();
        ConnectionManager2.broadcastStatus(this, connectionState, connectionState);
      }else{
        sendToServiceHandler2(startId,intent);
      }

    }

    // We want this service to continue running until it is explicitly stopped.

    return START_STICKY;

  }

  /**
   * An extra "CUSTOM" whose value equals "CUSTOM" selects the sticker/purchase branch, which never
   * touches the connection. Anything else, including intents without extras, takes the connection
   * branch and creates the manager on first use.
   */
  protected void handleIntent(Intent intent, int startId) {
    String action = intent.getAction();
    String PushAction="";
    if(intent.getExtras()!=null){
     PushAction=intent.getExtras().getString("CUSTOM");
    }
    if(PushAction==null || !PushAction.equals("CUSTOM")){
      if(connectionManager == null)
        initConnection();
    boolean forceConnect = intent.getBooleanExtra("force", false);
    boolean disconnect = intent.getBooleanExtra("disconnect", false);
    // If we are forcing a connect and are told to disconnect, disconnect
    // first
    if (forceConnect && disconnect) {
      // With both force and disconnect set, the state is forced to 1 first; a CONNECT intent that
      // also carries disconnect then sets 1 again below and ends disconnected.
      connectionManager.setState(1);
    }
    // Intents must be handled on the service's handler thread.

    if (Thread.currentThread().getId() != threadId) {
      throw new IllegalThreadStateException();
    }
    int state = getConnectionState();
    if (action.equals("com.dorneren.xmpp.action.CONNECT")) {
      if (intent.getBooleanExtra("disconnect", false)) {
        connectionManager.setState(1);
      } else {

        connectionManager.setState(3);

      }
    } else if (action.equals("com.dorneren.xmpp.action.DISCONNECT")) {
      connectionManager.setState(1);
    } else if (action.equals("com.dorneren.xmpp.action.NETWORK_STATUS_CHANGED")) {
      // connectedOrConnecting and connected default to true, so an intent without these extras can
      // only take the reconnect branch from state 5 or 6, or the restart branch when
      // networkChanged is true and the state is 3.
      boolean wasConnected = intent.getBooleanExtra("networkChanged",
        false);
      boolean connectedOrConnecting = intent.getBooleanExtra(
        "connectedOrConnecting", true);
      boolean connected = intent.getBooleanExtra("connected", true);
      if (!connectedOrConnecting
        && (state == 3 || state == 2)) {
        // Network lost while authenticated or authenticating: moves to state 6 (network error).
        connectionManager.setState(6);
      }
      else if (connected
        && (state == 5 || state == 6)) {
        connectionManager.setState(3);
      } else if (wasConnected && state == 3) {
        // Network changed while authenticated: drops to 1 and then requests 3, forcing a fresh
        // connection on the new network.
        connectionManager.setState(1);
        connectionManager.setState(3);
      }
    }
    // Read again because the setState calls above may have changed it.
    state = getConnectionState();
    validateState(state);

    if (!(action.equals("com.solrivia.xmpp.action.XMPP.CONNECTION_CHANGED")
      || action.equals("com.dorneren.xmpp.action.CONNECT")
      || action.equals("com.dorneren.xmpp.action.DISCONNECT")
      || action.equals("com.dorneren.xmpp.action.TOGGLE") || action
      .equals("com.dorneren.xmpp.action.NETWORK_STATUS_CHANGED"))) {
      ErrorLogger.log("Unexpected intent: ", action);
    }
    // Stop the service if we are disconnected and there are no pending
    // intents.
    boolean stop = state == 1;

    if (stop) {
      // stopSelfResult only stops the service when startId is the most recent start id, so intents
      // queued later keep it alive.
      if (stopSelfResult(startId)) {
        ErrorLogger
          .log("service is stopping because we are disconnected and no pending intents exist", "");
      } else {
        ErrorLogger
          .log("we are disconnected, but more pending intents to be delivered - service will not stop", "");
      }
    }

    }else{
      if(action.equals("com.solrivia.xmpp.action.LOADSTICKERS")) {
        // Sticker loading and purchase sync run on new plain threads, not on the handler thread.
        startStickerLoad();
      }else if(action.equals("com.solrivia.xmpp.action.SYNCHPURCHASE")){
        startPurchaseSync();
      }
    }
  }

  private void startStickerLoad() {
    StickerLoadTask stickerImageTask = new StickerLoadTask(this);
    new Thread(stickerImageTask).start();
  }
  private void startPurchaseSync() {
    PurchaseSyncTask stickerImageTask = new PurchaseSyncTask(this);
    new Thread(stickerImageTask).start();
  }
  final String  getStickersEtag(){

   return PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("availablestickersEtag","");
  }


  /**
   * Reports state 1 (disconnected) while no manager exists, for example before the first intent is
   * handled or after onDestroy.
   */
  public int getConnectionState() {
    return connectionManager != null ? connectionManager.getState() : 1;
  }

  @Override
  public void onLocationChanged(Location location) {
    if(location!=null){
      // Null fixes are ignored, so getLatitude and getLongitude keep the previous fix.
      lastLocation = location;
    }
  }

  @Override
  public void onProviderDisabled(String provider) {

  }

  @Override
  public void onProviderEnabled(String provider) {

  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {

  }

}
