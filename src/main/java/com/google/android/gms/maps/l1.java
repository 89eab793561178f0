/*
 * Calls the captured listener's no-argument a method each time zzb is invoked.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzq;

final class l1 extends zzq {
    final c_2.e_2 e;

    l1(c_2 map, c_2.e_2 listener) {
        this.e = listener;
    }

    @Override
    public final void zzb() {
        this.e.a();
    }
}
