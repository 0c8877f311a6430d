package com.elrilio.android.utils;

public final class PRNGFixes {

    /**
     * The SecureRandom fixes concern Android 4.1 to 4.3, below minSdkVersion 19, so there is
     * nothing to apply.
     */
    public static void apply() {
    }
}
