// Stand-in for vivo's own android.util.FtFeature, which only vivo phones ship: it answers, per
// feature bit, what the phone was set to have (whoever plays the phone sets supportedFeatures).
package android.util;

public class FtFeature {
    public static int supportedFeatures = 0;

    public static boolean isFeatureSupport(int feature) {
        return (supportedFeatures & feature) != 0;
    }
}
