/*
 * Stand-in for the native keysip/jeventsip SIP engine's message library (no library here): thrown
 * when a KEYSIP message cannot be parsed.
 */
package se.nordevo.keymessages;

/** A message that could not be parsed; code 0 is a JSON syntax/shape error. */
public class MessageException extends Exception {

    private final int code;

    public MessageException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
