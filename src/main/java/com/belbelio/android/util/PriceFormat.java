package com.belbelio.android.util;

import android.text.TextUtils;

import com.wantok.vtl.R;

/**
 * Display text for call and SMS prices.
 */
public class PriceFormat {

    /**
     * Rounds amount up to digits decimals (1 to 3, see VykeUtils.roundUpPriceToDigits). With
     * withCurrency the currency's symbol goes in front of the amount for the preCountryCodes
     * currencies and after it for all others; with withSuffix the per-SMS suffix (isSms) or the
     * per-minute suffix follows. For example 0.123 in GBP with 2 digits and both flags gives
     * "£0.13" plus the per-minute suffix, and in EUR "0.13€". String.format uses the default
     * locale, so the decimal separator may be a comma.
     */
    public static String formatAmount(float amount, int digits, boolean withCurrency, boolean withSuffix,
                                      String currencyCode, boolean isSms) {
        String prefix = "";
        String postfix = "";
        if (withCurrency && !TextUtils.isEmpty(currencyCode)) {
            String symbol = Currency.findByCode(currencyCode.toUpperCase()).getSymbol();
            postfix = symbol;
            for (String code : VykeUtils.getResources().getStringArray(R.array.preCountryCodes)) {
                if (code.equalsIgnoreCase(currencyCode)) {
                    prefix = symbol;
                    postfix = "";
                }
            }
        }

        String price = prefix + String.format("%." + digits + "f", VykeUtils.roundUpPriceToDigits(amount, digits))
                + postfix;
        if (withSuffix) {
            price += VykeUtils.getString(isSms ? R.string.COMMON_per_sms_suffix : R.string.COMMON_per_minute_suffix);
        }
        return price;
    }
}
