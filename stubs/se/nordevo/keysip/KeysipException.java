/*
 * Stand-in for the native keysip/jeventsip SIP engine (no library here): the checked exception its
 * Java side throws.
 */
package se.nordevo.keysip;

/** Thrown when the SIP engine cannot be created or refuses a command. */
public class KeysipException extends Exception {

    public KeysipException(String message) {
        super(message);
    }

    public KeysipException(String message, Throwable cause) {
        super(message, cause);
    }
}
