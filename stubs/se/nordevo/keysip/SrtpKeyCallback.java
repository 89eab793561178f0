/*
 * Stand-in for the native keysip/jeventsip SIP engine (no library here): the callback through which
 * the engine asks the app for an SRTP key.
 */
package se.nordevo.keysip;

/** Asked by the engine for the SRTP key of a call; returns the key, or null for none. */
public interface SrtpKeyCallback {

    String onSrtpKey(boolean incoming, String remote, String crypto, String local, int length);
}
