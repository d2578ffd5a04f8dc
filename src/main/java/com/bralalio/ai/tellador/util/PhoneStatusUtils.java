/*
 * Stateless queries of Bluetooth, network, location, build and package state. Each reads a system
 * service or a Build field at call time. Where a service or package is absent, the result falls
 * back to false, -1, 0 or an empty string instead of throwing.
 */
package com.bralalio.ai.tellador.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Phone state and app info. PhoneUtils is the same class under its other name.
 */
public class PhoneStatusUtils {

    public static boolean blueIsEnable(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getSystemService can return null on devices without Bluetooth, and then the chain yields
        // false.
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * @return -1 when offline, else the ConnectivityManager type of the active network
     */
    public static int getNetWorkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that is still connecting counts as offline.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        // For example ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, which callers compare against.
        return info.getType();
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    /**
     * Pixels per dp.
     */
    public static float dip2pxScale(Context context) {
        // For example 3.0 on an xxhdpi screen, so 10 dp is 30 px: multiply dp by this value.
        return context.getResources().getDisplayMetrics().density;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough, so GPS alone or network location alone counts as on.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flag 0 asks for no extra details. The app looks up its own package, so the catch is
            // only a fallback that gives 0 or "" to the callers above.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
