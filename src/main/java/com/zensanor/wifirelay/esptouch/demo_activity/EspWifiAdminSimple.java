/*
 * Uses the connectivity and Wi-Fi system services to read the current access point's SSID and
 * BSSID; both getters go through getConnectedWifiInfo, which checks the Wi-Fi network state before
 * asking for connection info.
 */
package com.zensanor.wifirelay.esptouch.demo_activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Reads the Wi-Fi network the phone is connected to. Both getters give null when Wi-Fi is not
 * connected.
 */
public class EspWifiAdminSimple {
    private final Context mContext;

    public EspWifiAdminSimple(Context context) {
        mContext = context;
    }

    /** The SSID without the quotes that WifiInfo puts around it. */
    public String getWifiConnectedSsid() {
        WifiInfo info = getConnectedWifiInfo();
        if (info == null) {
            return null;
        }
        String ssid = info.getSSID();
        // The length check keeps a lone quote character from being cut into an invalid substring;
        // unquoted SSIDs come back unchanged.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** The BSSID as "aa:bb:cc:dd:ee:ff". */
    public String getWifiConnectedBssid() {
        WifiInfo info = getConnectedWifiInfo();
        return info == null ? null : info.getBSSID();
    }

    private WifiInfo getConnectedWifiInfo() {
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A missing Wi-Fi network, or one that is not connected, yields null instead of stale
        // connection info.
        if (wifi == null || !wifi.isConnected()) {
            return null;
        }
        // WifiManager is taken from the application context rather than from the caller's context.
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }
}
