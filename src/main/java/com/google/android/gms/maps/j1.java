/*
 * Passes each integer received by w unchanged to the listener captured at construction.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzu;

final class j1 extends zzu {
    final c_2.g_2 e;

    j1(c_2 map, c_2.g_2 listener) {
        this.e = listener;
    }

    @Override
    public final void w(int i) {
        this.e.a(i);
    }
}
