/*
 * Client-side handle on a remote Street View panorama delegate. Each public method calls exactly
 * one delegate method and rethrows RemoteException as the unchecked RuntimeRemoteException.
 * Setters move the camera over a duration, set the position by LatLng with an optional radius and
 * source, or by panorama id, and pass boolean flags. Getters read the location, the camera and
 * four boolean flags, and two methods convert between screen Points and orientations. The four
 * nested interfaces are client listeners: j to m each wrap one in a small adapter before
 * registering it, or pass null to the delegate when given null.
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.RemoteException;

import androidx.annotation.Nullable;
import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;

public class l_2 {
    /**
     * Set once and checked for null in the constructor, so no method below needs its own null
     * test.
     */
    private final IStreetViewPanoramaDelegate a;

    /**
     * Receives StreetViewPanoramaCamera values; registered through j with an a0 adapter.
     */
    public interface a_2 {
        void a(@RecentlyNonNull StreetViewPanoramaCamera streetViewPanoramaCamera);
    }

    /**
     * Same signature as d_2 but registered through l, with a b0 adapter.
     */
    public interface c_2 {
        void a(@RecentlyNonNull com.google.android.gms.maps.model.d0 orientation);
    }

    /**
     * Receives model c0 values; registered through k with a z adapter.
     */
    public interface b_2 {
        void a(@RecentlyNonNull com.google.android.gms.maps.model.c0 location);
    }

    /**
     * Registered through m with a c0 adapter; the two orientation listeners are told apart only by
     * which method registers them.
     */
    public interface d_2 {
        void a(@RecentlyNonNull com.google.android.gms.maps.model.d0 orientation);
    }

    public l_2(@RecentlyNonNull IStreetViewPanoramaDelegate iStreetViewPanoramaDelegate) {
        this.a = Preconditions.checkNotNull(iStreetViewPanoramaDelegate, "delegate");
    }

    public void a(@RecentlyNonNull StreetViewPanoramaCamera streetViewPanoramaCamera, long duration) {
        // Only the camera is checked; duration goes to Z4 unvalidated.
        Preconditions.checkNotNull(streetViewPanoramaCamera);
        try {
            this.a.Z4(streetViewPanoramaCamera, duration);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * The LatLng goes to q2 as given, with no local check.
     */
    public void o(@RecentlyNonNull LatLng latLng) {
        try {
            this.a.q2(latLng);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void p(@RecentlyNonNull LatLng latLng, int radius) {
        try {
            // Position and radius are forwarded as given; no range is checked here.
            this.a.K5(latLng, radius);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void q(@RecentlyNonNull LatLng latLng, int radius, @Nullable com.google.android.gms.maps.model.e0 source) {
        try {
            // The nullable source goes to W3 as given, together with the position and radius.
            this.a.W3(latLng, radius, source);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void r(@RecentlyNonNull LatLng latLng, @Nullable com.google.android.gms.maps.model.e0 source) {
        try {
            // Same as q without a radius argument; the nullable source is forwarded as given.
            this.a.E2(latLng, source);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void s(@RecentlyNonNull String panoId) {
        try {
            // The id goes to s2 as given, with no local check.
            this.a.s2(panoId);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void n(boolean isPanning) {
        try {
            // Each of the four boolean setters forwards its flag to its own delegate method;
            // nothing is stored locally.
            this.a.g2(isPanning);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }


    public void t(boolean isZoom) {
        try {
            this.a.v5(isZoom);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void u(boolean isUserNavigation) {
        try {
            this.a.S5(isUserNavigation);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void v(boolean isStreetName) {
        try {
            this.a.n3(isStreetName);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @RecentlyNonNull
    public com.google.android.gms.maps.model.c0 b() {
        try {
            // Read from the delegate on every call, with no local caching.
            return this.a.d3();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }


    @RecentlyNonNull
    public StreetViewPanoramaCamera c() {
        try {
            // Read from the delegate on every call, with no local caching.
            return this.a.F6();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public boolean d() {
        try {
            // Each of the four boolean getters d to g returns one delegate flag, read live on
            // every call.
            return this.a.X7();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public boolean e() {
        try {
            return this.a.p2();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public boolean f() {
        try {
            return this.a.v1();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public boolean g() {
        try {
            return this.a.o0();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @RecentlyNullable
    public Point h(@RecentlyNonNull com.google.android.gms.maps.model.d0 orientation) {
        try {
            // The delegate may return no wrapper; that case gives null to the caller.
            IObjectWrapper wrapper = this.a.i7(orientation);
            if (wrapper != null) {
                // Unwrapped and cast only after the null check, so a missing result never reaches
                // the cast.
                return (Point) ObjectWrapper.Q0(wrapper);
            }
            return null;
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @RecentlyNonNull
    public com.google.android.gms.maps.model.d0 i(@RecentlyNonNull Point point) {
        try {
            // The Point is wrapped with ObjectWrapper before it crosses to the delegate; the
            // result is returned as is.
            return this.a.a6(ObjectWrapper.Z0(point));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }


    // listener

    public final void j(@Nullable a_2 listener) {
        try {
            // A null listener is passed to J4 as null; any other is wrapped in a new a0 first.
            if (listener == null) {
                this.a.J4(null);
                return;
            }
            this.a.J4(new a0(this, listener));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void k(@Nullable b_2 listener) {
        try {
            // Same pattern as j, using Q7 and a z adapter.
            if (listener == null) {
                this.a.Q7(null);
                return;
            }
            this.a.Q7(new z(this, listener));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void l(@Nullable c_2 listener) {
        try {
            // Same pattern as j, using A3 and a b0 adapter.
            if (listener == null) {
                this.a.A3(null);
                return;
            }
            this.a.A3(new b0(this, listener));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void m(@Nullable d_2 listener) {
        try {
            // Same pattern as j, using M3 and a c0 adapter.
            if (listener == null) {
                this.a.M3(null);
                return;
            }
            this.a.M3(new c0(this, listener));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

}
