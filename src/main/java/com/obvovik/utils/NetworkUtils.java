/*
 * Classifies the active connection and manages Wi-Fi state: getNetworkType maps the connectivity
 * service's active network info to NetworkType codes, which getNetworkName turns into labels,
 * while setWifiEnabled and the lock methods work through the Wi-Fi service. The lock methods share
 * the static wifiLock field: acquireWifiLock creates it on first use as non-reference-counted, and
 * releaseWifiLock releases it and clears the field so the next acquire builds a new lock.
 */
package com.obvovik.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetworkUtils {
    /**
     * Null until acquireWifiLock runs and again after releaseWifiLock; one field shared by every
     * caller in the process.
     */
    public static WifiManager.WifiLock wifiLock = null;

    /**
     * Integer codes returned by getNetworkType; UNKNOWN covers connections that are neither Wi-Fi
     * nor a listed mobile subtype.
     */
    public static final class NetworkType {
        public static final int UNKNOWN = -1;
        public static final int NONET = 0;
        public static final int WIFI = 1;
        public static final int WWAN_2G = 2;
        public static final int WWAN_3G = 3;
        public static final int WWAN_4G = 4;

        public static String getNetworkName(int networkType) {
            // Stays as the label for any code without a case, including UNKNOWN (-1).
            String name = "UNKOWN";
            switch (networkType) {
                case NONET:
                    name = "NONET";
                    break;
                case WIFI:
                    name = "WIFI";
                    break;
                case WWAN_2G:
                    name = "WWAN_2G";
                    break;
                case WWAN_3G:
                    name = "WWAN_3G";
                    break;
                case WWAN_4G:
                    name = "WWAN_4G";
                    break;
            }

            return name;
        }
    }

    public static int getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        // A missing active network is reported as NONET rather than UNKNOWN.
        if (null == info) {
            return NetworkType.NONET;
        } else {
            int netType = info.getType();

            switch (netType) {
                case ConnectivityManager.TYPE_WIFI:
                    return NetworkType.WIFI;
                case ConnectivityManager.TYPE_MOBILE:
                    // Mobile connections are graded by radio subtype, e.g. HSDPA returns WWAN_3G
                    // and LTE returns WWAN_4G.
                    int netSubtype = info.getSubtype();
                    switch (netSubtype) {
                        case TelephonyManager.NETWORK_TYPE_CDMA:    // Network type is CDMA: either IS95A or IS95B.
                        case TelephonyManager.NETWORK_TYPE_GPRS:    // Network type is GPRS.
                        case TelephonyManager.NETWORK_TYPE_EDGE:    // Network type is EDGE.
                            return NetworkType.WWAN_2G;
                        case TelephonyManager.NETWORK_TYPE_UMTS:        // Network type is UMTS using WCDMA (Wideband Code Division Multiple Access) technology
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:      // Network type is EVDO revision 0.
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:      // Network type is EVDO revision A.
                        case TelephonyManager.NETWORK_TYPE_HSDPA:       // Current network does support High Speed Downlink Packet Access (HSDPA) specification(a UMTS, speeds up to 2Mbit/s) for transmission of packet-switched data.
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:      // Network type is EVDO revision B.
                            return NetworkType.WWAN_3G;
                        case TelephonyManager.NETWORK_TYPE_LTE:    // Network type is LTE (Long Term Evolution) .
                            return NetworkType.WWAN_4G;
                    }

                    // An unlisted mobile subtype leaves the switch here and ends at UNKNOWN, as
                    // does any connection type other than Wi-Fi or mobile.
                    break;
            }

            return NetworkType.UNKNOWN;
        }
    }

    public static void setWifiEnabled(Context context, boolean enabled) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The request is sent only while Wi-Fi is disabled; when it is already enabled the call
        // does nothing, whatever the argument.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(enabled);
        }
    }

    public static void acquireWifiLock(Context context) {
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock("TTWifi");
            // Without reference counting, one release undoes any number of acquire calls, so
            // repeated acquireWifiLock calls need only one releaseWifiLock.
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    public static void releaseWifiLock() {
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }
}
