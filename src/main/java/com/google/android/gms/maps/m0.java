/*
 * Defers creating a map fragment delegate until both the host activity and a listener are known,
 * and buffers callbacks registered before then. Either value may arrive first, through a for the
 * listener or access$2900 for the activity; each stores its value and calls v, so creation happens
 * on whichever call supplies the second one. v builds the remote delegate from the activity, wraps
 * it with the fragment in an l0, hands that to the listener, and then replays and clears the
 * queued callbacks.
 */
package com.google.android.gms.maps;

import android.app.Activity;
import android.os.RemoteException;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import java.util.ArrayList;
import java.util.List;

@VisibleForTesting
final class m0  extends com.google.android.gms.dynamic.a_2<l0> {

    /**
     * Host activity, set through access$2900; v does nothing until it is non-null.
     */
    Activity g;
    protected com.google.android.gms.dynamic.c_2<l0> f;
    private final Fragment e;
    /**
     * Callbacks registered before creation, kept in registration order until v replays them.
     */
    private final List<h_2> h = new ArrayList();

    @VisibleForTesting
    m0(Fragment fragment) {
        this.e = fragment;
    }

    // Stores the host activity and retries creating the delegate.
    static void access$2900(m0 creator, Activity activity) {
        creator.g = activity;
        creator.v();
    }

    @Override
    protected final void a(com.google.android.gms.dynamic.c_2<l0> listener) {
        this.f = listener;
        v();
    }

    // Creates the map delegate once both the activity and the listener are known, then flushes queued callbacks.
    public final void v() {
        // v can be called any number of times: it does nothing until both values are set, and
        // nothing once b() returns a created object.
        if (g != null && f != null && b() == null) {
            try {
                g_2.a(g);
                IMapFragmentDelegate delegate = com.google.android.gms.maps.internal.e_2.a(g).w6(ObjectWrapper.Z0(g));
                // A null delegate returns early with b() still null and the queue untouched, so a
                // later v call can try again.
                if (delegate == null) {
                    return;
                }
                this.f.a(new l0(this.e, delegate));
                for (h_2 callback : this.h) {
                    b().a(callback);
                }
                // Reached only after every queued callback has been forwarded; clearing stops any
                // of them being delivered a second time.
                this.h.clear();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            } catch (com.google.android.gms.common.j_2 ignored) {
            }
        }
    }

    /**
     * Forwards at once when creation has already happened, and otherwise queues the callback for v
     * to replay.
     */
    public final void w(h_2 callback) {
        if (b() != null) {
            b().a(callback);
        } else {
            this.h.add(callback);
        }
    }
}
