/*
 * Answers connectivity questions through the system ConnectivityManager, reached from the
 * application instance, and shows a service-unavailable dialog.
 */
package com.belbelio.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jaltebex.VykeApplication;
import com.wantok.vtl.R;

public class NetworkUtils {

    public static boolean isAnyNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) VykeApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true at the first entry of any type that reports connected; a null array, or no
        // connected entry, yields false.
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();

        if (netInfo != null) {
            for (NetworkInfo ni : netInfo) {
                if (ni.isConnected()) {
                    return true;
                }
            }
        } else {
            return false;
        }

        return false;
    }

    public static boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) VykeApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi entry is consulted, so a connected mobile network still gives false here.
        NetworkInfo wfNi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return wfNi.isConnected();
    }

    public static void showServiceUnavailableError(final Context context) {
        DialogUtils.createStringMessageDialog(context, VykeUtils.getString(R.string.ERROR_service_unavailable_text));
    }
}
