/*
 * Answers connectivity questions from the system ConnectivityManager. isOnline reads the active
 * network on every call, while isEnabledWifi uses Wi-Fi info captured once in the constructor, so
 * it reflects the state at construction. Without a ConnectivityManager, both return false.
 */
package com.eltanex.utill;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class InternetStatus {

  private static final String TAG = "InternetStatus";

  private final Context context;

  private final ConnectivityManager connectivity;

  private NetworkInfo wifiInfo;
  private NetworkInfo mobileInfo;
  private NetworkInfo networkInfo;

  public InternetStatus(Context context) {
    this.context = context;
    this.connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivity != null) {
      this.wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    } else {
      Log.d(TAG, "no connectivity");
    }
  }

  public boolean isEnabledWifi() {
    return (wifiInfo != null) && wifiInfo.isAvailable();
  }

  public boolean isOnline() {
    boolean online = false;
    if (connectivity != null) {
      NetworkInfo ni = connectivity.getActiveNetworkInfo();
      // Needs both available and connected, so a network that is still connecting counts as
      // offline.
      if (ni != null && ni.isAvailable() && ni.isConnected()) {
        online = true;
      }
      if (!online) {
        Log.d(TAG, "online " + online);
      }
    }
    return online;
  }

}
