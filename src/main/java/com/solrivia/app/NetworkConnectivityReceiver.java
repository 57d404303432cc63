/*
 * Handles connectivity broadcasts by working out which network is in use, preferring a connected
 * and available Wi-Fi network over a mobile one. It writes the result to the audit log and to
 * analytics, and posts a NetworkChangedEvent when the type name differs from the last one seen.
 * When the UI is visible it also asks XmppManager to check the connection. Each receiver instance
 * runs one update at a time, guarded by the updating flag under lock. lastNetworkType is static,
 * so change detection spans instances. getWifiNetworkInfo is shared with the update, and
 * isNetworkConnected is a looser standalone check.
 */
package com.solrivia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import app.chat.model.UserRec;
import app.diagnostics.AuditLog;
import analytics.Analytics;
import com.solrivia.comm.xmpp.managers.XmppManager;
import connectivity.NetworkChangedEvent;
import de.greenrobot.event.EventBus;

public class NetworkConnectivityReceiver extends BroadcastReceiver {
    
    /* Set while a network state update is running.
     */
    private volatile boolean updating = false;
    
    /* Monitor object for updating connectivity information.
     */
    private final Object lock = new Object();
    
    /* Last reported network type.
     */
    private static String lastNetworkType=null;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        
        // The whole check runs inside a Runnable handed to AppUtils.execute2 rather than inline in
        // onReceive.
        AppUtils.execute2(new Runnable() { public final void run() {
            
            // Check whether the update is pending.
            synchronized (lock) {
                // A broadcast arriving while this instance is already updating is dropped, not
                // queued, so the running update's result stands.
                if (updating)
                    return;

                // The flag is tested and set inside the same lock, so two runnables cannot both
                // get past the check.
                updating = true;
            }
            
            try {

                // Get the connectivity manager.
                NetworkInfo info = getWifiNetworkInfo();
                // Mobile is looked at only when no usable Wi-Fi exists, so Wi-Fi wins whenever
                // both are up.
                if (info == null) {
                    
                    ConnectivityManager cm = (ConnectivityManager) App.context.
                            getSystemService(Context.CONNECTIVITY_SERVICE);

                    info = (cm == null) ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    // Same rule as for Wi-Fi: a network counts only if it is both connected and
                    // available, otherwise it is treated as no network.
                    if (info != null && (!info.isConnected() || !info.isAvailable()))
                        info = null;
                }

                // With no usable network, lastNetworkType is left unchanged. For example, WIFI,
                // then none, then WIFI posts no second NetworkChangedEvent.
                if (info == null) {
                    AuditLog.log("network-state",
                            "type", "NONE",
                            "available", "false",
                            "connected", "false");
                    Analytics.logEvent2("network status",
                            "network type", "off");
                } else {
                    AuditLog.log("network-state",
                            "type", info.getTypeName(),
                            "available", Boolean.toString(info.isAvailable()),
                            "connected", Boolean.toString(info.isConnected()));

                    // Check for change
                    String currentNetworkType = info.getTypeName();
                    // lastNetworkType starts as null and equals(null) is false, so the first
                    // network found after process start always counts as a change.
                    if (!currentNetworkType.equals(lastNetworkType))
                    {
                        lastNetworkType = currentNetworkType;
                        // The event and the analytics below are emitted only when the type name
                        // changes, not on every broadcast.
                        EventBus.getDefault().post(new NetworkChangedEvent(info));  // Notify listeners
                        switch (info.getType()) {
                            // default falls into the mobile group, so any type other than Wi-Fi or
                            // WiMAX, such as Bluetooth or Ethernet, is reported as mobile along
                            // with operator details.
                            default:
                            case ConnectivityManager.TYPE_BLUETOOTH:
                            case ConnectivityManager.TYPE_DUMMY:
                            case ConnectivityManager.TYPE_ETHERNET:
                            case ConnectivityManager.TYPE_MOBILE_DUN:
                            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                            case ConnectivityManager.TYPE_MOBILE_MMS:
                            case ConnectivityManager.TYPE_MOBILE_SUPL:
                            case ConnectivityManager.TYPE_MOBILE:
                                final TelephonyManager manager =
                                        (TelephonyManager) App.context.getSystemService(Context.TELEPHONY_SERVICE);
                                // A network operator string is MCC followed by MNC, so "12345" is
                                // split into mcc "123" and mnc "45" below.
                                final String networkCode = (manager == null) ? "[unknown]" : manager.getNetworkOperator();
                                // Requiring more than three characters guarantees that the mnc
                                // part is not empty.
                                if (AppUtils.isNotEmpty(networkCode) && networkCode.length() > 3) {
                                    // Log mobile country code and mobile network code.
                                    final String mcc = networkCode.substring(0, 3);
                                    final String mnc = networkCode.substring(3);
                                    String networkType;
                                    // Subtypes are folded into coarse labels; any subtype not
                                    // listed shares the "unknown" label.
                                    switch (info.getSubtype()) {
                                        default:
                                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                                            networkType = "unknown";
                                            break;

                                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                                        case TelephonyManager.NETWORK_TYPE_CDMA:
                                        case TelephonyManager.NETWORK_TYPE_IDEN:
                                        case TelephonyManager.NETWORK_TYPE_GPRS:
                                            networkType = "2g";
                                            break;

                                        case TelephonyManager.NETWORK_TYPE_EDGE:
                                            networkType = "edge";
                                            break;

                                        case TelephonyManager.NETWORK_TYPE_UMTS:
                                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                            networkType = "3g";
                                            break;

                                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                                        case TelephonyManager.NETWORK_TYPE_HSPA:
                                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                                            networkType = "3.5g";
                                            break;

                                        case TelephonyManager.NETWORK_TYPE_LTE:
                                            networkType = "4g";
                                            break;
                                    }
                                    Analytics.logEvent2("network status",
                                            "network type", "mobile",
                                            "mcc", mcc,
                                            "mnc", mnc,
                                            "mobile connection", networkType);
                                    // This break leaves the outer switch, so the plain "mobile"
                                    // event below is not logged as well.
                                    break;
                                }
                                // Reached when the operator string is empty or has three
                                // characters or fewer, so no mcc or mnc can be split off.
                                Analytics.logEvent2("network status",
                                        "network type", "mobile");
                                break;

                            // Wi-Fi and WiMAX are both reported as "wifi".
                            case ConnectivityManager.TYPE_WIFI:
                            case ConnectivityManager.TYPE_WIMAX:
                                Analytics.logEvent2("network status",
                                        "network type", "wifi");
                                break;
                        }
                    }
                    // Check the XMPP connection if the UI is visible and we have a number
                    if (App.isVisible() && info.isConnected() &&
                            AppUtils.isNotEmpty(UserRec.getInstance().getPhoneNumber()))
                    {
                        // This runs on every connected update while visible with a phone number
                        // set, even when the network type did not change.
                        XmppManager.getInstance().checkConnection();
                    }
                }

            } catch (RuntimeException e) {
                // Release builds swallow the exception, so execution carries on to the flag reset
                // below; debug builds rethrow it.
                e.toString();
                /* Don't crash the app if connection status cannot be read */
                if (App.isDebugBuild())
                    throw e;
            }

            synchronized (lock) {
                // Clearing the flag under the lock lets the next broadcast start a new update.
                updating = false;
            }

        }});
    }

    
    /**
     * Get current WIFI network info (or null).
     * 
     * @return current WIFI network info (or null).
     */
    public static NetworkInfo getWifiNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) App.context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        
        NetworkInfo info;
        info = (cm == null) ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // The result is null when there is no ConnectivityManager, no Wi-Fi info, or Wi-Fi is not
        // both connected and available.
        if (info != null && (!info.isConnected() || !info.isAvailable()))
            info = null;
        
        return info;
    }
    
    
    /** Check activeNetworkInfo object for network connection
    **/
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This uses the active network and isConnectedOrConnecting, so a network that is still
        // connecting counts as connected, unlike the stricter checks above.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

}
