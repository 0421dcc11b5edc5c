/*
 * Keeps the application context in a static field and asks ConnectivityManager afresh on every
 * isOnline call, so the answer follows network changes without any listener.
 */
package com.brirenex.trlingtndungoffln;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Answers whether the device has a network connection, from ConnectivityManager. The application
 * hands it its context at start (init).
 */
public final class ConnectivityChecker {
    /**
     * volatile since init runs on the main thread while isOnline may be called from any thread;
     * the application context outlives every screen, so holding it keeps none alive.
     */
    private static volatile Context context;

    private ConnectivityChecker() {
    }

    static void init(final Context appContext) {
        context = appContext.getApplicationContext();
    }

    /**
     * True when there is an active network that offers internet access or is carried over Wi-Fi,
     * mobile data or Ethernet; before Android 6, when the active network is connected. Without a
     * context or a ConnectivityManager there is nothing to ask, and the connection is assumed; a
     * download then reports its own error.
     */
    public static boolean isOnline() {
        // Read once into a local so the null check and the use see the same value.
        final Context appContext = context;
        if (appContext == null) {
            return true;
        }
        final ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return true;
        }
        // From Android 6 on, capabilities are checked first; when there is no active network or
        // its capabilities can't be read, the older NetworkInfo check below decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Network network = manager.getActiveNetwork();
            final NetworkCapabilities capabilities = network != null ? manager.getNetworkCapabilities(network) : null;
            if (capabilities != null) {
                return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            }
        }
        final NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
