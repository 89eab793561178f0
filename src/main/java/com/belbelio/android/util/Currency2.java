package com.belbelio.android.util;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Currency2 {
    /**
     * Array order is the order getAll returns. Symbols are not unique, since "$", "kr", "₨" and
     * "﷼" each appear several times, so use the code to identify a currency.
     */
    public static final Currency2[] ALL = new Currency2[] {
            new Currency2("EUR", "Euro", "€"),
            new Currency2("USD", "United States Dollar", "$"),
            new Currency2("GBP", "British Pound", "£"),
            new Currency2("CZK", "Czech Koruna", "Kč"),
            new Currency2("TRY", "Turkish Lira", "₺"),
            new Currency2("AED", "Emirati Dirham", "د.إ"),
            new Currency2("AFN", "Afghanistan Afghani", "؋"),
            new Currency2("ARS", "Argentine Peso", "$"),
            new Currency2("AUD", "Australian Dollar", "$"),
            new Currency2("BBD", "Barbados Dollar", "$"),
            new Currency2("BDT", "Bangladeshi Taka", " Tk"),
            new Currency2("BGN", "Bulgarian Lev", "лв"),
            new Currency2("BHD", "Bahraini Dinar", "BD"),
            new Currency2("BMD", "Bermuda Dollar", "$"),
            new Currency2("BND", "Brunei Darussalam Dollar", "$"),
            new Currency2("BOB", "Bolivia Bol\u00edviano", "$b"),
            new Currency2("BRL", "Brazil Real", "R$"),
            new Currency2("BTN", "Bhutanese Ngultrum", "Nu."),
            new Currency2("BZD", "Belize Dollar", "BZ$"),
            new Currency2("CAD", "Canada Dollar", "$"),
            new Currency2("CHF", "Switzerland Franc", "CHF"),
            new Currency2("CLP", "Chile Peso", "$"),
            new Currency2("CNY", "China Yuan Renminbi", "¥"),
            new Currency2("COP", "Colombia Peso", "$"),
            new Currency2("CRC", "Costa Rica Colon", "₡"),
            new Currency2("DKK", "Denmark Krone", "kr"),
            new Currency2("DOP", "Dominican Republic Peso", "RD$"),
            new Currency2("EGP", "Egypt Pound", "£"),
            new Currency2("ETB", "Ethiopian Birr", "Br"),
            new Currency2("GEL", "Georgian Lari", "₾"),
            new Currency2("GHS", "Ghana Cedi", "¢"),
            new Currency2("GMD", "Gambian dalasi", "D"),
            new Currency2("GYD", "Guyana Dollar", "$"),
            new Currency2("HKD", "Hong Kong Dollar", "$"),
            new Currency2("HRK", "Croatia Kuna", "kn"),
            new Currency2("HUF", "Hungary Forint", "Ft"),
            new Currency2("IDR", "Indonesia Rupiah", "Rp"),
            new Currency2("ILS", "Israel Shekel", "₪"),
            new Currency2("INR", "Indian Rupee", "₹"),
            new Currency2("ISK", "Iceland Krona", "kr"),
            new Currency2("JMD", "Jamaica Dollar", "J$"),
            new Currency2("JPY", "Japanese Yen", "¥"),
            new Currency2("KES", "Kenyan Shilling", "KSh"),
            new Currency2("KRW", "Korea (South) Won", "₩"),
            new Currency2("KWD", "Kuwaiti Dinar", "د.ك"),
            new Currency2("KYD", "Cayman Islands Dollar", "$"),
            new Currency2("KZT", "Kazakhstan Tenge", "лв"),
            new Currency2("LAK", "Laos Kip", "₭"),
            new Currency2("LKR", "Sri Lanka Rupee", "₨"),
            new Currency2("LRD", "Liberia Dollar", "$"),
            new Currency2("LTL", "Lithuanian Litas", "Lt"),
            new Currency2("MAD", "Moroccan Dirham", "MAD"),
            new Currency2("MDL", "Moldovan Leu", "MDL"),
            new Currency2("MKD", "Macedonia Denar", "ден"),
            new Currency2("MNT", "Mongolia Tughrik", "₮"),
            new Currency2("MUR", "Mauritius Rupee", "₨"),
            new Currency2("MWK", "Malawian Kwacha", "MK"),
            new Currency2("MXN", "Mexico Peso", "$"),
            new Currency2("MYR", "Malaysia Ringgit", "RM"),
            new Currency2("MZN", "Mozambique Metical", "MT"),
            new Currency2("NAD", "Namibia Dollar", "$"),
            new Currency2("NGN", "Nigeria Naira", "₦"),
            new Currency2("NIO", "Nicaragua Cordoba", "C$"),
            new Currency2("NOK", "Norway Krone", "kr"),
            new Currency2("NPR", "Nepal Rupee", "₨"),
            new Currency2("NZD", "New Zealand Dollar", "$"),
            new Currency2("OMR", "Oman Rial", "﷼"),
            new Currency2("PEN", "Peru Sol", "S/."),
            new Currency2("PGK", "Papua New Guinean Kina", "K"),
            new Currency2("PHP", "Philippines Peso", "₱"),
            new Currency2("PKR", "Pakistan Rupee", "₨"),
            new Currency2("PLN", "Poland Zloty", "zł"),
            new Currency2("PYG", "Paraguay Guarani", "Gs"),
            new Currency2("QAR", "Qatar Riyal", "﷼"),
            new Currency2("RON", "Romania Leu", "lei"),
            new Currency2("RSD", "Serbia Dinar", "Дин."),
            new Currency2("RUB", "Russia Ruble", "₽"),
            new Currency2("SAR", "Saudi Arabia Riyal", "﷼"),
            new Currency2("SEK", "Sweden Krona", "kr"),
            new Currency2("SGD", "Singapore Dollar", "$"),
            new Currency2("SOS", "Somalia Shilling", "S"),
            new Currency2("SRD", "Suriname Dollar", "$"),
            new Currency2("THB", "Thailand Baht", "฿"),
            new Currency2("TOP", "Tongan pa\u02bbanga", "T$"),
            new Currency2("TTD", "Trinidad and Tobago Dollar", "TT$"),
            new Currency2("TWD", "Taiwan New Dollar", "NT$"),
            new Currency2("TZS", "Tanzanian Shilling", "TSh"),
            new Currency2("UAH", "Ukraine Hryvnia", "₴"),
            new Currency2("UGX", "Ugandan Shilling", "USh"),
            new Currency2("UYU", "Uruguay Peso", "$U"),
            new Currency2("VEF", "Venezuela Bolívar", "Bs"),
            new Currency2("VND", "Viet Nam Dong", "₫"),
            new Currency2("VUV", "Vanuatu vatu", "VT"),
            new Currency2("YER", "Yemen Rial", "﷼"),
            new Currency2("ZAR", "South Africa Rand", "R"),
    };


    private static List<Currency2> allCache = null;
    /**
     * Arrays.asList returns a fixed-size view over ALL. set() writes through to the array, while
     * add and remove throw UnsupportedOperationException. The lazy init is unsynchronized, but
     * every list it builds wraps the same array.
     */
    public static List<Currency2> getAll() {
        if (allCache == null)
            allCache = Arrays.asList(ALL);
        return allCache;
    }

    /**
     * Matching is exact and case-sensitive. An unknown code never yields null: it yields a new
     * instance whose name and symbol are the code itself. A null code throws NullPointerException.
     */
    public static Currency2 findByCode(String currencyIsoCode) {
        for (Currency2 c : ALL)
            if (currencyIsoCode.equals(c.getCode()))
                return c;
        // fallback if currency not supported
        return new Currency2(currencyIsoCode,currencyIsoCode,currencyIsoCode);
    }

    /**
     * Exact, case-sensitive name match. Returns null when nothing matches.
     */
    public static Currency2 findByName (String currencyName) {
        for(Currency2 c : ALL) {
            if(currencyName.equals(c.getName())) {
                return c;
            }
        }
        return null;
    }

    /**
     * Instances in ALL are shared, so the setters change them for every caller that looks them up.
     */
    private String code, name, symbol;
    /**
     * -1 means not looked up yet. getIdentifier returns 0 when no drawable exists, so 0 is cached
     * as "no flag" and not looked up again.
     */
    private int flagResId = -1;

    public Currency2() {}
    public Currency2(String code, String name, String symbol) {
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
     * Example: code "GBP" looks up the drawable "flag_gbp". An exception resets the field to -1,
     * so a later call retries.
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
            flagResId = -1;
        }
    }

    public void setCode(String code) {
        this.code = code;
    }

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
