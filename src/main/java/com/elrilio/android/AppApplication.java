/*
 * Adds the Spongy Castle security provider to the JCE provider list once, when this class first
 * loads.
 */
package com.elrilio.android;

import android.app.Application;

import java.security.Security;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class AppApplication extends Application {

    static {

        Security.addProvider(new BouncyCastleProvider());
    }
}
