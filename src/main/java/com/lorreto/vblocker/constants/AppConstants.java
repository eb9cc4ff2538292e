/*
 * Holds fixed page addresses as compile-time String constants. Being static final, they are
 * inlined into the classes that use them, so changing one requires recompiling those callers.
 */
package com.lorreto.vblocker.constants;

/**
 * Pages opened in WebViewActivity from the welcome, about, help and blocker screens.
 */
public class AppConstants {

    public static final String TERMS_OF_SERVICE_URL = "https://app.example/terms";
    public static final String PRIVACY_POLICY_URL = "https://app.example/privacy";
    public static final String SUPPORT_URL = "https://app.example/support";
    public static final String HOW_TO_USE_URL = "https://app.example/how-to-use";
    public static final String THIRD_PARTY_LIBRARIES_URL = "https://app.example/third-party-libraries";
}
