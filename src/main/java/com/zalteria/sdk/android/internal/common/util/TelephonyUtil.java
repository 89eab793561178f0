/*
 * Normalizes a phone number to start with '+': null or empty gives "", "+4915" is kept, "4915"
 * becomes "+4915".
 */
package com.zalteria.sdk.android.internal.common.util;

public class TelephonyUtil {

  public static String convertToLeadingPlusNumber(String telNumber){
    String telNumberWithPlus = "";
    if(telNumber == null || telNumber.length() == 0){
      return telNumberWithPlus;
    }
    if(telNumber.startsWith("+")){
      telNumberWithPlus = telNumber;
    } else {
      telNumberWithPlus = "+" + telNumber;
    }
    return telNumberWithPlus;
  }
}
