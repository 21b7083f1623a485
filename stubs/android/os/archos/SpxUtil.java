// Stand-in for the device firmware's SpxUtil, which exists only on the device.
package android.os.archos;

import android.os.SystemProperties;

public class SpxUtil {
    /** The firmware version: the host's build id. */
    public static String getFirmwareVersion() {
        return SystemProperties.get("ro.build.id");
    }
}
