package com.zalteria.sdk.android.internal.common;

import androidx.core.os.LocaleListCompat;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.zalteria.sdk.android.BroadcastConstants;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.util.BroadcastUtil;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Common Network utilities
 */
public class NetworkUtility {

	/**
	 * Network mode constants.
	 */
	public enum ZalteriaNetworkType {
		TYPE_NONE, TYPE_UNKNOWN, TYPE_WIFI, TYPE_ETHERNET, TYPE_GPRS, TYPE_EDGE, TYPE_3G, TYPE_4G
	}

	/**
	 * The Inner class representing the REST API Response.
	 */
	public static class Response {
		/**
		 * Starts at 500 so a response returned before any status is read (null connection, or an
		 * IOException before getResponseCode) reports a server error rather than 0.
		 */
		public int responseCode = ERROR_CODE;
		public String responseValue;
		public String errorMessage;
	}

	/**
	 * The Error Code.
	 */
	private static final int ERROR_CODE = 500;

	private static final int CONNECTION_TIMEOUT = 10000;

	private static final int OPERATION_TIMEOUT = 30000;
	private static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding";
	private static final String EXTERNAL_SERVER_FOR_PING_TEST = "http://m.google.com";
	private static final String CONTENT_TYPE_HEADER = "Content-Type";
	private static final String TAG = "NetworkUtility";
	private static final boolean DBG = false;


	/**
	 * UTF-8 Character set constant.
	 */
	private static final String UTF8_CHARSET = "UTF-8";


	private static void showTLSError() {
		BroadcastUtil.sendBroadcast(BroadcastConstants.BroadcastType.TLSConnectionFailed, "TLS Error");
	}


	/**
	 * Private method for converting the response stream into string.
	 * 
	 * @param input
	 *            The input stream.
	 * @param gZipRequired used to know if we are expecting GZIP result
	 * 
	 * @return The returned string from response stream.
	 */
	private static String convertStreamToString(InputStream input, boolean gZipRequired) throws IOException {
		if (input == null) {
			// A null stream, such as an error stream with no body, yields "" and never null.
			return "";
		}

		BufferedReader reader = null;
		StringBuilder stringBuilder = new StringBuilder();

		InputStream inputStream = input;

		if (gZipRequired) {
			// GZIPInputStream reads the gzip header in its constructor, so a body that is not gzip
			// throws IOException here, before the try block.
			try {
				inputStream = new GZIPInputStream(input);
			} catch (IOException e) {
				input.close();
				throw e;
			}
		}
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream, UTF8_CHARSET));

			String line = null;
			while ((line = reader.readLine()) != null) {
				// Every line, including the last, gets "\n", and "\r\n" endings are normalised;
				// for example a body "a\r\nb" becomes "a\nb\n".
				stringBuilder.append(line).append("\n");
			}
		} finally {
			// closing the reader and streams
			if (reader != null) {
				reader.close();
			}

			// The reader's close already closes the wrapped streams, so these further closes
			// depend on close being repeatable.
			inputStream.close();

			if (gZipRequired) {
				input.close();
			}
		}

		return stringBuilder.toString();
	}

	private static String createAuthenticationHeader(String auth) {
		// create authentication string.
		byte[] authEncBytes = Base64.encode(auth.getBytes(), Base64.NO_WRAP);

		return "Basic " + new String(authEncBytes);
	}

	/**
	 * Get the active network info.
	 * 
	 * @param context
	 *            The application/activity context.
	 * @return the active network info.
	 */
	public static NetworkInfo getActivityNetworkInfo(Context context) {
		if (context == null) {
			return null;
		}

		ConnectivityManager mConnMgr = getConnectivityManager(context);

		if (mConnMgr == null) {
			return null;
		}

		NetworkInfo mNetInfo = mConnMgr.getActiveNetworkInfo();
		return mNetInfo;
	}

	private static ConnectivityManager getConnectivityManager(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return mConnMgr;
	}

	public static String getCurrentNetworkMode(Context context) {

		if (context == null) {
			return null;
		}
		ConnectivityManager mConnMgr = getConnectivityManager(context);

		if (mConnMgr == null) {
			return null;
		}

		NetworkInfo mNetInfo = mConnMgr.getActiveNetworkInfo();

		if (mNetInfo == null) {
			return null;
		}

		return mNetInfo.getTypeName();
	}

	/**
	 * Get the http url connection for a http URL.
	 * 
	 * @param url
	 *            The URL to which the request should be sent.
	 * @param auth
	 *            The authorization string after concatenation.
	 * @param requestJsonString
	 *            The parameters associated with the request.
	 * @return The http URL Connection.
	 */
	public static HttpURLConnection getHttpUrlConnection(String url, String auth, String requestJsonString, 
																												HashMap<String, String> requestHeaders) {

		HttpURLConnection httpURLConnection = null;

		try {
			URL urlObject = new URL(url);
			httpURLConnection = (HttpURLConnection) urlObject.openConnection();

			// set request method
			if (TextUtils.isEmpty(requestJsonString)) {
				httpURLConnection.setRequestMethod("GET");
			} else {
				httpURLConnection.setDoOutput(true);
				httpURLConnection.setRequestMethod("POST");
			}

			httpURLConnection.setRequestProperty(CONTENT_TYPE_HEADER, "application/json");
			httpURLConnection.setRequestProperty("Accept-Charset", "utf-8");
			httpURLConnection.setRequestProperty("Accept", "application/json");
			// Example value: "en-US;q=1" on N and above, or "en;q=1" on older releases.
			httpURLConnection.setRequestProperty("Accept-Language", getLanguage() + ";q=1");
			httpURLConnection.setRequestProperty("Device-ID", WebApiClientV2.getDeviceID());
			httpURLConnection.setRequestProperty("user-agent", WebApiClientV2.getAppName() + "/" + WebApiClientV2.getAppVersion());
			httpURLConnection.setRequestProperty("App-Ver", WebApiClientV2.getAppVersion());
			httpURLConnection.setRequestProperty("App-ID", ZKConfigHelper.getInstance().getAppId());
			
			// Caller headers are applied after the defaults, and setRequestProperty replaces a
			// value, so a caller can override any default header of the same name.
			if(requestHeaders != null && !requestHeaders.isEmpty()){
				Iterator<Map.Entry<String,String>> iterator = requestHeaders.entrySet().iterator();
				while(iterator.hasNext()) {
					Map.Entry<String, String> pair = iterator.next();
					httpURLConnection.setRequestProperty(pair.getKey(), pair.getValue());
				}
			}
			
			// Set after the caller headers, so this replaces any Authorization header passed in
			// the map.
			if (auth != null) {
				// create authentication string.
				httpURLConnection.setRequestProperty("Authorization", createAuthenticationHeader(auth));
			}

			// set the params as stream
			if (!TextUtils.isEmpty(requestJsonString)) {
				// Caching and redirect following are turned off only for requests that carry a
				// body.
				httpURLConnection.setUseCaches(false);
				httpURLConnection.setInstanceFollowRedirects(false);				
			}
			
			// Both the connect and read limits use OPERATION_TIMEOUT, which is 30 seconds.
			httpURLConnection.setConnectTimeout(OPERATION_TIMEOUT);
			httpURLConnection.setReadTimeout(OPERATION_TIMEOUT);
			
			// The body is written only after connect. The status is read later by the caller
			// through getResponseCode.
			httpURLConnection.connect();

			if (!TextUtils.isEmpty(requestJsonString)) {

				OutputStream os = null;
				try {
					os = httpURLConnection.getOutputStream();
					// getBytes uses the platform default charset, not the UTF8_CHARSET constant.
					os.write(requestJsonString.getBytes());
				} finally {
					if (os != null) {
						try {
							os.close();
						} catch (IOException ioe) {
						}
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SSLHandshakeException | SSLPeerUnverifiedException e) {
			// TLS failures are broadcast as TLSConnectionFailed instead of being printed.
			showTLSError();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return httpURLConnection;
	}

	private static String getLanguage() {

		// Below N only the bare language code is sent, such as "en", not a full tag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			List<Locale> locales = getPreferredLocaleList();

			// An empty preference list also falls back to the bare language code.
			if (locales == null || locales.size() == 0) {
				return Locale.getDefault().getLanguage();
			}
			return locales.get(0).toLanguageTag();
		} else {
			return Locale.getDefault().getLanguage();
		}
	}

	public static ZalteriaNetworkType getNetworkTypefromInfo(Context context, NetworkInfo ni) {
		// TYPE_GPRS is also the result for any connection type other than ethernet, wifi or
		// mobile.
		ZalteriaNetworkType networkType = ZalteriaNetworkType.TYPE_GPRS;

		if (context == null || ni == null) {
			return ZalteriaNetworkType.TYPE_NONE;
		}

		switch (ni.getType()) {
		case ConnectivityManager.TYPE_ETHERNET:
			networkType = ZalteriaNetworkType.TYPE_ETHERNET;
			break;

		case ConnectivityManager.TYPE_WIFI:
			networkType = ZalteriaNetworkType.TYPE_WIFI;
			break;

		case ConnectivityManager.TYPE_MOBILE: {
			TelephonyManager mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			switch (mngr.getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_LTE:
				networkType = ZalteriaNetworkType.TYPE_4G;
				break;

			case TelephonyManager.NETWORK_TYPE_EDGE:
				networkType = ZalteriaNetworkType.TYPE_EDGE;
				break;

			case TelephonyManager.NETWORK_TYPE_GPRS:
				networkType = ZalteriaNetworkType.TYPE_GPRS;
				break;

			// Every mobile subtype other than LTE, EDGE and GPRS, including an unknown one, is
			// reported as TYPE_3G.
			default:
				networkType = ZalteriaNetworkType.TYPE_3G;
				break;
			}
		}
			break;

		default:
			break;
		}

		return networkType;
	}

	/**
	 * The adjusted default list puts the user's top choice first, and getLanguage uses only that
	 * entry.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	private static List<Locale> getPreferredLocaleList() {
		LocaleListCompat adjustedDefault = LocaleListCompat.getAdjustedDefault();
		List<Locale> list = new ArrayList<>();
		for (int i = 0 ; i < adjustedDefault.size() ; i++){
			list.add(adjustedDefault.get(i));
		}
		return list;
	}

	/**
	 * Get PUT HTTP URL Connection
	 * 
	 * @param url
	 *            The URL.
	 * @param auth
	 *            The auth string.
	 * @param putParams
	 *            The PUT params string.
	 * @return The HttpURLConnection.
	 */
	public static HttpURLConnection getPutHttpUrlConnection(String url, String auth, String putParams, 
																													HashMap<String, String> requestHeaders) {
		HttpURLConnection httpURLConnection = null;

		OutputStream os = null;

		try {
			URL urlObject = new URL(url);
			httpURLConnection = (HttpURLConnection) urlObject.openConnection();

			// set request method
			httpURLConnection.setRequestMethod("PUT");
			httpURLConnection.setRequestProperty(CONTENT_TYPE_HEADER, "application/json");
			httpURLConnection.setRequestProperty("Accept-Charset", "utf-8");
			httpURLConnection.setRequestProperty("Accept", "application/json");
			httpURLConnection.setRequestProperty("Accept-Language", getLanguage() + ";q=1");
			httpURLConnection.setRequestProperty("Device-ID", WebApiClientV2.getDeviceID());
			httpURLConnection.setRequestProperty("user-agent", WebApiClientV2.getAppName() + "/" + WebApiClientV2.getAppVersion());
			httpURLConnection.setRequestProperty("App-Ver", WebApiClientV2.getAppVersion());
			httpURLConnection.setRequestProperty("App-ID", ZKConfigHelper.getInstance().getAppId());

			if(requestHeaders != null && !requestHeaders.isEmpty()){
				Iterator<Map.Entry<String,String>> iterator = requestHeaders.entrySet().iterator();
				while(iterator.hasNext()) {
					Map.Entry<String, String> pair = iterator.next();
					httpURLConnection.setRequestProperty(pair.getKey(), pair.getValue());
				}
			}

			if (auth != null) {
				// create authentication string.
				httpURLConnection.setRequestProperty("Authorization", createAuthenticationHeader(auth));
			}

			// set the params as stream
			if (!TextUtils.isEmpty(putParams)) {
				httpURLConnection.setDoOutput(true);
				httpURLConnection.setUseCaches(false);
				httpURLConnection.setInstanceFollowRedirects(false);
			}


			httpURLConnection.setConnectTimeout(OPERATION_TIMEOUT);
			httpURLConnection.setReadTimeout(OPERATION_TIMEOUT);
			
			httpURLConnection.connect();

			// The body is written only when non-empty. The stream is closed in the finally block,
			// whether or not the write succeeded.
			if (!TextUtils.isEmpty(putParams)) {
				os = httpURLConnection.getOutputStream();
				os.write(putParams.getBytes());
			}

		} catch (MalformedURLException mue) {
			mue.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException ioe) {
			}
		}

		return httpURLConnection;
	}

	/**
	 * Get the REST response of a PUT request.
	 * 
	 * @param url
	 *            The URL to which the request should be sent.
	 * @param auth
	 *            The authorization string after concatenation.
	 * @param putParams
	 *            The parameters associated with the request.
	 * @return the response.
	 */
	public static Response getPutResponse(String url, String auth, String putParams, 
																								HashMap<String, String> requestHeaders, boolean isGzipRequired) {
		Response response = new Response();

		if (requestHeaders == null) {
			requestHeaders = new HashMap<String, String>();
		}

		if (isGzipRequired) {
			// The gzip header is added to the caller's own map when one is passed, so the caller
			// sees the change.
			requestHeaders.put(ACCEPT_ENCODING_HEADER, "gzip");
		}

		try {
			HttpURLConnection httpURLConnection = getPutHttpUrlConnection(url, auth, 
																															putParams, requestHeaders);

			if (httpURLConnection == null) {
				return response;
			}

			response.responseCode = httpURLConnection.getResponseCode();

			if (response.responseCode == HttpURLConnection.HTTP_OK) {
				response.responseValue = convertStreamToString(httpURLConnection.getInputStream(), 
																																isGzipRequired);
			} else {
				// A 201 body is read from the input stream just like a 200 body; only other codes
				// fill errorMessage from the error stream.
				if (response.responseCode == HttpURLConnection.HTTP_CREATED) {
					response.responseValue = convertStreamToString(httpURLConnection.getInputStream(), 
																																isGzipRequired);
					return response;
				}

				response.errorMessage = convertStreamToString(httpURLConnection.getErrorStream(), 
																												isGzipRequired);
			}
		} catch (IOException ioe) {
		}

		return response;
	}

	/**
	 * Get the REST+JavaScript response for a normal URL.
	 * 
	 * @param url
	 *            The URL to which the request should be sent.
	 * @param auth
	 *            The authorization string after concatenation.
	 * @param requestJsonString
	 *            The parameters associated with the request.
	 * @return the response.
	 */
	public static Response getResponse(String url, String auth, String requestJsonString) {
		HashMap<String, String> headers = new HashMap<String, String>();
		// This repeats the Accept value that getHttpUrlConnection already sets by default.
		headers.put("Accept", "application/json");
		
		return getResponse(url, auth, requestJsonString, headers, false);
	}

	/**
	 * Method for finding whether the network is available or not.
	 * 
	 * This one makes use of Android's ConnectivityManager and network type. The
	 * classs {@link ConnectivityManager} manages the type of connections
	 * available. The class {@link NetworkInfo} describes the status of the
	 * network interface.
	 * 
	 * @param context
	 *            The context within which the method is called.
	 * @return True, if the network is connected, False otherwise.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager mConnMgr = getConnectivityManager(context);

		if (mConnMgr == null) {
			return false;
		}

		NetworkInfo mNetInfo = mConnMgr.getActiveNetworkInfo();
		return isNetworkConnected(mNetInfo);
	}

	/**
	 * Method for finding whether the network is available or not.
	 * 
	 * This one makes use of Android's ConnectivityManager and network type. The
	 * classs {@link ConnectivityManager} manages the type of connections
	 * available. The class {@link NetworkInfo} describes the status of the
	 * network interface. A connected network is then checked by pinging an
	 * external server.
	 * 
	 * @param context
	 *            The context within which the method is called.
	 * @return True, if the network is connected and reachable, False otherwise.
	 */
	public static boolean isNetworkConnectedAndAvailable(Context context) {
		ConnectivityManager connectivityManager =getConnectivityManager(context);
		NetworkInfo mNetInfo = connectivityManager.getActiveNetworkInfo();

		if (mNetInfo != null && mNetInfo.isConnectedOrConnecting()) {
			return innerPingExternalServer();
		}

		return false;
	}

	/**
	 * Method for finding whether the network is available or not.
	 * 
	 * This one makes use of Android's ConnectivityManager and network type. The
	 * classs {@link ConnectivityManager} manages the type of connections
	 * available. The class {@link NetworkInfo} describes the status of the
	 * network interface.
	 * 
	 * @return True, if the network is connected, False otherwise.
	 */
	public static boolean isNetworkConnected() {
		Context mContext = ZalteriaSDK.getContext();
		return isNetworkConnected(mContext);
	}

	/**
	 * Method for finding whether the network is available or not.
	 * 
	 * This one makes use of Android's ConnectivityManager and network type. The
	 * classs {@link ConnectivityManager} manages the type of connections
	 * available. The class {@link NetworkInfo} describes the status of the
	 * network interface.
	 * 
	 * @param netInfo
	 *            The NetworkInfo refer to the class {@link NetworkInfo}.
	 * @return True, if the network info is connected, False otherwise.
	 */
	public static boolean isNetworkConnected(NetworkInfo netInfo) {
		// A network that is still connecting also counts as connected.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}

		return false;
	}

	/**
	 * Method for finding whether the wifi network is available or not.
	 * 
	 * This one makes use of Android's ConnectivityManager and network type. The
	 * classs {@link ConnectivityManager} manages the type of connections
	 * available. The class {@link NetworkInfo} describes the status of the
	 * network interface. It checks for network info whether it is wifi network.
	 * 
	 * @param context
	 *            The context within which the method is called.
	 * @return True, if the network is connected, False otherwise.
	 */
	public static boolean isWifiConnectedAndAvailable(Context context) {
		ConnectivityManager mConnMgr = getConnectivityManager(context);

		if (mConnMgr == null) {
			return false;
		}

		// This checks the wifi network only, whichever network is active.
		NetworkInfo mWifi = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (mWifi.isConnected()) {
			return innerPingExternalServer();
		}

		return false;
	}

	/**
	 * This runs a blocking HTTP request, so it must not run on the main thread. Only HTTP 200
	 * counts as reachable, and any exception counts as unreachable.
	 */
	private static boolean innerPingExternalServer() {

		try {
			Response response = getResponse(EXTERNAL_SERVER_FOR_PING_TEST, null, null);

			if (response != null && response.responseCode == HttpURLConnection.HTTP_OK) {
				return true;
			}

		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Get the REST+JavaScript response for a normal URL.
	 * 
	 * @param url
	 *            The URL to which the request should be sent.
	 * @param auth
	 *            The authorization string after concatenation.
	 * @param requestJsonString
	 *            The parameters associated with the request.
	 * @return the response.
	 */
	public static Response getResponse(String url, String auth, String requestJsonString, HashMap<String, String> requestHeaders,
																																																					boolean isGzipRequired) {
		Response response = new Response();

		if (requestHeaders == null) {
			requestHeaders = new HashMap<String, String>();
		}

		if (isGzipRequired) {
			requestHeaders.put(ACCEPT_ENCODING_HEADER, "gzip");
		}

		try {
			HttpURLConnection httpURLConnection = getHttpUrlConnection(url, auth, 
															requestJsonString, requestHeaders);

			if (httpURLConnection == null) {
				return response;
			}

			response.responseCode = httpURLConnection.getResponseCode();

			if (response.responseCode == HttpURLConnection.HTTP_OK ||
																							response.responseCode == HttpURLConnection.HTTP_CREATED) {
				response.responseValue = convertStreamToString(httpURLConnection.getInputStream(), 
																															isGzipRequired);

			} else {
				response.errorMessage = convertStreamToString(httpURLConnection.getErrorStream(), 
																																		isGzipRequired);
			}
		} catch (MalformedURLException mue) {
		} catch (SSLHandshakeException | SSLPeerUnverifiedException ssl) {
			// A TLS handshake or peer-verification failure while reading the response is reported
			// as 525, which callers can tell apart from the default 500.
			response.responseCode = 525;
		} catch (IOException ioe) {
		}

		return response;
	}
}
