/*
 * Forwards each CameraPosition delivered to U5 unchanged to the listener captured at construction;
 * the map argument is not kept.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzm;
import com.google.android.gms.maps.model.CameraPosition;

final class i1 extends zzm {
    final c_2.c_3 e;

    i1(c_2 map, c_2.c_3 listener) {
        this.e = listener;
    }

    @Override
    public final void U5(CameraPosition cameraPosition) {
        this.e.a(cameraPosition);
    }
}
