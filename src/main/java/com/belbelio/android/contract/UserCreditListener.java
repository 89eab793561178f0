/*
 * A listener that receives an available credit amount along with its currency symbol.
 */
package com.belbelio.android.contract;

public interface UserCreditListener {

    void setUserCredit(float userAvailableCredits, String currencySymbol);

}
