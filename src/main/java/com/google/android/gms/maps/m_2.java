/*
 * A platform (android.app) Fragment that hosts a Street View panorama and passes each lifecycle
 * event to its f0 helper. Factory c stores the options in the arguments under
 * StreetViewPanoramaOptions, and a queues panorama callbacks on the helper, only from the main
 * thread. onAttach and onInflate give the helper the activity. On create, start and resume the
 * helper is called after super; on pause, stop, destroy and low memory it is called before super.
 */
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.Preconditions;

@TargetApi(11)
public class m_2 extends Fragment {
    /**
     * One helper for the fragment's whole lifetime; every lifecycle method below passes through
     * it.
     */
    private final f0 s3 = new f0(this);

    @RecentlyNonNull
    public static m_2 b() {
        // No arguments are set, so no options are stored.
        return new m_2();
    }

    @RecentlyNonNull
    public static m_2 c(@Nullable StreetViewPanoramaOptions streetViewPanoramaOptions) {
        m_2 fragment = new m_2();
        Bundle bundle = new Bundle();
        // A null options value is still stored under the key.
        bundle.putParcelable("StreetViewPanoramaOptions", streetViewPanoramaOptions);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void a(@RecentlyNonNull i_2 callback) {
        // The main-thread check runs before the null check, so a call from another thread fails on
        // the thread even when the callback is null.
        Preconditions.checkMainThread("getStreetViewPanoramaAsync() must be called on the main thread");
        Preconditions.checkNotNull(callback, "callback must not be null.");
        this.s3.w(callback);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle bundle) {
        ClassLoader classLoader = m_2.class.getClassLoader();
        // The class loader is set before super reads the bundle so that this library's parcelables
        // can be unmarshalled; this is skipped if either value is null.
        if (!(bundle == null || classLoader == null)) {
            bundle.setClassLoader(classLoader);
        }
        super.onActivityCreated(bundle);
    }

    @Override
    public void onAttach(@RecentlyNonNull Activity activity) {
        super.onAttach(activity);
        // Runs after super.onAttach, so the helper gets the activity once attachment has finished.
        f0.access$2900(this.s3, activity);
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        this.s3.d(bundle);
    }

    @Override
    @RecentlyNonNull
    public View onCreateView(@RecentlyNonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        return this.s3.e(layoutInflater, viewGroup, bundle);
    }

    @Override
    public void onDestroy() {
        this.s3.f();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        this.s3.g();
        super.onDestroyView();
    }

    @Override
    @SuppressLint("NewApi")
    public void onInflate(@RecentlyNonNull Activity activity, @RecentlyNonNull AttributeSet attributeSet, @Nullable Bundle bundle) {
        StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
        // Inflation runs under a permissive copy of the current thread policy; the finally below
        // restores the original even if inflation throws.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(threadPolicy).permitAll().build());
        try {
            super.onInflate(activity, attributeSet, bundle);
            f0.access$2900(this.s3, activity);
            // The helper gets a fresh empty Bundle together with the saved state.
            this.s3.h(activity, new Bundle(), bundle);
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    @Override
    public void onLowMemory() {
        this.s3.i();
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        this.s3.j();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.s3.k();
    }

    @Override
    public void onSaveInstanceState(@RecentlyNonNull Bundle bundle) {
        ClassLoader classLoader = m_2.class.getClassLoader();
        // Same class-loader step as onActivityCreated, done before any state is written.
        if (!(bundle == null || classLoader == null)) {
            bundle.setClassLoader(classLoader);
        }
        super.onSaveInstanceState(bundle);
        // The helper gets the same bundle only after super has saved the fragment's own state.
        this.s3.l(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.s3.m();
    }

    @Override
    public void onStop() {
        this.s3.n();
        super.onStop();
    }

    @Override
    public void setArguments(@Nullable Bundle bundle) {
        super.setArguments(bundle);
    }
}
