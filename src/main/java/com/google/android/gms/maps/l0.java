/*
 * Adapts a fragment's lifecycle onto a remote map fragment delegate, with one forwarding method
 * per event. Each method makes a single delegate call and turns a RemoteException into the
 * unchecked RuntimeRemoteException. Methods that take a state Bundle build a fresh Bundle, call
 * d_2.a(caller, fresh) before the remote call and d_2.a(fresh, caller) after it, so the delegate
 * only ever sees the fresh bundle. Map-ready callbacks are wrapped in k0 before registration, and
 * t adds the fragment's MapOptions argument to the state it sends.
 */
package com.google.android.gms.maps;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.internal.a_2;
import com.google.android.gms.maps.internal.d_2;
import com.google.android.gms.maps.model.RuntimeRemoteException;

@VisibleForTesting
final class l0 implements a_2 {
    private final IMapFragmentDelegate b;
    private final Fragment a;

    public l0(Fragment fragment, IMapFragmentDelegate iMapFragmentDelegate) {
        // Both arguments are checked at construction, so a null fails here instead of on first
        // use.
        this.b = Preconditions.checkNotNull(iMapFragmentDelegate);
        this.a = Preconditions.checkNotNull(fragment);
    }

    @Override
    public final void X() {
        try {
            // Like every other lifecycle forwarder here, this only relays the call and rethrows a
            // remote failure unchecked.
            this.b.X();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void Y(Activity activity, Bundle bundle, @Nullable Bundle bundle2) {
        // Bundle.getParcelable returns null when MapOptions is absent, and that null is passed on
        // to o3 unchanged.
        GoogleMapOptions googleMapOptions = (GoogleMapOptions) bundle.getParcelable("MapOptions");
        try {
            Bundle bundle3 = new Bundle();
            // The delegate receives only bundle3; bundle2 may be null and is handed to d_2.a on
            // both sides of the remote call.
            d_2.a(bundle2, bundle3);
            this.b.o3(ObjectWrapper.Z0(activity), googleMapOptions, bundle3);
            // Runs only after o3 returns, with the arguments in the reverse order from the first
            // call.
            d_2.a(bundle3, bundle2);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final View Z(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        IObjectWrapper wrapper;
        try {
            Bundle bundle2 = new Bundle();
            d_2.a(bundle, bundle2);
            // Relax the thread policy while the remote view is created.
            StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
            // The relaxed policy is built from the current one, so the exact original can be put
            // back afterwards.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(threadPolicy).permitAll().build());
            try {
                wrapper = this.b.u0(ObjectWrapper.Z0(layoutInflater), ObjectWrapper.Z0(viewGroup), bundle2);
            } finally {
                // Running in finally restores the caller's policy even when u0 throws, so the
                // relaxation never outlasts this call.
                StrictMode.setThreadPolicy(threadPolicy);
            }
            // Runs after the remote call, with the arguments in the reverse order from the first
            // d_2.a call.
            d_2.a(bundle2, bundle);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
        // Unwrapped outside the try; the cast assumes the delegate's wrapper holds a View.
        return (View) ObjectWrapper.Q0(wrapper);
    }

    @Override
    public final void a(h_2 callback) {
        try {
            // Every call registers a new k0 wrapping this adapter and the callback; the delegate
            // reaches client code through it.
            this.b.N(new k0(this, callback));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void g() {
        try {
            this.b.g();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void j() {
        try {
            this.b.j();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void m() {
        try {
            this.b.m();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void o() {
        try {
            this.b.o();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Same bundle round trip as s, but sent to the delegate's K method; this is not an interface
     * override.
     */
    public final void c(@Nullable Bundle bundle) {
        try {
            Bundle bundle2 = new Bundle();
            d_2.a(bundle, bundle2);
            this.b.K(bundle2);
            d_2.a(bundle2, bundle);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void onLowMemory() {
        try {
            this.b.onLowMemory();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void d() {
        try {
            this.b.I();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void p() {
        try {
            this.b.p();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void s(Bundle bundle) {
        try {
            Bundle bundle2 = new Bundle();
            d_2.a(bundle, bundle2);
            // The delegate only ever sees bundle2; the caller's bundle goes through d_2.a before
            // and after this call.
            this.b.s(bundle2);
            d_2.a(bundle2, bundle);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void t(@Nullable Bundle bundle) {
        try {
            Bundle bundle2 = new Bundle();
            d_2.a(bundle, bundle2);
            // The arguments may be null or lack MapOptions; then the delegate gets only the state
            // that came in through d_2.a.
            Bundle arguments = this.a.getArguments();
            if (arguments != null && arguments.containsKey("MapOptions")) {
                // Added after the first d_2.a call, so MapOptions is in bundle2 when t sends it.
                d_2.c(bundle2, "MapOptions", arguments.getParcelable("MapOptions"));
            }
            this.b.t(bundle2);
            // Runs after t returns, with the arguments in the reverse order from the first d_2.a
            // call.
            d_2.a(bundle2, bundle);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
}
