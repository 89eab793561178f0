/*
 * Returns the build's version string held in a compile-time constant.
 */
package se.nordevo.keysip;

public final class Version {

    private static final String VERSION = "3.2.14-dirty";

    public static String getVersion() {
        return VERSION;
    }

}
