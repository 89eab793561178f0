/*
 * Calls the captured listener's no-argument a method each time zzb is invoked.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzs;

final class k1 extends zzs {
    final c_2.f_2 e;

    k1(c_2 map, c_2.f_2 listener) {
        this.e = listener;
    }

    @Override
    public final void zzb() {
        this.e.a();
    }
}
