package unnamed;

import android.os.Build;

/**
 * A stable value of this device, the same on every call.
 */
public class fixAnonymous {

    public static String AnonMe() {
        return Build.BRAND;
    }
}
