/*
 * A fixed table of currencies, each with ISO code, display name and symbol, with lookups by code
 * or by name and a flag drawable id resolved on demand. ALL lists five entries first (EUR, USD,
 * GBP, CZK, TRY) and then the rest in alphabetical code order. findByCode and findByName scan that
 * array in order, and getAll exposes it as a list. Each Currency resolves its own flag through
 * loadFlagResId and keeps the result in flagResId.
 */
package com.belbelio.android.util;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Currency {
    /**
     * Codes here are upper case, and symbols are not unique: many entries share "$" or "﷼". Some
     * symbols also carry spacing, such as " Tk". So only the code identifies an entry.
     */
    public static final Currency[] ALL = new Currency[] {
            new Currency("EUR", "Euro", "€"),
            new Currency("USD", "United States Dollar", "$"),
            new Currency("GBP", "British Pound", "£"),
            new Currency("CZK", "Czech Koruna", "Kč"),
            new Currency("TRY", "Turkish Lira", "₺"),
            new Currency("AED", "Emirati Dirham", "د.إ"),
            new Currency("AFN", "Afghanistan Afghani", "؋"),
            new Currency("ARS", "Argentine Peso", "$"),
            new Currency("AUD", "Australian Dollar", "$"),
            new Currency("BBD", "Barbados Dollar", "$"),
            new Currency("BDT", "Bangladeshi Taka", " Tk"),
            new Currency("BGN", "Bulgarian Lev", "лв"),
            new Currency("BHD", "Bahraini Dinar", "BD"),
            new Currency("BMD", "Bermuda Dollar", "$"),
            new Currency("BND", "Brunei Darussalam Dollar", "$"),
            new Currency("BOB", "Bolivia Bol\u00edviano", "$b"),
            new Currency("BRL", "Brazil Real", "R$"),
            new Currency("BTN", "Bhutanese Ngultrum", "Nu."),
            new Currency("BZD", "Belize Dollar", "BZ$"),
            new Currency("CAD", "Canada Dollar", "$"),
            new Currency("CHF", "Switzerland Franc", "CHF"),
            new Currency("CLP", "Chile Peso", "$"),
            new Currency("CNY", "China Yuan Renminbi", "¥"),
            new Currency("COP", "Colombia Peso", "$"),
            new Currency("CRC", "Costa Rica Colon", "₡"),
            new Currency("DKK", "Denmark Krone", "kr"),
            new Currency("DOP", "Dominican Republic Peso", "RD$"),
            new Currency("EGP", "Egypt Pound", "£"),
            new Currency("ETB", "Ethiopian Birr", "Br"),
            new Currency("GEL", "Georgian Lari", "₾"),
            new Currency("GHS", "Ghana Cedi", "¢"),
            new Currency("GMD", "Gambian dalasi", "D"),
            new Currency("GYD", "Guyana Dollar", "$"),
            new Currency("HKD", "Hong Kong Dollar", "$"),
            new Currency("HRK", "Croatia Kuna", "kn"),
            new Currency("HUF", "Hungary Forint", "Ft"),
            new Currency("IDR", "Indonesia Rupiah", "Rp"),
            new Currency("ILS", "Israel Shekel", "₪"),
            new Currency("INR", "Indian Rupee", "₹"),
            new Currency("ISK", "Iceland Krona", "kr"),
            new Currency("JMD", "Jamaica Dollar", "J$"),
            new Currency("JPY", "Japanese Yen", "¥"),
            new Currency("KES", "Kenyan Shilling", "KSh"),
            new Currency("KRW", "Korea (South) Won", "₩"),
            new Currency("KWD", "Kuwaiti Dinar", "د.ك"),
            new Currency("KYD", "Cayman Islands Dollar", "$"),
            new Currency("KZT", "Kazakhstan Tenge", "лв"),
            new Currency("LAK", "Laos Kip", "₭"),
            new Currency("LKR", "Sri Lanka Rupee", "₨"),
            new Currency("LRD", "Liberia Dollar", "$"),
            new Currency("LTL", "Lithuanian Litas", "Lt"),
            new Currency("MAD", "Moroccan Dirham", "MAD"),
            new Currency("MDL", "Moldovan Leu", "MDL"),
            new Currency("MKD", "Macedonia Denar", "ден"),
            new Currency("MNT", "Mongolia Tughrik", "₮"),
            new Currency("MUR", "Mauritius Rupee", "₨"),
            new Currency("MWK", "Malawian Kwacha", "MK"),
            new Currency("MXN", "Mexico Peso", "$"),
            new Currency("MYR", "Malaysia Ringgit", "RM"),
            new Currency("MZN", "Mozambique Metical", "MT"),
            new Currency("NAD", "Namibia Dollar", "$"),
            new Currency("NGN", "Nigeria Naira", "₦"),
            new Currency("NIO", "Nicaragua Cordoba", "C$"),
            new Currency("NOK", "Norway Krone", "kr"),
            new Currency("NPR", "Nepal Rupee", "₨"),
            new Currency("NZD", "New Zealand Dollar", "$"),
            new Currency("OMR", "Oman Rial", "﷼"),
            new Currency("PEN", "Peru Sol", "S/."),
            new Currency("PGK", "Papua New Guinean Kina", "K"),
            new Currency("PHP", "Philippines Peso", "₱"),
            new Currency("PKR", "Pakistan Rupee", "₨"),
            new Currency("PLN", "Poland Zloty", "zł"),
            new Currency("PYG", "Paraguay Guarani", "Gs"),
            new Currency("QAR", "Qatar Riyal", "﷼"),
            new Currency("RON", "Romania Leu", "lei"),
            new Currency("RSD", "Serbia Dinar", "Дин."),
            new Currency("RUB", "Russia Ruble", "₽"),
            new Currency("SAR", "Saudi Arabia Riyal", "﷼"),
            new Currency("SEK", "Sweden Krona", "kr"),
            new Currency("SGD", "Singapore Dollar", "$"),
            new Currency("SOS", "Somalia Shilling", "S"),
            new Currency("SRD", "Suriname Dollar", "$"),
            new Currency("THB", "Thailand Baht", "฿"),
            new Currency("TOP", "Tongan pa\u02bbanga", "T$"),
            new Currency("TTD", "Trinidad and Tobago Dollar", "TT$"),
            new Currency("TWD", "Taiwan New Dollar", "NT$"),
            new Currency("TZS", "Tanzanian Shilling", "TSh"),
            new Currency("UAH", "Ukraine Hryvnia", "₴"),
            new Currency("UGX", "Ugandan Shilling", "USh"),
            new Currency("UYU", "Uruguay Peso", "$U"),
            new Currency("VEF", "Venezuela Bolívar", "Bs"),
            new Currency("VND", "Viet Nam Dong", "₫"),
            new Currency("VUV", "Vanuatu vatu", "VT"),
            new Currency("YER", "Yemen Rial", "﷼"),
            new Currency("ZAR", "South Africa Rand", "R"),
    };


    /**
     * Built on the first call with Arrays.asList, which wraps ALL without copying. The list is
     * fixed-size, so add or remove throws. There is no locking, so two threads may each build a
     * wrapper; both wrap the same array.
     */
    private static List<Currency> allCache = null;
    public static List<Currency> getAll() {
        if (allCache == null)
            allCache = Arrays.asList(ALL);
        return allCache;
    }

    /**
     * The match is exact and case-sensitive, so "eur" does not find EUR and takes the fallback.
     * The fallback is a new object on each call, never null: findByCode("XOF") gives code, name
     * and symbol all "XOF" with flagResId -1. A null code throws NullPointerException at equals.
     */
    public static Currency findByCode(String currencyIsoCode) {
        for (Currency c : ALL)
            if (currencyIsoCode.equals(c.getCode()))
                return c;
        // fallback if currency not supported
        return new Currency(currencyIsoCode,currencyIsoCode,currencyIsoCode);
    }

    public static Currency findByName (String currencyName) {
        for(Currency c : ALL) {
            if(currencyName.equals(c.getName())) {
                return c;
            }
        }
        return null;
    }

    private String code, name, symbol;
    /**
     * -1 means the flag has not been looked up yet, or the last lookup threw.
     */
    private int flagResId = -1;

    /**
     * Leaves code, name and symbol null. loadFlagResId on such an instance throws inside its try,
     * so flagResId stays -1.
     */
    public Currency() {}
    public Currency(String code, String name, String symbol) {
        this.code = code;
        this.name = name;
        this.symbol = symbol;
    }

    public String getCode() {
        return code;
    }

    public int getFlagResId() {
        return flagResId;
    }

    public String getName() {
        return name;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * Looks up the drawable named "flag_" plus the lower-cased code, e.g. "flag_eur" for EUR, at
     * most once per instance. getIdentifier returns 0 when no such drawable exists. That 0 is
     * stored, so later calls skip the lookup and getFlagResId then returns 0; both 0 and -1
     * therefore mean no flag.
     */
    public void loadFlagResId(Context ctx)  {
        if(flagResId != -1) return;
        try {
            String resPath = "flag_" + code.toLowerCase();
            flagResId = ctx.getResources().getIdentifier(
                    resPath,
                    "drawable",
                    ctx.getPackageName());
        } catch(Exception e) {
            e.printStackTrace();
            // Resetting to -1 lets the next call try again. For example, a null code makes
            // toLowerCase throw, which lands here.
            flagResId = -1;
        }
    }

    /**
     * Does not reset flagResId, so a flag already loaded stays the one for the old code.
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Setting -1 makes the next loadFlagResId look the flag up again; any other value is returned
     * as is and blocks the lookup.
     */
    public void setFlagResId(int flagResId) {
        this.flagResId = flagResId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }
}
