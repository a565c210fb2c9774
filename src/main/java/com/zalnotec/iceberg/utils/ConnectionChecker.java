package com.zalnotec.iceberg.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Class is used for check, and get information about current connection.
 * Depends of call of appropriate methods you can get type of connection.
 */
public class ConnectionChecker {

    /**
     * Network info reference to check information of internet current session status.
     */
    private NetworkInfo activeNetwork;

    /**
     * CM is used to get currently active session, type of connection, and status of internet connection.
     * This API provides info needed to recognize do we have connection and which type of connections.
     */
    private ConnectivityManager cm;

    /**
     * These values are a snapshot taken in the constructor and never refreshed. A new instance is
     * needed to see the current state.
     */
    private boolean isConnectedValue;
    private boolean isWifiConnectionValue;
    private boolean is3gConnectionValue;

    /**
     * Reference to application context.
     */
    private Context context;


    /**
     * Creates new instance of ConnectionChecker, do not forget to provide you context.
     *
     * @param context - context used to get the connectivity service.
     */
    public ConnectionChecker(Context context) {
        this.context = context;
        initConnectionChecker();
    }

    /**
     * Initialize ConnectionChecker object by defining values of
     * other global values/object existing in class.
     */
    private void initConnectionChecker() {
        // The context must be non-null.
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetwork = cm.getActiveNetworkInfo();
        // "Connecting" counts as connected, so true can come back before the link is usable. With
        // no active network, all three values are false.
        isConnectedValue = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        // Both type flags require isConnectedValue. Any other network type leaves them false while
        // isConnectedValue stays true.
        isWifiConnectionValue = isConnectedValue && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        is3gConnectionValue = isConnectedValue && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Checks is device connected to internet.
     *
     * @return <code>true</code> if connected, else <code>false</code>
     */
    public boolean isConnected() {
        if (isWifiConnectionValue) {
            return true;
        }

        return isConnectedValue;
    }

    /**
     * Checks is current connection occurred via Wi-Fi.
     *
     * @return <code>true</code> if connection is Wi-Fi, else <code>false</code>
     */
    @Deprecated
    public boolean isWifiConnection() {
        return isWifiConnectionValue;
    }

    /**
     * Checks is current connection occurred via mobile network.
     *
     * @return <code>true</code> if connection is mobile, else <code>false</code>
     */
    @Deprecated
    public boolean is3gConnection() {
        return is3gConnectionValue;
    }

}
