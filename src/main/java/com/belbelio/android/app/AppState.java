/*
 * Holds process-wide app state in one lazily created instance whose public fields callers read and
 * write directly, such as credit, customer details, top-up packages and status text. It also
 * builds the screen resolver and theme getter by reflection, using class names stored as string
 * resources.
 */
package com.belbelio.android.app;

import com.belbelio.android.model.CountryOption;
import com.belbelio.android.ui.IScreenResolver;
import com.belbelio.android.ui.IThemeGetter;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.internal.innerapi.model.TopUpPackage;
import com.zalteria.sdk.android.internal.innerapi.vyke.BalanceInfo;

import java.util.ArrayList;
import java.util.List;

public class AppState {

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile AppState instance;

    public static AppState getInstance () {
        if (instance == null) {
            synchronized (AppState.class) {
                if (instance == null) {
                    instance = new AppState();
                }
            }
        }
        return instance;
    }

    public ArrayList<CountryOption> entries;
    private long lastCreditSync;

    public List<TopUpPackage> topUpPackages;

    public float creditAmount;
    public String creditDisplay;
    public String currency;
    public String customerName;
    public String customerId;
    public boolean premium;
    public long lastUpdateTime;


    /**
     * Starts true, so the first check after launch treats credit as changed.
     */
    private boolean creditChanged = true;

    public String statusMessage = "";

    public String errorMessage = "";
    public BalanceInfo balanceInfo;
    public String lastDialedNumber;

    public IScreenResolver createScreenResolver () {
        try {
            // Returns null on any failure, so callers must check for it. Failures include a
            // missing class, a class that is not an IScreenResolver, or one without an accessible
            // no-argument constructor.
            return (IScreenResolver) Class.forName(VykeUtils.getString(R.string.class_screen_resolver)).newInstance();
        }
        catch (Exception ex) {
            return null;
        }
    }

    public IThemeGetter createThemeGetter () {
        try {
            return (IThemeGetter) Class.forName(VykeUtils.getString(R.string.class_theme_getter)).newInstance();
        }
        catch (Exception ex) {
            return null;
        }
    }

    private AppState () {
    }

    public boolean isCreditChanged () {
        return creditChanged;
    }

    public void setCreditChanged(boolean userCreditChanged) {
        creditChanged = userCreditChanged;
    }

}
