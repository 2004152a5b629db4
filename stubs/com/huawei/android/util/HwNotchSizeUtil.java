// Stand-in for HUAWEI's own HwNotchSizeUtil, which only HUAWEI phones ship: it answers what the
// phone was set to have (whoever plays the phone, the example or a test, sets hasNotch).
package com.huawei.android.util;

public class HwNotchSizeUtil {
    public static boolean hasNotch = false;

    public static boolean hasNotchInScreen() {
        return hasNotch;
    }
}
