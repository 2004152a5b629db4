/*
 * Decides whether the screen has a notch by checking Build.MANUFACTURER against four maker names
 * and running that maker's own probe. Each probe looks for a hook that only that maker's system
 * builds provide: a reflected static method, a system property or a package-manager feature flag.
 * An empty or unrecognised manufacturer, or any failed lookup, gives false.
 */
package com.cyvatix.puzzleheroes;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Method;

public class CommonUtils {
    /**
     * 按厂商判断是否为刘海屏
     *
     * @param activity Activity
     * @return 是否有刘海屏
     */
    public static boolean hasNotchInScreen(Activity activity) {
        String manufacturer = Build.MANUFACTURER;
        // Names are compared case-insensitively, so "Xiaomi" and "XIAOMI" reach the same probe.
        if (manufacturer.isEmpty()) {
            return false;
        } else if (manufacturer.equalsIgnoreCase("HUAWEI")) {
            return hasNotchHw(activity);
        } else if (manufacturer.equalsIgnoreCase("xiaomi")) {
            return hasNotchXiaoMi(activity);
        } else if (manufacturer.equalsIgnoreCase("oppo")) {
            return hasNotchOPPO(activity);
        } else if (manufacturer.equalsIgnoreCase("vivo")) {
            return hasNotchVIVO(activity);
        } else {
            return false;
        }
    }

    /**
     * 验证是否为VIVO刘海屏手机
     * 通过android.util.FtFeature查询特性0x20是否支持
     *
     * @param activity
     * @return 是否有刘海屏
     */
    private static boolean hasNotchVIVO(Activity activity) {
        try {
            Class FtFeature = Class.forName("android.util.FtFeature");
            Method method = FtFeature.getMethod("isFeatureSupport", int.class);
            // The reflected method is static, so the receiver passed to invoke is ignored and the
            // result is unboxed from the returned Object.
            return (boolean) method.invoke(FtFeature, 0x00000020);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 验证是否为OPPO刘海屏手机
     * 如果设备具有系统特性com.oppo.feature.screen.heteromorphism，返回true
     *
     * @param activity Activity对象
     * @return 是否有刘海屏
     */
    private static boolean hasNotchOPPO(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        // This is a plain feature-flag query with no reflection, so unlike the other probes it has
        // no exception path to fall back from.
        return packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * 验证是否为小米刘海屏手机（系统属性ro.miui.notch为1）
     *
     * @param activity 请传入Activity
     * @return 是否有刘海屏
     */
    private static boolean hasNotchXiaoMi(Activity activity) {
        try {
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            //参数类型
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = int.class;
            Method getInt = SystemProperties.getMethod("getInt", paramTypes);
            //参数
            Object[] params = new Object[2];
            params[0] = "ro.miui.notch";
            // This default is returned when the property is unset, so a device without it yields 0
            // and therefore false.
            params[1] = 0;
            int result = (Integer) getInt.invoke(SystemProperties, params);
            // Only the exact value 1 counts; 0, 2 or any other value means no notch.
            return result == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 华为刘海屏判断
     */
    private static boolean hasNotchHw(Activity activity) {
        boolean ret = false;
        try {
            ClassLoader classLoader = activity.getClassLoader();
            // The class is loaded through the activity's class loader, and it throws on builds
            // that lack it, which leaves ret false.
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {

        }
        // ret is still false if loading, lookup or invoke threw, since the catch block does not
        // change it.
        return ret;
    }
}
