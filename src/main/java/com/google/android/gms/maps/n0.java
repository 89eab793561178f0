/*
 * Receives the remote panorama-ready call, wraps the delivered delegate in a new l_2 and passes it
 * to the stored callback; the owner argument is not kept.
 */
package com.google.android.gms.maps;

import android.os.RemoteException;

import com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate;
import com.google.android.gms.maps.internal.zzbq;

final class n0 extends zzbq {
    final i_2 e;

    n0(o0 owner, i_2 callback) {
        this.e = callback;
    }

    @Override
    public final void C1(IStreetViewPanoramaDelegate iStreetViewPanoramaDelegate) throws RemoteException {
        this.e.a(new l_2(iStreetViewPanoramaDelegate));
    }
}
