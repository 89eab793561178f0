/*
 * A one-method listener, with no arguments and no result, used to signal completion.
 */
package com.belbelio.android.contract;

public interface Callback {

    void onComplete();
}
