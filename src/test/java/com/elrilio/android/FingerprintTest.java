/*
 * Checks the fingerprint setup dialog offered after a PIN is created, and the unlock prompt on a
 * later start. Recognised and failed touches come from ShadowFingerprintManager; errors and hints
 * are sent through the shadow's pending callback. Responses counts the InitFingerprint responses
 * that reach the bus. The setup helpers build on each other: pinCreatedOnAFingerprintDevice, then
 * fingerprintEnabledAndRestarted.
 */
package com.elrilio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;

import com.elrilio.android.model.eventbus.InitFingerprint;
import com.elrilio.android.utils.Cryptor;

import java.security.Security;
import java.util.concurrent.atomic.AtomicInteger;

import keystore.AndroidKeyStoreProvider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    private static AppDriver pinCreatedOnAFingerprintDevice() {
        AppDriver app = new AppDriver().start();
        // The device gets its fingerprint state before the PIN is created, because the setup
        // dialog is expected right after the PIN.
        app.fingerprintDevice();
        app.createPin("user@example.com", "secret", "1234");
        return app;
    }

    private static boolean fingerprintEnabled(AppDriver app) {
        return new Cryptor(app.activity).isFingerprintEnabled(app.activity);
    }

    private static FingerprintManager.AuthenticationCallback session() {
        // The callback of the authentication now in progress, read from the shadow's private
        // static field.
        return ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
    }

    /** The sensor locked, told in the device's language. */
    private static void lockout(AppDriver app) {
        // The message is in German, while the assertions expect the app's own string, so the alert
        // must be chosen by the error code.
        session().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Zu viele Versuche. Versuche es sp\u00e4ter erneut.");
        app.settle();
    }

    /** Counts the fingerprint responses of one step and result that reach the bus. */
    public static class Responses {
        private final InitFingerprint.EventType m_Type;
        private final InitFingerprint.Response.ResponseType m_Result;
        /**
         * Atomic because the subscriber may run on a pool thread rather than the test thread.
         */
        final AtomicInteger count = new AtomicInteger();

        Responses(InitFingerprint.EventType type, InitFingerprint.Response.ResponseType result) {
            m_Type = type;
            m_Result = result;
            // Registered as soon as it is built, so responses from earlier steps are not counted.
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void onMessageEvent(InitFingerprint.Response response) {
            // Compares enum constants; a null result matches only responses whose response field
            // is null.
            if (response.type == m_Type && response.response == m_Result) {
                count.incrementAndGet();
            }
        }
    }

    private static AppDriver fingerprintEnabledAndRestarted() {
        AppDriver app = pinCreatedOnAFingerprintDevice();
        // Enabled with a recognised finger, then restarted so the unlock prompt appears.
        app.tap("enableBtn");
        app.finger(true);
        app.restart();
        return app;
    }

    @Test
    public void setsUpFingerprintAfterThePin() {
        AppDriver app = pinCreatedOnAFingerprintDevice();
        // The web view stays hidden while the setup dialog is up, and becomes visible once setup
        // ends.
        assertEquals(View.INVISIBLE, app.webView().getVisibility());
        assertNotNull(app.find(R.id.enableBtn));

        app.tap("enableBtn");
        // A finger that is not recognised shakes the dialog and leaves it open.
        app.finger(false);
        assertNotNull(app.find(R.id.enableBtn));
        // A hint such as a partial touch keeps the session going.
        session().onAuthenticationHelp(FingerprintManager.FINGERPRINT_ACQUIRED_PARTIAL, "Partial fingerprint detected");
        app.finger(true);

        assertTrue(fingerprintEnabled(app));
        // Enabling stores the password encrypted for fingerprint use in the Cryptor preferences.
        assertNotNull(app.activity.getSharedPreferences(Cryptor.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(Cryptor.PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED_FINGERPRINT, null));
        assertNull(app.find(R.id.enableBtn));
        assertEquals(View.VISIBLE, app.webView().getVisibility());
    }

    @Test
    public void cancelGoesOnWithoutFingerprint() throws Exception {
        AppDriver app = new AppDriver().start();
        app.fingerprintDevice();
        app.page("dataSynced", null);
        app.answer(VaultTest.rawItems());
        app.createPin("user@example.com", "secret", "1234");
        // The data call to the page is held back while the setup dialog is open, and sent after
        // cancel.
        assertFalse(app.scripts().contains("window.callWhenNativeHasData()"));

        // Registered before the tap, so the single cancel response is counted.
        Responses cancels = new Responses(InitFingerprint.EventType.INIT_KEY, InitFingerprint.Response.ResponseType.CANCEL);
        app.tap("cancelBtn");
        assertEquals(1, cancels.count.get());
        assertFalse(fingerprintEnabled(app));
        assertNull(app.find(R.id.enableBtn));
        assertEquals(View.VISIBLE, app.webView().getVisibility());
        assertTrue(app.scripts().contains("window.callWhenNativeHasData()"));
    }

    @Test
    public void tooManyTriesAtSetupShowAnAlert() {
        AppDriver app = pinCreatedOnAFingerprintDevice();
        app.tap("enableBtn");
        lockout(app);
        assertEquals(app.activity.getString(R.string.fingerprint_enable_failed_too_many_tries_body), app.text(R.id.alertBody));
        assertFalse(fingerprintEnabled(app));

        // The system recreates the activity and its dialog without calling show.
        app.activity = app.controller.recreate().get();
        // app.activity now points at the recreated activity, so find and text search it and its
        // restored dialog.
        app.settle();
        assertEquals(app.activity.getString(R.string.fingerprint_enable_failed_too_many_tries_body), app.text(R.id.alertBody));

        app.tap("okBtn");
        assertNull(app.find(R.id.alertBody));
    }

    @Test
    public void aRestartLeavesOneFingerprintHandler() {
        AppDriver app = new AppDriver().start();
        app.restart();
        // If the restart had left the first activity's handler registered, one post would be
        // answered twice.
        Responses keys = new Responses(InitFingerprint.EventType.INIT_KEY, null);
        EventBus.getDefault().post(new InitFingerprint(InitFingerprint.EventType.INIT_KEY));
        app.settle();
        assertEquals(1, keys.count.get());
    }

    @Test
    public void aKeyErrorAtSetupShowsAToast() {
        AppDriver app = pinCreatedOnAFingerprintDevice();
        // Without the AndroidKeyStore provider, creating the key fails. The finally puts the
        // provider back for later tests in the same JVM.
        Security.removeProvider("AndroidKeyStore");
        try {
            app.tap("enableBtn");
        } finally {
            AndroidKeyStoreProvider.install();
        }
        assertEquals(app.activity.getString(R.string.unable_to_enable_fingerprint), ShadowToast.getTextOfLatestToast());
        assertNull(app.find(R.id.enableBtn));
        assertFalse(fingerprintEnabled(app));
    }

    @Test
    public void unlocksWithAFinger() {
        AppDriver app = fingerprintEnabledAndRestarted();
        assertTrue(app.pinScreenOpen());
        assertNotNull(app.find(R.id.cancelBtn));

        // The page is loaded first. The finger then leads to the isLoggedIn question, and the
        // answer "false" makes the app log in with the stored credentials.
        app.loaded();
        app.finger(true);
        assertNull(app.find(R.id.cancelBtn));
        assertEquals("window.isLoggedIn(false)", app.lastScript());
        app.answer("false");
        assertEquals("window.login(\"user@example.com\",\"secret\")", app.lastScript());

        // Resuming after the timeout asks for the finger again.
        app.resumeAfterTheTimeout();
        assertNotNull(app.find(R.id.cancelBtn));
    }

    @Test
    public void cancelLeavesThePinScreen() {
        AppDriver app = fingerprintEnabledAndRestarted();
        // Cancel closes only the fingerprint dialog; the PIN screen stays open for typing the PIN.
        app.tap("cancelBtn");
        assertNull(app.find(R.id.cancelBtn));
        assertTrue(app.pinScreenOpen());
    }

    @Test
    public void tooManyTriesAtUnlockShowAnAlert() {
        AppDriver app = fingerprintEnabledAndRestarted();
        // A failed touch followed by a lockout gives the unlock alert, and the PIN screen stays
        // open.
        app.finger(false);
        lockout(app);
        assertEquals(app.activity.getString(R.string.fingerprint_verification_failed_too_many_tries_body), app.text(R.id.alertBody));
        assertTrue(app.pinScreenOpen());
    }
}
