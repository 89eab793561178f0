/*
 * Receives the remote map-ready call, wraps the delivered map delegate in a new c_2 and passes it
 * to the stored callback's onMapReady; the owner argument is not kept.
 */
package com.google.android.gms.maps;

import android.os.RemoteException;

import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzaq;

final class k0 extends zzaq {
    final h_2 e;

    k0(l0 owner, h_2 callback) {
        this.e = callback;
    }

    @Override
    public final void C2(IGoogleMapDelegate iGoogleMapDelegate) throws RemoteException {
        this.e.onMapReady(new c_2(iGoogleMapDelegate));
    }
}
