package com.zalteria.sdk.android;

import static org.junit.Assert.assertNotNull;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import jeventsip.ImClient;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Test helper (not a test): another registered user's device, signed in to the backend stand-in's
 * IM server with that user's IM login, through the engine stand-in's connection (jeventsip.ImClient).
 */
public final class ImPeer {

    public final String number;
    private final ImClient client;
    private final LinkedBlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();

    /** signs in as a user who has logged in once (e.g. signed up through the SDK) */
    public ImPeer(String number) {
        this.number = number;
        Map<String, Object> account = LocalBackend.server().account(number);
        InetSocketAddress im = LocalBackend.server().imAddress();
        try {
            client = new ImClient(im.getHostString(), im.getPort(), (String) account.get("imUser"),
                    (String) account.get("imToken"), "peer", new ImClient.Listener() {
                        public void onEvent(JSONObject event) {
                            events.add(event);
                        }

                        public void onClosed() {
                        }
                    });
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        next(e -> e.optString("ev").equals("connected"));
    }

    /**
     * signs up peers, then the device's user, with the app in the foreground (in the background
     * the SDK stops its IM service), and waits for the device's IM connection
     */
    public static ImPeer[] users(int peers) {
        LocalBackend.startSdk();
        // the process lifecycle follows only the first Application's activities in this JVM
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).setCurrentState(Lifecycle.State.RESUMED);
        ImPeer[] result = new ImPeer[peers];
        String[] numbers = new String[peers];
        for (int i = 0; i < peers; i++) numbers[i] = signUpAndSettle();
        String me = signUpAndSettle();
        // the device signed in as each peer first: peers connect once it is signed in as its user
        LocalBackend.eventually(() -> LocalBackend.server().imOnline(me) && ZalteriaSDK.getIMManager().hasIMConnection());
        for (int i = 0; i < peers; i++) result[i] = new ImPeer(numbers[i]);
        return result;
    }

    /**
     * signs a number up and waits until the device's IM, connected as it, has handed on its sign-up
     * award, which comes after the SDK's connect handling: a connect still running while the next
     * sign-up swaps the IM database can leave that database locked
     */
    private static String signUpAndSettle() {
        long before = awards();
        String number = LocalBackend.signUp();
        LocalBackend.eventually(() -> awards() > before);
        return number;
    }

    private static long awards() {
        return LocalBackend.broadcasts().stream().filter(i -> i.hasExtra("param_award_text")).count();
    }

    public void send(Object... request) {
        client.send(ImClient.obj(request));
    }

    /** the next event that matches, skipping others; fails after LocalBackend.WAIT_MILLIS */
    public JSONObject next(Predicate<JSONObject> match) {
        long end = System.currentTimeMillis() + LocalBackend.WAIT_MILLIS;
        try {
            while (System.currentTimeMillis() < end) {
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                JSONObject e = events.poll(20, TimeUnit.MILLISECONDS);
                if (e != null && match.test(e)) return e;
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertNotNull("no matching IM event", null);
        return null;
    }

    public void close() {
        client.close();
    }
}
