/*
 * Forwards each LatLng delivered to G0 unchanged to the listener captured at construction; the map
 * argument is not stored.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzak;
import com.google.android.gms.maps.model.LatLng;

final class n1 extends zzak {
    final c_2.n_2 e;

    n1(c_2 map, c_2.n_2 listener) {
        this.e = listener;
    }

    @Override
    public final void G0(LatLng latLng) {
        this.e.a(latLng);
    }
}
