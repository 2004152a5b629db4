/*
 * Runs one purchase end to end, printing each callback instead of asserting. System properties
 * choose the manufacturer, the notch signals and the recharge arguments. The flow prints
 * hasNotchInScreen, recharges through printing callbacks, prints the latest toast, then re-queries
 * purchases. With the base billing client, an in-app recharge prints PayFailed and the
 * user_canceled toast, and the re-query finds nothing.
 */
package com.cyvatix.puzzleheroes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.FtFeature;

import com.huawei.android.util.HwNotchSizeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

/**
 * Does Unity's part, on a phone that Robolectric plays and a store that stubs/ plays:
 * mvn -B -q test -Dtest=UnityHostExample -Dsku=gems_100 -Duid=u1 -Dorder=o1 -Dinapp=true -Dmanufacturer=xiaomi -Dnotch=true
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        // Set before the activity is built. Unless overridden, the manufacturer is "robolectric".
        ShadowBuild.setManufacturer(System.getProperty("manufacturer", "robolectric"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Boolean.getBoolean is true only for the text "true", in any case. Every maker's signal
        // is set together, so -Dnotch=true alone works for whichever manufacturer is chosen.
        if (Boolean.getBoolean("notch")) {
            shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
            ShadowSystemProperties.override("ro.miui.notch", "1");
            HwNotchSizeUtil.hasNotch = true;
            FtFeature.supportedFeatures = 0x20;
        }
        System.out.println("hasNotchInScreen = " + CommonUtils.hasNotchInScreen(activity));

        GooglePayProxy proxy = new GooglePayProxy(activity, new GooglePay2Unity() {
            public void FinishPay(String json, String sign, String sku) {
                System.out.println("FinishPay(" + json + ", " + sign + ", " + sku + ")");
            }

            public void FinishPayEvent(String title, String PriceCurrencyCode, float Price, String sku) {
                System.out.println("FinishPayEvent(" + title + ", " + PriceCurrencyCode + ", " + Price + ", " + sku + ")");
            }

            public void PayFailed() {
                System.out.println("PayFailed()");
            }
        });
        // parseBoolean turns any text but "true" into false, the branch the tests use for
        // subscriptions.
        proxy.recharge(System.getProperty("sku", "gems_100"), System.getProperty("uid", "uid"),
                System.getProperty("order", "order"), Boolean.parseBoolean(System.getProperty("inapp", "true")));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Runs after the recharge, so it prints any purchases the store still holds.
        proxy.onReQueryPurchaess();
    }
}
