/*
 * Registers a user with a remote service and returns the auth token from its JSON reply, or null.
 * registerUser builds a JSON body and posts it through executeRequest with a Basic Authorization
 * header. If the service answers 409, executeRequest returns the ALREADY_EXISTS marker instead of
 * a body. registerUser then issues a GET for the existing user and reads the token from a deeper
 * object: "user" → "auth" → "token" instead of "auth" → "token". The HTTPS socket factory and
 * hostname verifier are built lazily and cached in static fields shared by every request, and
 * checked exceptions from the network layer are caught and turned into a null result.
 */
package com.belbelio.android.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a user at the token service and reads the auth token from its response.
 */
public class AuthApi {
  private static final String LOG_TAG = "AuthApi";
  private static final int TIMEOUT_MS = 30_000;
  private static final String CHARSET = "UTF-8";
  private static final String CONTENT_TYPE_HEADER = "Content-Type";
  /**
   * Public marker string that executeRequest returns in place of a body on HTTP 409; registerUser
   * and parseTokenFromResponse compare it case-insensitively.
   */
  public static final String ALREADY_EXISTS = "already_exists";
  /**
   * Built on first use by getSocketFactory and then reused by every HTTPS connection for the life
   * of the process.
   */
  private static SSLSocketFactory sSocketFactory;
  private static HostnameVerifier sHostnameVerifier;

  /**
   * Reads the whole stream as UTF-8 text, line by line, appending "\n" after each line, so a body
   * of "a\r\nb" comes back as "a\nb\n". When gzip is true, the raw stream is first wrapped in a
   * GZIPInputStream.
   */
  private static String readStream(InputStream input, boolean gzip) throws IOException {
    InputStream inputStream = input;
    if (gzip) { inputStream = new GZIPInputStream(input); }
    BufferedReader in = null;

    try {
      in = new BufferedReader(
          new InputStreamReader(
              inputStream, CHARSET));
      StringBuilder body = new StringBuilder();
      String line;
      while ((line = in.readLine()) != null) {
        body.append(line).append("\n");
      }
      return body.toString();
    } finally {
      if (in != null) {
        in.close();
      }
      // Closed here as well so the stream is released even when building the reader threw and in
      // is still null.
      inputStream.close();
      if (gzip) { input.close(); }
    }
  }

  private static String basicAuthHeader(String urlParameters) {
    // NO_WRAP keeps the header on one line; Basic auth takes the standard alphabet ("+" and "/").
    // Padding is kept. For example, "ab:cd" yields "Basic YWI6Y2Q=". getBytes uses the platform
    // default charset.
    return "Basic " + Base64.encodeToString(urlParameters.getBytes(), Base64.NO_WRAP);
  }

  private static SSLSocketFactory getSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
    if (sSocketFactory == null) {
      // Default trust managers validate the server certificate chain
      SSLContext sc = SSLContext.getInstance("SSL");
      // Null key managers mean no client certificate is offered.
      sc.init(null, null, new SecureRandom());
      sSocketFactory = sc.getSocketFactory();
    }
    return sSocketFactory;
  }

  private static HostnameVerifier getHostnameVerifier() {
    if (sHostnameVerifier == null) {
      sHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    }
    return sHostnameVerifier;
  }

  /**
   * Sends a GET, because contentJson is null, with the same Basic credentials;
   * parseTokenForExistingUser expects the reply to nest the token under "user".
   */
  private static String getExistingUserResponse(String customerId) {
    String url = "";
    final String credentials = "USERNAME:PASSWORD";
    return executeRequest(url, credentials, null);
  }

  /**
   * Chooses the method from contentJson: null or empty sends a GET, anything else sends a POST
   * with that body. Returns the body for 200 or 201, ALREADY_EXISTS for 409, and null when a
   * checked exception is caught.
   */
  private static String executeRequest(String urlString, String credentials, String contentJson) {
    HttpURLConnection connectionToService = null;
    try {
      final URL url = new URL(urlString);
      connectionToService = (HttpURLConnection)url.openConnection();
      if (TextUtils.isEmpty(contentJson)) {
        connectionToService.setRequestMethod("GET");
      } else {
        // Output must be enabled before connect(), or the later getOutputStream call cannot write
        // the body.
        connectionToService.setDoOutput(true);
        connectionToService.setRequestMethod("POST");
      }
      // The cast to HttpsURLConnection happens only for https URLs, so plain http connections skip
      // the socket factory and verifier setup.
      if(url.getProtocol().equalsIgnoreCase("https")) {
        HttpsURLConnection secureConnection = (HttpsURLConnection)connectionToService;
        secureConnection.setSSLSocketFactory(getSocketFactory());
        secureConnection.setHostnameVerifier(getHostnameVerifier());
      }

      connectionToService.setRequestProperty(CONTENT_TYPE_HEADER, "application/json");
      if (credentials != null) {
        connectionToService.setRequestProperty("Authorization", basicAuthHeader(credentials));
      }
      if (!TextUtils.isEmpty(contentJson)) {
        connectionToService.setUseCaches(false);
        // For POSTs, a redirect status is not followed and reaches the status checks below as it
        // stands.
        connectionToService.setInstanceFollowRedirects(false);
      }
      connectionToService.setConnectTimeout(TIMEOUT_MS);
      connectionToService.setReadTimeout(TIMEOUT_MS);
      connectionToService.connect();
      if (!TextUtils.isEmpty(contentJson)) {
        OutputStream os = null;
        try {
          os = connectionToService.getOutputStream();
          // getBytes() uses the platform default charset, not the UTF-8 that readStream uses for
          // replies.
          os.write(contentJson.getBytes());
        } finally {
          if (os != null) {
            try {
              // A failure while closing is ignored, so the status code is still read.
              os.close();
            } catch (IOException e) {
            }
          }
        }
      }
      final int code = connectionToService.getResponseCode();
      if (code == HttpURLConnection.HTTP_OK) {
        return readStream(connectionToService.getInputStream(), false);
      }
      if (code == HttpURLConnection.HTTP_CREATED) {
        return readStream(connectionToService.getInputStream(), false);
      }
      if (code == HttpURLConnection.HTTP_CONFLICT) {
        return ALREADY_EXISTS;
      }
      // For any other status, the error body is read only to consume it; its text is dropped and
      // the method ends by returning null.
      readStream(connectionToService.getErrorStream(), false);
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (KeyManagementException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Compares exact strings against six fixed numbers, each mapped to its own fixed id; any other
   * value, including null, returns null.
   */
  public static String getCustomerIdForPhone(String phoneNumber) {
    if ("46700000001".equals(phoneNumber)) {
      return "00000000-0000-0000-0000-000000000001";
    }
    if ("46700000002".equals(phoneNumber)) {
      return "00000000-0000-0000-0000-000000000002";
    }
    if ("46700000003".equals(phoneNumber)) {
      return "00000000-0000-0000-0000-000000000003";
    }
    if ("46700000004".equals(phoneNumber)) {
      return "00000000-0000-0000-0000-000000000004";
    }
    if ("46700000005".equals(phoneNumber)) {
      return "00000000-0000-0000-0000-000000000005";
    }
    if ("46700000006".equals(phoneNumber)) {
      return "00000000-0000-0000-0000-000000000006";
    }
    return null;
  }

  public static String registerUser(String inputPhoneNum, String countryIsoCode, String customerId) {
    String response = null;
    final String credentials = "USERNAME:PASSWORD";
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("name", customerId);
      jsonObject.put("phone_number", inputPhoneNum);
      jsonObject.put("email", customerId + "@users.example");
      jsonObject.put("country", countryIsoCode);
    } catch (JSONException e) {
    }
    final String contentJson = jsonObject.toString();
    final String urlString = "";
    response = executeRequest(urlString, credentials, contentJson);
    // equalsIgnoreCase(null) is false, so a failed POST goes to parseTokenFromResponse, which
    // returns null for it.
    if (AuthApi.ALREADY_EXISTS.equalsIgnoreCase(response)) {
      response = getExistingUserResponse(customerId);
      return parseTokenForExistingUser(response);
    }
    return parseTokenFromResponse(response);
  }

  private static String parseTokenFromResponse(String response) {
    String token = null;
    if (!TextUtils.isEmpty(response)) {
      if(response.equalsIgnoreCase(ALREADY_EXISTS)) {
        return ALREADY_EXISTS;
      }
      try {
        JSONObject jsonResponse = new JSONObject(response);
        JSONObject jsonObject = jsonResponse.optJSONObject("auth");
        if (jsonObject != null) {
          // optString gives "" when "token" is absent, so a reply with "auth" but no token yields
          // an empty string, while a reply without "auth" yields null.
          token = jsonObject.optString("token");
        }
      } catch (JSONException e) {
      }
    }
    return token;
  }

  private static String parseTokenForExistingUser(String response) {
    Log.d(LOG_TAG, " parseResponseAndGetTokenForAlreadyExistsUser");
    String token = null;
    if (!TextUtils.isEmpty(response)) {
      try {
        JSONObject jsonResponse = new JSONObject(response);
        JSONObject jsonObject = jsonResponse.optJSONObject("user");
        if (jsonObject != null) {
          jsonObject = jsonObject.optJSONObject("auth");
          if (jsonObject != null) {
            // Same rule as in parseTokenFromResponse: a missing "token" inside "auth" yields ""
            // rather than null.
            token = jsonObject.optString("token");
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return token;
  }
}
