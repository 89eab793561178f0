package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzo;

final class m1 extends zzo {
    final c_2.d_2 e;

    m1(c_2 map, c_2.d_2 listener) {
        this.e = listener;
    }

    @Override
    public final void zzb() {
        this.e.a();
    }
}
