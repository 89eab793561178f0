/*
 * Static helpers that capitalize a name, pick the first non-loopback IP address of the device, and
 * resolve a profile id for a phone number with a fallback to the SIM profile.
 */
package com.zalteria.sdk.android.internal.common.util;

import android.text.TextUtils;

import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.main.ZKProfileManagerImpl;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class Utility {

  /**
   * Trims, then uppercases the first character and lowercases the rest: "  mARY ann " becomes
   * "Mary ann"; null or blank gives "".
   */
  public static String capitalizeFirstChar(String name) {
    if (TextUtils.isEmpty(name)) {
      return "";
    }
    String fName = name.trim();
    if (TextUtils.isEmpty(fName)) {
      return "";
    }
    StringBuilder builder = new StringBuilder();
    builder.append(Character.toUpperCase(fName.charAt(0)));
    builder.append((fName.length() > 1) ? fName.substring(1).toLowerCase()
        : "");
    return builder.toString();
  }

  /**
   * Returns the first non-loopback address in interface enumeration order, IPv4 or IPv6. An IPv6
   * address loses its zone suffix and is uppercased, so "fe80::1%wlan0" becomes "FE80::1"; no
   * address or any exception gives "".
   */
  public static String getIPAddress() {
    try {
      List<NetworkInterface> interfaces = Collections
          .list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface intf : interfaces) {
        List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
        for (InetAddress addr : addrs) {
          String sAddr = addr.getHostAddress();
          ZKLog.d("UTilty - ", sAddr);
          if (!addr.isLoopbackAddress()) {
            int delim = sAddr.indexOf(':');
            if (addr instanceof Inet6Address) {
              // drop ip6 zone suffix
              int percent = sAddr.indexOf('%');
              if (percent < 0) {
                sAddr = sAddr.toUpperCase();
              } else {
                sAddr = sAddr.substring(0, percent).toUpperCase();
              }
            }

            return sAddr;
          }
        }
      }
    } catch (Exception ex) {
    } // for now eat exceptions
    return "";
  }

  /**
   * Returns -1 when no profile is found. An empty number uses the SIM profile, and a number with
   * no matching profile also falls back to the SIM profile's id.
   */
  public static long getProfileIdForNumber(String msisdn) {
    long profileId= -1;
    if (TextUtils.isEmpty(msisdn)) {
      Profile profile = ZKProfileManagerImpl.getInstance().getSimProfile();
      if (profile != null) {
        profileId = profile.getId();
      }
    } else {
      Profile profile = ZKProfileManagerImpl.getInstance()
          .getProfileForPhoneNumber(msisdn);
      if (profile != null) {
        profileId = profile.getId();
      } else {
        profile = ZKProfileManagerImpl.getInstance().getSimProfile();
        if (profile != null) {
          profileId = profile.getId();
        }
      }
    }
    return profileId;
  }
}
