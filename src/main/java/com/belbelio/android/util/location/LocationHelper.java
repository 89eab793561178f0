package com.belbelio.android.util.location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.belbelio.android.util.PermissionUtils;
import com.jaltebex.VykeApplication;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class for handling location services using Google Play Services.
 * The {@link LocationListener} passed to the constructor receives the location updates.
 */
public class LocationHelper {
    /*
     * Define a request code to send to Google Play services This code is returned in
     * Activity.onActivityResult
     */
    private static final int RESOLUTION_REQUEST_CODE = 900;

    // Location update intervals
    private static final long UPDATE_INTERVAL_MS = 5 * 1000; // 5 seconds
    private static final long FASTEST_INTERVAL_MS = 1 * 1000; // 1 second

    private static final int DEFAULT_NUM_UPDATES = 1;

    private static final int RETRY_DELAY_MS = 1000;
    private static final int MAX_RETRIES = 5;

    private static final String TAG = "LocationHelper";
    private static final boolean DEBUG_LOGGING = false;

    private Context context;

    private List<LocationCallback> locationCallbacks;

    private GoogleApiClient apiClient;
    private LocationListener locationListener;
    private LocationRequest locationRequest;

    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    private int retryCount = 0;

    /**
     * Class constructor
     */
    public LocationHelper(Context context, LocationListener locationListener) {
        // The context is later cast to Activity to show resolution and error dialogs, so it must
        // be an Activity. The client connects only when connect() is called.
        this.context = context;
        this.locationListener = locationListener;
        buildApiClient(context);
        createLocationRequest();
        isLocationEnabled();
    }

    /**
     * Build Google API client with the LocationServices API
     */
    private synchronized void buildApiClient(final Context context) {
        apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Create Google location request
     */
    private void createLocationRequest() {
        locationRequest = LocationRequest.create();

        // Updates every 5 s at low power with city-level accuracy, but never delivered faster than
        // once per 1 s.
        locationRequest.setInterval(UPDATE_INTERVAL_MS);
        locationRequest.setPriority(LocationPriorities.PRIORITY_LOW_POWER);
        locationRequest.setFastestInterval(FASTEST_INTERVAL_MS);
    }

    /**
     * Starts location updates once connected
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

        @Override
        public void onConnected(Bundle bundle) {
            retryCount = 0;
            // Updates start only when Play services is available; otherwise the check shows an
            // error dialog and nothing is requested.
            if (isPlayServicesAvailable()) {
                startLocationUpdates();
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
        }
    };

    /**
     * Tries to resolve a failed connection, otherwise connects again
     */
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            // A resolvable failure opens the resolution screen, whose result returns to the
            // Activity's onActivityResult with code 900. If the intent cannot be sent, nothing
            // further happens. Other failures reconnect after a delay, a limited number of times.
            if (connectionResult.hasResolution()) {
                try {
                    connectionResult.startResolutionForResult((Activity) context, RESOLUTION_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e1) {
                    // ignored
                }
            } else if (retryCount < MAX_RETRIES) {
                retryCount++;
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connect();
                    }
                }, RETRY_DELAY_MS);
            }
        }
    };

    /**
     * Make a request to the Geocoding API over HTTP. Used when the Geocoder gives no address.
     */
    private String requestAddressOverHttp(final double latitude, final double longitude,
                                          final AddressCallback mAddressListener) {
        // Double.toString always uses a dot, e.g. 52.52,13.405. The language is the default
        // locale's string form, such as en_US.
        String URL = "https://maps.googleapis.com/maps/api/geocode/json?latlng="
                + latitude + "," + longitude + "&sensor=false&language=" + Locale.getDefault();
        String address = null;
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(URL);
            connection = (HttpURLConnection) url.openConnection();
            BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());

            reader = new BufferedReader(new InputStreamReader(stream));
            StringBuffer builder = new StringBuffer("");

            String line;
            String lineSeparator = System.getProperty("line.separator");

            // getInputStream above already throws on error statuses, which ends in the catch
            // block. Any other non-200 code returns null without a callback.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                while ((line = reader.readLine()) != null) {
                    builder.append(line + lineSeparator);
                }
                JSONObject object = new JSONObject(builder.toString());
                JSONArray jsonArray = (JSONArray) object.get("results");
                // Takes the first result with a non-empty formatted_address. An empty results
                // array leaves null.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject result = jsonArray.getJSONObject(i);
                    address = result.getString("formatted_address");
                    if (!TextUtils.isEmpty(address))
                        break;
                }
            }

        } catch (Exception e) {
            // The error goes to the callback on the calling thread, which here is always a
            // background thread. Null is still returned.
            mAddressListener.errorMessage(e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return address;
    }

    /**
     * This is a the main AsyncTask that handles retrieving the address
     */
    private class ReverseGeocodeTask extends AsyncTask<Void, Void, String> {

        /**
         * One-shot lookup: Geocoder first, HTTP as fallback, then the callback on the main thread.
         * A new task is needed per lookup.
         */
        private AddressCallback callback;
        private boolean showProgress;
        private ProgressDialog progressDialog;
        private double latitude;
        private double longitude;

        public ReverseGeocodeTask(final AddressCallback mAddressListener,
                                  final boolean isShowProgressDialog, final double latitude,
                                  final double longitude) {
            callback = mAddressListener;
            showProgress = isShowProgressDialog;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected void onPreExecute() {
            if (showProgress) 
                progressDialog = ProgressDialog.show(context, "", "Please wait..");
        }

        @Override
        protected String doInBackground(Void... params) {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());

            List<Address> addresses = null;

            try {
                // Only one result is asked for. An IOException leaves the list null so the HTTP
                // fallback runs.
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
            } catch (IOException e) {
                // fall back to the HTTP request below
            }

            String addressText = "";
            // If an address is found, read it into addressText
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                String addressLine = address.getMaxAddressLineIndex() >= 0 ? address
						.getAddressLine(0) : "";
                // e.g. "Main St 1, Springfield, Exampleland"; a null locality or country is
                // printed as the word null.
                addressText = String.format(
						"%s, %s, %s",
						addressLine,
						address.getLocality(),
						address.getCountryName());
            } else { // If no address is found, request one over HTTP
                addressText = requestAddressOverHttp(latitude, longitude, callback);
            }
            return addressText;
        }

        @Override
        protected void onPostExecute(String addressText) {

            if (showProgress) 
				progressDialog.dismiss();

            // The callback always gets a non-null string, "" when nothing was found, even if
            // errorMessage was already called for this lookup.
            if (TextUtils.isEmpty(addressText))
                addressText = "";

            callback.getAddress(addressText);
        }
    }

    /**
     * Verify that Google Play services is available before making a request.
     *
     * @return true if Google Play services is available, otherwise false
     */
    private boolean isPlayServicesAvailable() {
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        // If Google Play services is available
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context,
                    RESOLUTION_REQUEST_CODE).show();
            return false;
        }
    }

    /**
     * Start location updates. Wrapped in a check to ensure permission is set.
     */
    private void startLocationUpdates() {
        // Without permission this returns silently; no updates are requested and the listener gets
        // nothing.
        if(!PermissionUtils.hasLocationPermission(VykeApplication.getInstance())) {
            return;
        }

        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationListener);
    }

    /**
     * Stop location updates
     */
    private void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
    }

    /**
     * Connect to the activity API client
     */
    public void connect() {
        apiClient.connect();
    }

    /**
     * Disconnect from the activity API client
     */
    public void disconnect() {
        retryHandler.removeCallbacksAndMessages(null);
        retryCount = 0;
        if (apiClient.isConnected()) {
            stopLocationUpdates();
        }

        apiClient.disconnect();
    }

    /**
     * Look up the address for the given latitude and longitude
     */
    @SuppressLint("NewApi")
    public void getAddressFromLatLng(final double latitude, final double longitude,
                                     final AddressCallback callback) {
        final boolean isGeoSupported = Geocoder.isPresent();

        AsyncTask<Void, Void, String> task;

        if (isGeoSupported) {
            task = new ReverseGeocodeTask(callback, false, latitude, longitude);
            // AsyncTask.execute must run on the main thread, so with a Geocoder present this
            // method must be called there.
            task.execute();
        } else {
            // Here getAddress runs on a plain background thread and only for a non-empty result. A
            // failed lookup reaches the caller only through errorMessage; an empty one not at all.
            final Runnable runnable = new Runnable() {
                public void run() {
                    final String locationAddress = requestAddressOverHttp(latitude, longitude, callback);
                    if (!TextUtils.isEmpty(locationAddress)) {
                        callback.getAddress(locationAddress);
                    }
                }
            };
            new Thread(runnable).start();
        }
    }

    /**
     * Returns with no callback when permission is missing or no last location is known. Unlike
     * getAddressFromLatLng, a missing Geocoder reports an error instead of trying HTTP.
     */
    @SuppressLint("NewApi")
    public void getAddressFromLastLocation(final AddressCallback mAddressListener,
                                           final boolean isShowProgressDialog) {
        if(!PermissionUtils.hasLocationPermission(VykeApplication.getInstance())) {
            return;
        }

        final boolean isGeoSupported = Geocoder.isPresent();

        if (isGeoSupported) {
            Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if(location != null) {
                AsyncTask<Void, Void, String> task = new ReverseGeocodeTask(mAddressListener, isShowProgressDialog,
                        location.getLatitude(), location.getLongitude());
                task.execute();
            }
        } else {
            mAddressListener.errorMessage("Service not available");
        }
    }

    /**
     * Get the most recent location from the Google Fused API
     *
     * @return Returns a Location object with the latitude and longitude coordinates of
     *         the location
     */
    public Location getLastLocation() {
        if(!PermissionUtils.hasLocationPermission(VykeApplication.getInstance())) {
            return null;
        }

        Location lastKnownLocation = null;

        // Null when permission is missing, the client is not connected, or no location is known
        // yet.
        if (apiClient.isConnected()) {
            lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        }

        return lastKnownLocation;
    }

    /**
     * Check whether the GPS or the network location provider is enabled
     *
     * @return true if is enabled, otherwise false
     */
    public boolean isLocationEnabled() {
        // Define location manager service
        LocationManager lm =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Check for availability of Gps and Network providers
        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Return the result of checking for GPS and network availability
        return gpsEnabled || networkEnabled;
    }

    /**
     * Set the expiration of the location request
     *
     * @param duration : duration in milliseconds
     */
    public void setExpirationDuration(long duration) {
        // The request reaches the fused API only in startLocationUpdates, after connecting, so
        // these setters take effect only if called before connect().
        locationRequest.setExpirationDuration(duration);
    }

    /**
     * Set the expiration time of the location request
     *
     * @param time : expiration time in milliseconds since boot including sleep.
     */
    public void setExpirationTime(long time) {
        locationRequest.setExpirationTime(time);
    }

    /**
     * Set the fastest interval for updates.
     *
     * @param milliseconds : fastest interval in milliseconds
     */
    public void setFastestInterval(long milliseconds) {
        locationRequest.setFastestInterval(milliseconds);
    }

    /**
     * Set the interval for updates.
     *
     * @param milliseconds : interval in milliseconds
     */
    public void setInterval(long milliseconds) {
        locationRequest.setInterval(milliseconds);
    }

    /**
     * Set the number of updates to provide.
     *
     * @param num : number of updates to provide
     */
    public void setNumUpdates(int num) {
        // Zero or negative counts are ignored and the previous setting stays.
        if (num > 0) {
            locationRequest.setNumUpdates(num);
        }
    }

    /**
     * Set the priority of the request
     *
     * @param priority : one of the LocationPriorities values
     */
    public void setPriority(int priority) {
        // Expects a LocationPriorities value, e.g. 100 for high accuracy. The constructor starts
        // at 104, low power.
        locationRequest.setPriority(priority);
    }

    /**
     * Set the smallest displacement for updates
     *
     * @param distance : smallestDisplacementMeters in meters
     */
    public void setSmallestDisplacement(float distance) {
        locationRequest.setSmallestDisplacement(distance);
    }

    /**
     * Stop receiving updates if connected to Google's location API.
     */
    public void stopUpdatesIfConnected() {
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
        }
    }
}
