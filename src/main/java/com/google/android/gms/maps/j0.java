/*
 * Defers creating a Street View panorama view delegate until a listener is supplied, and buffers
 * callbacks registered before then. Setting the listener through a calls v, which builds the
 * remote delegate from the context and options, wraps it with the container in an i0, hands that
 * to the listener, and then replays and clears the queued callbacks. w forwards a callback at once
 * when b() already returns an object, and otherwise queues it for v.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.RemoteException;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.IStreetViewPanoramaViewDelegate;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import java.util.ArrayList;
import java.util.List;

@VisibleForTesting
final class j0 extends com.google.android.gms.dynamic.a_2<i0> {
    private final Context f;
    protected com.google.android.gms.dynamic.c_2<i0> g;
    @Nullable
    private final StreetViewPanoramaOptions h;
    /**
     * Callbacks registered before the delegate exists, kept in registration order until v replays
     * them.
     */
    private final List<i_2> i = new ArrayList();
    private final ViewGroup e;

    @VisibleForTesting
    j0(ViewGroup viewGroup, Context context, @Nullable StreetViewPanoramaOptions streetViewPanoramaOptions) {
        this.e = viewGroup;
        this.f = context;
        this.h = streetViewPanoramaOptions;
    }

    @Override
    protected final void a(com.google.android.gms.dynamic.c_2<i0> listener) {
        this.g = listener;
        v();
    }

    // Creates the panorama view once a listener is set, then hands it the queued callbacks.
    public final void v() {
        // The b() == null test stops a second delegate being built if v runs again after a
        // successful creation.
        if (this.g != null && b() == null) {
            try {
                // If g_2.a or delegate creation throws j_2, it is swallowed below: nothing is
                // handed to g, b() stays null and the queue is kept, so a later v call can try
                // again.
                g_2.a(this.f);
                IStreetViewPanoramaViewDelegate delegate = com.google.android.gms.maps.internal.e_2.a(this.f).u5(ObjectWrapper.Z0(this.f), this.h);
                this.g.a(new i0(this.e, delegate));
                for (i_2 callback : this.i) {
                    b().b(callback);
                }
                // Reached only after every queued callback has been forwarded; clearing stops any
                // of them being delivered a second time.
                this.i.clear();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            } catch (com.google.android.gms.common.j_2 ignored) {
            }
        }
    }

    /**
     * Before creation the callback waits in the queue; after it, the call goes straight through
     * with no queuing.
     */
    public final void w(i_2 callback) {
        if (b() != null) {
            b().b(callback);
        } else {
            this.i.add(callback);
        }
    }
}
