package com.zalteria.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import backend.Backend;
import s3.S3Server;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.jaltebex.keys.KeyManager;
import com.zalteria.sdk.android.internal.service.PhoneNumberVerifier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Test helper (not a test): the backend stand-in (stubs/backend) that the tests share, the SDK
 * started against it the way the app starts it, and the phone network that carries its SMS.
 */
public final class LocalBackend {

    private static Backend backend;
    private static S3Server s3;
    private static int nextNumber = new Random().nextInt(900000);

    /**
     * the stand-in, started once with the S3 stand-in (its bucket is the one scripts/s3-tls.sh
     * routes here); their settings are what the KeyManager stand-in answers
     */
    public static synchronized Backend server() {
        try {
            if (backend == null) {
                backend = Backend.start(0, "wantok", "vendor", "v3ndor-secret?");
            }
            s3 = S3Server.start("wantok-media", "AKIDWANTOKLOCAL", "local-s3-secret");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        backend.publishSettings();
        return backend;
    }

    /** the S3 stand-in (started by server()) */
    public static S3Server s3() {
        server();
        return s3;
    }

    /** starts the SDK with the vendor settings and base URL from KeyManager, as SdkConfigProvider does */
    public static Backend startSdk() {
        Backend server = server();
        KeyManager keys = KeyManager.INSTANCE;
        ClientConfig.DomainConfig domain = new ClientConfig.DomainConfig(keys.getVendorName(10), keys.getVendorUser(10),
                keys.getVendorPassword(10));
        domain.setBackendUrl(keys.getBaseUrl(10));
        domain.setAppId("YOUR_APP_ID");
        ClientConfig.StorageConfig storage = new ClientConfig.StorageConfig();
        storage.setFolderPath("Wantok");
        storage.setDbPassword("test-db-key");
        Base64.Decoder b64 = Base64.getDecoder();
        storage.setStorageCredentials(new String(b64.decode(keys.getCustomAccessKey())),
                new String(b64.decode(keys.getCustomSecretKey())), new String(b64.decode(keys.getS3Bucket())));
        ClientConfig config = new ClientConfig(domain);
        config.setStorageConfig(storage);
        config.setImConfig(new ClientConfig.ImConfig());
        ZalteriaSDK.startWithConfig(RuntimeEnvironment.getApplication(), config);
        return server;
    }

    /** an Australian mobile number that no other test uses */
    public static synchronized String newNumber() {
        return String.format("+61412%06d", nextNumber++ % 1000000);
    }

    /** the running threads of the given name */
    public static Set<Thread> threads(String name) {
        Set<Thread> running = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (name.equals(t.getName())) running.add(t);
        return running;
    }

    /** the SDK's profile sync and update threads (named "update_profile") now running */
    public static Set<Thread> profileUpdates() {
        return threads("update_profile");
    }

    /** whether a profile sync or update runs that was not yet running before (an earlier test's may hang on) */
    public static boolean profileUpdateRunning(Set<Thread> before) {
        Set<Thread> running = profileUpdates();
        running.removeAll(before);
        return !running.isEmpty();
    }

    /** how long a wait holds: the SDK's threads are slow on a machine that other builds keep busy */
    public static final long WAIT_MILLIS = 60000;

    /** waits up to WAIT_MILLIS, running what the SDK posts to the main thread meanwhile */
    public static void await(CountDownLatch latch) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        try {
            while (!latch.await(20, TimeUnit.MILLISECONDS)) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                ShadowLooper.idleMainLooper();
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** the broadcasts the app has sent so far, read again when the SDK's threads add one meanwhile */
    public static List<Intent> broadcasts() {
        while (true) {
            try {
                return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().collect(Collectors.toList());
            } catch (ConcurrentModificationException e) {
                // read again
            }
        }
    }

    /** waits up to WAIT_MILLIS for a condition */
    public static void eventually(BooleanSupplier condition) {
        eventually(condition, WAIT_MILLIS);
    }

    /** waits up to the given milliseconds for a condition */
    public static void eventually(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** the outcome of an SDK call: an error code with a value, 0 for success */
    public static final class Result<T> implements Callbacks.VoidCallback {
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile int code = -1;
        private volatile T value;

        public void set(int code, T value) {
            this.code = code;
            this.value = value;
            done.countDown();
        }

        public void onSuccess() {
            set(0, null);
        }

        public void onError(int errorCode, String message) {
            set(errorCode, null);
        }

        public int code() {
            await(done);
            return code;
        }

        public T value() {
            await(done);
            return value;
        }
    }

    /**
     * Plays Android, the phone network and Play services: the service listenForSMS starts is run,
     * and the last SMS the stand-in sent to the number reaches its receiver as the SMS Retriever
     * broadcast. (Play services are absent here, so the retriever's start fails and the service
     * stops itself, which under Robolectric leaves its receiver in place.) Returns the text the SDK
     * hands to its listener, through onFailure(String), the one ActionCallback method with text.
     */
    public static String receiveSms(String number) {
        Application app = RuntimeEnvironment.getApplication();
        Result<String> received = new Result<>();
        ZalteriaSDK.getAccountManager().listenForSMS(new ActionCallback() {
            public void onComplete() {
                received.set(-1, null);
            }

            public void onFailure(String sms) {
                received.set(0, sms);
            }
        });
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent verify = started.get(started.size() - 1);
        assertEquals(PhoneNumberVerifier.class.getName(), verify.getComponent().getClassName());
        ServiceController<PhoneNumberVerifier> verifier = Robolectric.buildService(PhoneNumberVerifier.class, verify)
                .create().startCommand(0, 1);
        String text = null;
        for (Map<String, Object> message : server().outbox(number)) {
            if ("sms".equals(message.get("kind"))) text = (String) message.get("text");
        }
        // sent as Play services sends it, holding the permission that the receiver asks of its sender
        shadowOf(app).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND");
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        sms.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        sms.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text);
        app.sendBroadcast(sms);
        assertEquals(0, received.code());
        verifier.destroy();
        return received.value();
    }

    /** the verification code of an SMS or voice text: its last four characters, as the app reads it */
    public static String code(String text) {
        return text.substring(text.length() - 4);
    }

    /**
     * plays another phone on which a number signs up: the app there asks the stand-in's web API for
     * a code (v4/start) and sends back the one its SMS carried (validate), as the SDK does
     */
    public static void signUpElsewhere(String number) {
        try {
            JSONObject started = post("wantok/v4/start", new JSONObject().put("phoneNumber", number).put("countryISO", "AU"));
            String text = (String) server().outbox(number).get(server().outbox(number).size() - 1).get("text");
            post("v1/rest/wantok/validate/" + started.getJSONObject("content").getString("validationId"),
                    new JSONObject().put("validation_code", code(text)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server().url() + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("vendor:v3ndor-secret?".getBytes()));
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** signs a new number up through the SDK (register, SMS code, validate and log in) */
    public static String signUp() {
        String number = newNumber();
        // an earlier sign-up's thread clears the pending registration after its callback has run:
        // it gets two seconds to end (one that hangs on must not hold up every later sign-up)
        long end = System.currentTimeMillis() + 2000;
        while (!threads("validate code for reg").isEmpty() && System.currentTimeMillis() < end) ShadowLooper.idleMainLooper();
        Result<Void> registered = new Result<>();
        ZalteriaSDK.getAccountManager().registerPhoneNumber(number, "AU", number.substring(1), "fcm-" + number, registered);
        assertEquals(0, registered.code());
        Result<Void> validated = new Result<>();
        ZalteriaSDK.getAccountManager().validateRegistration(code(receiveSms(number)), validated);
        assertEquals(0, validated.code());
        return number;
    }
}
