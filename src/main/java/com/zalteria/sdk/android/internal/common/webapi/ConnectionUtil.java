/*
 * Wraps NetworkUtility for JSON calls: each method turns an optional JSONObject body into a
 * string, sends it through NetworkUtility.getResponse or getPutResponse, and either hands back the
 * raw Response or filters it. The JSON-returning methods give a parsed JSONObject only for HTTP
 * 200 with a non-null body, and null in every other case. The shorter overloads chain down to the
 * five-argument getJsonFromServer, filling in defaults: no body, compression flags false, and the
 * basic auth string from WebApiClientV2.getBasicAuthString().
 */
package com.zalteria.sdk.android.internal.common.webapi;

import com.zalteria.sdk.android.internal.common.NetworkUtility;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionUtil {

    private static final String TAG = "ConnectionUtil";
    private static final boolean DBG = false;

    private static final boolean VDBG_CONTENT = false;

    public static final int TIMEOUT_TCP_CONNECTION = 60000;
    public static final int TIMEOUT_SOCKET_CONNECTION = 60000;
    public static final int TIMEOUT_CONN_MGR_CONNECTION = 60000;

    /**
     * Sends no body and uses the default basic auth string from WebApiClientV2.
     */
    public static JSONObject httpGetMethod(String completeUrl) {

        return httpGetMethod(completeUrl,
                WebApiClientV2.getBasicAuthString());
    }

    public static JSONObject httpGetMethod(String completeUrl,
            String basicAuthString) {
        return getJsonFromServer(completeUrl, null, false, false,
                basicAuthString);
    }

    public static JSONObject getJsonFromServer(String completeUrl,
            JSONObject jsonRequest) {
        return getJsonFromServer(completeUrl, jsonRequest, false, false);
    }

    public static JSONObject getJsonFromServer(String completeUrl,
            JSONObject jsonRequest, String basicAuthString) {
        return getJsonFromServer(completeUrl, jsonRequest, false, false,
                basicAuthString);
    }

    /**
     * Same as the five-argument form, but reads the basic auth string from WebApiClientV2 when it
     * is called.
     */
    public static JSONObject getJsonFromServer(String completeUrl,
            JSONObject jsonRequest, boolean isZipEnabled,
            boolean isGZIPEnabled) {
        return getJsonFromServer(completeUrl, jsonRequest, isZipEnabled,
                isGZIPEnabled, WebApiClientV2.getBasicAuthString());
    }

    /**
     * Returns null on four different failures: no response, a status other than 200, a null body,
     * or a body that is not a JSON object. Callers cannot tell these apart. For example, a 200
     * response whose body is "[1,2]" yields null, because the JSONObject constructor rejects
     * arrays.
     */
    public static JSONObject getJsonFromServer(String completeUrl,
            JSONObject jsonRequest, boolean isZipEnabled,
            boolean isGZIPEnabled, String basicAuthString) {
        NetworkUtility.Response response = null;
        String postParams = null;

        // With no request object, postParams stays null and NetworkUtility receives no body.
        if (jsonRequest != null) {
            postParams = jsonRequest.toString();
        }

        // Only isGZIPEnabled is forwarded to NetworkUtility; no request headers are added.
        response = NetworkUtility.getResponse(completeUrl, basicAuthString,
                postParams, null, isGZIPEnabled);

        if (response != null && response.responseCode == 200
                && response.responseValue != null) {
            try {
                return new JSONObject(response.responseValue);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Like the five-argument form, but the caller passes the credentials and extra request headers
     * directly, and the result rules are the same.
     */
    public static JSONObject getJsonFromServer(String urlValue,
            String credentials, JSONObject jsonRequest,
            HashMap<String, String> requestProperty, boolean isGZIPEnabled) {
        NetworkUtility.Response response = null;
        String postParams = null;

        if (jsonRequest != null) {
            postParams = jsonRequest.toString();
        }

        response = NetworkUtility.getResponse(urlValue, credentials,
                postParams, requestProperty, isGZIPEnabled);

        if (response != null && response.responseCode == 200
                && response.responseValue != null) {
            try {
                return new JSONObject(response.responseValue);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Sends an HTTP PUT request.
     */
    public static NetworkUtility.Response getPutResponse(String completeUrl,
            JSONObject jsonRequest, boolean postFlag, boolean gzipEnabled,
            String basicAuthString) {
        // Returns NetworkUtility's PUT response unfiltered, which may be null, so the caller must
        // check responseCode and responseValue itself.
        NetworkUtility.Response response = null;
        String postParams = null;

        if (jsonRequest != null) {
            postParams = jsonRequest.toString();
        }

        response = NetworkUtility.getPutResponse(completeUrl, basicAuthString,
                postParams, null, gzipEnabled);

        return response;

    }

    /**
     * Returns NetworkUtility's response unchecked, with no status test or JSON parsing, so a
     * non-200 result or null reaches the caller as is.
     */
    public static NetworkUtility.Response getResponse(String completeUrl,
            JSONObject jsonRequest, boolean postFlag, boolean gzipEnabled,
            String basicAuthString) {
        NetworkUtility.Response response = null;
        String postParams = null;

        if (jsonRequest != null) {
            postParams = jsonRequest.toString();
        }

        response = NetworkUtility.getResponse(completeUrl, basicAuthString,
                postParams, null, gzipEnabled);

        return response;
    }

    /**
     * Sends no body, an explicit Host header and gzip off, using the given auth string instead of
     * the default. It returns the raw body text on 200, which can still be null, and null
     * otherwise.
     */
    public static String getC2DMMethod(String completeUrl,
            String hostname, String auth) {
        NetworkUtility.Response response = null;
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("Host", hostname);
        response = NetworkUtility.getResponse(completeUrl, auth, null, properties, false);
        if (response != null && response.responseCode == 200) {
            return response.responseValue;
        }
        return null;
    }

    /**
     * Asks for HTML through the Accept header, with gzip on and the default auth. json must be
     * non-null because toString() is called on it directly.
     */
    public static String httpPostMethodForHtmlResponse(String completeUrl,
            JSONObject json) {
        String postParams = null;
        String responseString = null;
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("Accept", "text/html");
        postParams = json.toString();

        NetworkUtility.Response response = NetworkUtility.getResponse(completeUrl,
                WebApiClientV2.getBasicAuthString(), postParams, properties,
                true);
        if (response != null && response.responseCode == 200) {
            responseString = response.responseValue;
        }
        return responseString;
    }

}
