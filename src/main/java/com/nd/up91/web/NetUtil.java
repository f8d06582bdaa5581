/*
 * Detects the device's network state through ConnectivityManager and caches it in two static
 * fields that other code reads later. setCurrConnectionType classifies the active network as
 * Wi-Fi, mobile or none. setCurrAPNType derives the carrier proxy APN from the mobile network's
 * extra info. The getters return only what the last setter call stored, so a setter must run
 * first: until then currAPN is NONE and currConnType is null.
 */
package com.nd.up91.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * 初始化网络状态
 */
public final class NetUtil {
    private static APNType currAPN = APNType.NONE;
    private static ConnectionType currConnType = null;

    /**
     * 设置当前的连接类型
     *
     * @param context context
     */
    public static void setCurrConnectionType(Context context) {
        if (isWifi(context)) {
            currConnType = ConnectionType.WIFI;
        } else if (isMob(context)) {
            currConnType = ConnectionType.MOBILE;
        } else {
            currConnType = ConnectionType.NONE;
        }
        Log.i("INIT", "currConnType=" + (currConnType != null ? currConnType.name() : null));
    }

    /**
     * 设置当前的APN
     *
     * @param context context
     */
    public static void setCurrAPNType(Context context) {
        ConnectivityManager conManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager, currAPN keeps its previous value and nothing is logged.
        if (conManager != null) {
            NetworkInfo network = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            String netMode = null;
            if (network != null) {
                netMode = network.getExtraInfo();
            }
            // On Wi-Fi the APN is NONE even when the mobile network reports an access-point name,
            // so requests skip the carrier proxy. Otherwise extra info such as "CMWAP" is
            // lower-cased to "cmwap" and resolves to CMWAP.
            if (netMode != null && !isWifi(context)) {
                currAPN = APNType.getTypeByName(netMode.toLowerCase());
            } else {
                currAPN = APNType.NONE;
            }
            Log.i("INIT", "currAPN=" + currAPN.name());
        }
    }

    /**
     * 获取当前的APN
     *
     * @return 当前的apn
     */
    public static APNType getCurrAPN() {
        return currAPN;
    }

    /**
     * 获取当前的连接类型
     *
     * @return ConnectionType
     */
    public static ConnectionType getCurrConnType() {
        return currConnType;
    }

    /**
     * 是否wifi
     *
     * @return true or false
     */
    private static boolean isWifi(Context context) {
        boolean res = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // Only the currently active network is considered, and its type name is compared
            // case-insensitively.
            res = ni != null && "WIFI".equalsIgnoreCase(ni.getTypeName());
        }
        return res;
    }

    /**
     * 是否移动网络
     *
     * @param context context
     * @return true or false
     */
    private static boolean isMob(Context context) {
        boolean res = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            res = ni != null && "MOBILE".equalsIgnoreCase(ni.getTypeName());
        }
        return res;
    }
}
