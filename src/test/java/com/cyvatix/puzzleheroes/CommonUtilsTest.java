/*
 * Checks CommonUtils.hasNotchInScreen against four signals, one per entry of makers, paired by
 * index. The signals are switched on one after another. After each step the test cycles
 * ShadowBuild's manufacturer through all four makers, so every maker must answer from its own
 * signal alone. tearDown clears the two static flags, since plain static fields would otherwise
 * carry into later tests in the same JVM.
 */
package com.cyvatix.puzzleheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.FtFeature;

import com.huawei.android.util.HwNotchSizeUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    @After
    public void tearDown() {
        HwNotchSizeUtil.hasNotch = false;
        FtFeature.supportedFeatures = 0;
    }

    @Test
    public void notchOnlyWhereTheMakersOwnCheckSaysSo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] makers = {"HUAWEI", "Xiaomi", "OPPO", "vivo"};
        Runnable[] signals = {
                () -> HwNotchSizeUtil.hasNotch = true,
                () -> ShadowSystemProperties.override("ro.miui.notch", "1"),
                () -> shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true),
                () -> FtFeature.supportedFeatures = 0x20,
        };
        // Signals are given one by one: each maker reads as notched from its own signal on.
        for (int given = -1; given < signals.length; given++) {
            if (given >= 0) signals[given].run();
            for (int maker = 0; maker < makers.length; maker++) {
                ShadowBuild.setManufacturer(makers[maker]);
                assertEquals(makers[maker] + " after signal " + given, maker <= given, CommonUtils.hasNotchInScreen(activity));
            }
        }
        // Runs with all four signals on, so an empty or unlisted manufacturer must never borrow
        // another maker's signal.
        for (String other : new String[] {"", "samsung"}) {
            ShadowBuild.setManufacturer(other);
            assertFalse(CommonUtils.hasNotchInScreen(activity));
        }
    }
}
