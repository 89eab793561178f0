/*
 * Looks up per-device audio settings (audio mode, microphone level, speaker level and echo-cancel
 * option) from a static two-level table keyed first by manufacturer string and then by model
 * string. The static initializer fills the table once when the class loads, and after that it is
 * only read. Each of the four public getters reads Build.MANUFACTURER and Build.MODEL, replaces a
 * null with an empty string, and looks up both levels. If either lookup misses, the getter returns
 * its own built-in default. Matching is exact and case-sensitive, so a manufacturer reported as
 * "Samsung" rather than "samsung" gets every default.
 */
package com.zalteria.sdk.android.internal.common;

import android.media.AudioManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class PhoneSpecificParams {

    // ////////////////////////////////////////////////////////////
    // // Constants
    // ////////////////////////////////////////////////////////////

    private static final String TAG = "PhoneSpecificParams";

    private static final boolean DBG = false;

    // ////////////////////////////////////////////////////////////
    // // Private fields
    // ////////////////////////////////////////////////////////////

    private static final Map<String, Map<String, Params>> modelParamMap = new HashMap<>();

    // ////////////////////////////////////////////////////////////
    // // Constructor and initializer
    // ////////////////////////////////////////////////////////////

    static {
        // Keys must equal Build.MODEL exactly; the whole map is registered under the manufacturer
        // key "samsung" at the end of this block.
        Map<String, Params> samsungModels = new HashMap<String, Params>();

        // This model has its own Params: in-call mode, unit levels and echo option "3", the same
        // values as samsungGroup3Params.
        samsungModels.put("GT-S5360",
                new Params(AudioManager.MODE_IN_CALL, "1.0", "1.0", "3"));

        // One Params instance is shared by every model in this group; the fields are public and
        // non-final, so assigning to one entry's fields changes the result for all of these
        // models.
        Params samsungGroup1Params = new Params(AudioManager.MODE_IN_CALL, "1.0", "1.0", "1");

        samsungModels.put("GT-I9300",
                samsungGroup1Params);

        samsungModels.put("GT-I9100",
                samsungGroup1Params);

        samsungModels.put("GT-I9100P",
                samsungGroup1Params);

        samsungModels.put("GT-I9100T",
                samsungGroup1Params);

        samsungModels.put("GT-I9210",
                samsungGroup1Params);

        samsungModels.put("GT-I9210T",
                samsungGroup1Params);

        samsungModels.put("SGH-T989",
                samsungGroup1Params);

        samsungModels.put("SPH-D700",
                samsungGroup1Params);

        samsungModels.put("SPH-D710",
                samsungGroup1Params);

        samsungModels.put("SAMSUNG-SGH-I727",
                samsungGroup1Params);

        samsungModels.put("SAMSUNG-SGH-I777",
                samsungGroup1Params);

        // Holds the same values as samsungGroup1Params but is a separate instance, so either group
        // can be retuned without touching the other.
        Params samsungGroup2Params = new Params(AudioManager.MODE_IN_CALL, "1.0", "1.0", "1");

        samsungModels.put("SAMSUNG-SGH-I747",
                samsungGroup2Params);

        samsungModels.put("SCH-I535",
                samsungGroup2Params);

        samsungModels.put("SCH-R530M",
                samsungGroup2Params);

        samsungModels.put("SCH-R530U",
                samsungGroup2Params);

        samsungModels.put("SGH-I747",
                samsungGroup2Params);

        samsungModels.put("SGH-I747M",
                samsungGroup2Params);

        samsungModels.put("SGH-T999",
                samsungGroup2Params);

        samsungModels.put("SGH-T999L",
                samsungGroup2Params);

        samsungModels.put("SGH-T999V",
                samsungGroup2Params);

        samsungModels.put("SHV-E210K",
                samsungGroup2Params);

        samsungModels.put("SHV-E210S",
                samsungGroup2Params);

        samsungModels.put("SPH-L710",
                samsungGroup2Params);

        samsungModels.put("GT-I9300T",
                samsungGroup2Params);

        samsungModels.put("GT-I9305",
                samsungGroup2Params);

        samsungModels.put("GT-I9305T",
                samsungGroup2Params);

        Params samsungGroup3Params = new Params(AudioManager.MODE_IN_CALL, "1.0",
                "1.0", "3");

        samsungModels.put("GT-I8190",
                samsungGroup3Params);

        samsungModels.put("GT-I8190N",
                samsungGroup3Params);

        // Every value here equals the getters' defaults (MODE_IN_COMMUNICATION, "1.0", "1.0",
        // "1"), so these models get the same results as an unlisted device.
        Params samsungGroup5Params = new Params(AudioManager.MODE_IN_COMMUNICATION, "1.0", "1.0", "1");

        samsungModels.put("GT-I9190",
                samsungGroup5Params);

        samsungModels.put("GT-I9195",
                samsungGroup5Params);

        // Raises the microphone level to "1.5"; all other fields are at their defaults.
        Params samsungGroup0Params = new Params(AudioManager.MODE_IN_COMMUNICATION, "1.5", "1.0", "1");

        samsungModels.put("GT-I9500",
                samsungGroup0Params);

        samsungModels.put("GT-I9505",
                samsungGroup0Params);

        samsungModels.put("GT-I9506",
                samsungGroup0Params);

        samsungModels.put("GT-I9505G",
                samsungGroup0Params);

        samsungModels.put("SCH-I545",
                samsungGroup0Params);

        samsungModels.put("SAMSUNG-SGH-I337",
                samsungGroup0Params);

        samsungModels.put("SGH-M919",
                samsungGroup0Params);

        samsungModels.put("SPH-L720",
                samsungGroup0Params);

        samsungModels.put("SAMSUNG-SGH-I537",
                samsungGroup0Params);

        samsungModels.put("SGH-I337M",
                samsungGroup0Params);

        // Same values as samsungGroup0Params, kept as a separate instance.
        Params samsungGroup6Params = new Params(AudioManager.MODE_IN_COMMUNICATION, "1.5", "1.0", "1");

        samsungModels.put("SM-N9005",
                samsungGroup6Params);

        samsungModels.put("SM-N900V",
                samsungGroup6Params);

        PhoneSpecificParams.modelParamMap.put("samsung", samsungModels);

        // The manufacturer key below contains a space and mixed case and must match
        // Build.MANUFACTURER exactly.
        Map<String, Params> sonyEricsssonModels = new HashMap<String, Params>();

        // This is the only entry using MODE_NORMAL; it also uses echo option "3".
        sonyEricsssonModels.put("LT15i", new Params(AudioManager.MODE_NORMAL, "1.0", "1.0",
                "3"));

        PhoneSpecificParams.modelParamMap.put("Sony Ericsson", sonyEricsssonModels);
    }

    /**
     * Two-level lookup with default "1.0"; for example, samsung with GT-I9500 yields "1.5", while
     * samsung with an unlisted model yields "1.0".
     */
    public static String getAudioMicLevel() {
        String manufacturer = Build.MANUFACTURER;
        // HashMap would accept a null key, but the null is mapped to an empty string so every
        // getter looks up the same non-null strings.
        if (manufacturer == null) {
            manufacturer = "";
        }
        String model = Build.MODEL;
        if (model == null) {
            model = "";
        }
        String micLevel = "1.0";
        Map<String, Params> manufacturerMap = PhoneSpecificParams.modelParamMap.get(manufacturer);
        if (manufacturerMap != null) {
            Params params = manufacturerMap.get(model);
            if (params != null) {
                micLevel = params.mMicLevel;
            }
        }
        return micLevel;
    }

    /**
     * Default is MODE_IN_COMMUNICATION; for example, samsung with GT-I9300 yields MODE_IN_CALL,
     * and Sony Ericsson with LT15i yields MODE_NORMAL.
     */
    public static int getAudioMode() {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null) {
            manufacturer = "";
        }
        String model = Build.MODEL;
        if (model == null) {
            model = "";
        }
        int mode = AudioManager.MODE_IN_COMMUNICATION;
        Map<String, Params> manufacturerMap = PhoneSpecificParams.modelParamMap.get(manufacturer);
        if (manufacturerMap != null) {
            Params params = manufacturerMap.get(model);
            if (params != null) {
                mode = params.mMode;
            }
        }
        return mode;
    }

    /**
     * Every entry in the table stores "1.0", so with the current table this returns "1.0" on every
     * device.
     */
    public static String getAudioSpeakerLevel() {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null) {
            manufacturer = "";
        }
        String model = Build.MODEL;
        if (model == null) {
            model = "";
        }

        String speakerLevel = "1.0";
        Map<String, Params> manufacturerMap = PhoneSpecificParams.modelParamMap.get(manufacturer);

        if (manufacturerMap != null) {
            Params params = manufacturerMap.get(model);
            if (params != null) {
                speakerLevel = params.mSpeakerLevel;
            }
        }

        return speakerLevel;
    }

    /**
     * Default is "1"; GT-S5360, GT-I8190, GT-I8190N and LT15i return "3", and every other listed
     * or unlisted device returns "1".
     */
    public static String getEchoCancelOption() {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null) {
            manufacturer = "";
        }
        String model = Build.MODEL;
        if (model == null) {
            model = "";
        }

        String echoCancelOption = "1";
        Map<String, Params> manufacturerMap = PhoneSpecificParams.modelParamMap.get(manufacturer);

        if (manufacturerMap != null) {
            Params params = manufacturerMap.get(model);
            if (params != null) {
                echoCancelOption = params.mEchoCancelOption;
            }
        }

        return echoCancelOption;
    }

    // ////////////////////////////////////////////////////////////
    // // Nested classes
    // ////////////////////////////////////////////////////////////

    private static class Params {
        // ----------------------------------------------------------
        // Constructor
        // ----------------------------------------------------------

        public Params(int mode, String micLevel, String speakerLevel, String echoCancelOption) {
            // Holds one of the AudioManager mode constants passed in by the static initializer.
            this.mMode = mode;
            this.mMicLevel = micLevel;
            this.mSpeakerLevel = speakerLevel;
            this.mEchoCancelOption = echoCancelOption;
        }

        // ----------------------------------------------------------
        // Fields
        // ----------------------------------------------------------

        public int mMode;

        /**
         * Levels and the echo option are kept as strings and returned unparsed by the getters.
         */
        public String mMicLevel;

        public String mSpeakerLevel;

        public String mEchoCancelOption;
    }

}
