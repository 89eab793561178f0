/*
 * Wraps a remote projection delegate to convert between screen Points and LatLng coordinates and
 * to fetch a model k0 from T3. Points cross the boundary wrapped with ObjectWrapper and come back
 * unwrapped. Every RemoteException is rethrown as the unchecked RuntimeRemoteException, so callers
 * handle no checked remote errors.
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.RemoteException;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.RuntimeRemoteException;

public final class j_2 {
    private final IProjectionDelegate a;

    j_2(IProjectionDelegate iProjectionDelegate) {
        this.a = iProjectionDelegate;
    }

    @RecentlyNonNull
    public LatLng a(@RecentlyNonNull Point point) {
        // A null point fails here, before any remote call is made.
        Preconditions.checkNotNull(point);
        try {
            return this.a.M6(ObjectWrapper.Z0(point));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @RecentlyNonNull
    public com.google.android.gms.maps.model.k0 b() {
        try {
            // The delegate's result is returned directly, with no conversion or caching, so each
            // call is a fresh remote round trip.
            return this.a.T3();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @RecentlyNonNull
    public Point c(@RecentlyNonNull LatLng latLng) {
        // A null LatLng fails here, before any remote call is made.
        Preconditions.checkNotNull(latLng);
        try {
            // The delegate answers with a wrapper; the cast assumes it holds a Point and throws
            // ClassCastException otherwise.
            return
                    (Point) ObjectWrapper.Q0(this.a.a3(latLng));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
}
