/*
 * Stand-in for the IM connection of the native jeventsip engine (not in this repo): one user's
 * connection to the IM server of the backend stand-in (stubs/backend/Backend.java), one JSON object
 * a line each way over TCP. It signs in with the login's IM settings (jid and auth token), sends
 * requests and hands each event the server pushes to its listener on its own reader thread.
 * Engine uses it for the device's user; a test can use it as another user's device.
 */
package jeventsip;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class ImClient {

    public interface Listener {
        /** an event from the server; "connected" first when the sign-in was accepted */
        void onEvent(JSONObject event);

        /** the connection ended (refused sign-in, server gone or close()) */
        void onClosed();
    }

    private final Socket socket;
    private final OutputStream out;

    /** connects and signs in; events arrive on the listener */
    public ImClient(String host, int port, String jid, String token, String resource, Listener listener)
            throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 5000);
        out = socket.getOutputStream();
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        send(obj("op", "auth", "jid", jid, "token", token, "resource", resource));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    listener.onEvent(new JSONObject(line));
                }
            } catch (IOException | JSONException e) {
                // the connection ended
            } finally {
                close();
                listener.onClosed();
            }
        }, "jeventsip IM " + jid);
        reader.setDaemon(true);
        reader.start();
    }

    public boolean isOpen() {
        return !socket.isClosed();
    }

    /** sends a request; false when the connection is gone */
    public boolean send(JSONObject request) {
        try {
            synchronized (out) {
                out.write((request.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** a JSON object from key, value pairs */
    public static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }
}
