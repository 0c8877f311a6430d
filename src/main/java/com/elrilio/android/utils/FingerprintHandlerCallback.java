package com.elrilio.android.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * Base session callback: success and error events cancel the signal, so subclasses call super to
 * keep that behaviour. A help event is only a hint, and the session goes on.
 */
@TargetApi(23)
public class FingerprintHandlerCallback extends FingerprintManager.AuthenticationCallback {

    private CancellationSignal cancellationSignal;
    private Context context;
    /**
     * Stays true until the first rejected finger on this instance. Subclasses read it.
     */
    public boolean firstTry = true;

    public FingerprintHandlerCallback() {

    }

    @TargetApi(23)
    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        cancellationSignal = new CancellationSignal();
        manager.authenticate(cryptoObject, cancellationSignal, 0 /* flags */, this, null);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        cancellationSignal.cancel();
    }

    @Override
    public void onAuthenticationFailed() {
        firstTry = false;
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
    }

    @Override
    public void onAuthenticationSucceeded(
            FingerprintManager.AuthenticationResult result) {
        cancellationSignal.cancel();
    }

    /**
     * Valid only after startAuth. Cancelling an already cancelled signal does nothing.
     */
    public void cancel() {
        cancellationSignal.cancel();
    }
}
