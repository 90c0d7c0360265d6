package m0;

import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

/**
 * The key pair that takes a screenshot on this device: power + home on Samsung phones with a
 * hardware home key, power + volume down elsewhere.
 */
public enum PowerButtonMode {
    POWER_VOLUME_DOWN,
    POWER_HOME;

    public static PowerButtonMode current() {
        // A home and a back key must both be reported. Otherwise the pair is power + volume down.
        if ("samsung".equalsIgnoreCase(Build.MANUFACTURER) && KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME)
                && KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)) {
            return POWER_HOME;
        }
        return POWER_VOLUME_DOWN;
    }
}
