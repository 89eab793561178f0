/*
 * Shows one marker on a map at coordinates passed as extras, with the marker snippet filled from a
 * looked-up address. The map arrives asynchronously through onMapReady, and setUpMap and
 * updateMarker do nothing until mMap is set. The marker is therefore drawn from onMapReady, not
 * from onCreate. Location permission is requested on creation, and a grant turns on the
 * my-location layer. The location helper is connected in onStart and disconnected in onStop.
 */
package com.belbelio.android.ui.activity;

import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.location.AddressCallback;
import com.belbelio.android.util.location.LocationHelper;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;

public class ShowMapActivty extends BaseActivity implements LocationListener, OnMapReadyCallback {
    /**
     * The extra keys are private, so callers build the launch extras through getBundle.
     */
    private static final String INTENT_LATITUDE = "intent_latitude";
    private static final String INTENT_LONGITUDE = "intent_longitude";
    private static final int REQUEST_LOCATION_PERMISSION = 20;

    private GoogleMap mMap;
    /**
     * These stay 0.0 when there are no extras. A bundle that lacks a key also reads 0.0 from
     * getDouble, which puts the marker at latitude 0, longitude 0.
     */
    private Double mLongitude = 0.0, mLatitude = 0.0;
    private LocationHelper locationUtil;
    private Marker mMarker;

    /**
     * Returns the extras for the launch intent. For example, getBundle(51.5, -0.12) leads to a
     * marker and camera centered at that point.
     */
    public static Bundle getBundle(double currLatitude, double currLongitude) {
        Bundle args = new Bundle();
        args.putDouble(INTENT_LATITUDE, currLatitude);
        args.putDouble(INTENT_LONGITUDE, currLongitude);
        return args;
    }

    /**
     * Enables the my-location layer only with location permission. It runs again from
     * onRequestPermissionsResult after a grant.
     */
    private void setUpMap() {
        if (mMap == null) {
            return;
        }
        if (PermissionUtils.hasLocationPermission(this)) {
            this.mMap.setMyLocationEnabled(true);
        }
        updateMarker(mLatitude, mLongitude);
    }

    private void setUpMapIfNeeded() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // getMapAsync delivers the map later through onMapReady. This assumes the layout contains
        // a SupportMapFragment with id map.
        mapFragment.getMapAsync(this);
    }

    /**
     * Replaces the map marker with one at the given position, resolves its address
     * and centers the camera on it.
     */
    private void updateMarker(double currLatitude, double currLongitude) {
        if (mMap == null) {
            return;
        }
        // Clearing first removes the earlier marker, so only one marker is ever on the map.
        mMap.clear();
        mMarker = mMap.addMarker(new MarkerOptions()
                .position(new LatLng(currLatitude, currLongitude))
                .title("Current Location")
                .icon(BitmapDescriptorFactory.defaultMarker(210.0F)));

        if (locationUtil != null) {
            // The address comes back asynchronously and is written to the current marker, if there
            // is one. Errors are ignored, and the marker then has no snippet.
            locationUtil.getAddressFromLatLng(currLatitude, currLongitude, new AddressCallback() {
                @Override
                public void getAddress(String addressStr) {
                    if (mMarker != null) {
                        mMarker.setSnippet(addressStr);
                    }
                }

                @Override
                public void errorMessage(String message) {
                }
            });
        }
        // Zoom level 15 centers the camera closely on the marker.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currLatitude, currLongitude), 15));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
        setContentView(R.layout.msg_location_share);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (!InviteHelper.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ZalteriaTextView titleView = (ZalteriaTextView) findViewById(R.id.title);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(VykeUtils.getString(R.string.SHARELOCATION_title));
        getSupportActionBar().setTitle("");
        updateBackArrowColor();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mLatitude = extras.getDouble(INTENT_LATITUDE);
            mLongitude = extras.getDouble(INTENT_LONGITUDE);
        }

        locationUtil = new LocationHelper(this, this);
        setUpMapIfNeeded();

        LinearLayout navigateLayout = (LinearLayout) findViewById(R.id.nav_layout);
        navigateLayout.setVisibility(View.GONE);

        // mMap is still null here, because only onMapReady sets it, so this call returns at once.
        // The marker is actually drawn by setUpMap.
        updateMarker(mLatitude, mLongitude);

        // The user's answer arrives in onRequestPermissionsResult under
        // REQUEST_LOCATION_PERMISSION.
        PermissionUtils.requestLocationPermission(this, REQUEST_LOCATION_PERMISSION);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (mMap != null) {
            setUpMap();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                finish();
            }
            break;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // This checks the current permission state rather than grantResults. setUpMap also
            // redraws the marker.
            if (PermissionUtils.hasLocationPermission(this)) {
                setUpMap();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // connect and disconnect are paired with the visible lifetime. locationUtil is created in
        // onCreate, so it exists by onStart.
        locationUtil.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        locationUtil.disconnect();
    }

    /**
     * Location updates are ignored: the map stays centered on the coordinates it was given.
     */
    @Override
    public void onLocationChanged(Location location) {

    }
}
