/*
 * Walks the PIN lifecycle through the UI and the stored preferences. It covers creating a PIN
 * after the page shares login credentials, mismatched re-entry, rejected credentials, and
 * verifying at start with the stored login replayed into the page. It also covers the
 * three-attempt limit, logout, the resume timeout, and Cryptor's PIN-derived key used directly.
 * Several tests restart the activity after createPin so that it opens in verify mode, and they
 * read Cryptor's SharedPreferences to see what was persisted.
 */
package com.elrilio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.elrilio.android.utils.Cryptor;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

    /**
     * Opens the preferences file named by Cryptor.PREFS_NAME, where the PIN record and the saved
     * login are checked.
     */
    private SharedPreferences prefs(AppDriver app) {
        return app.activity.getSharedPreferences(Cryptor.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * After the restart the PIN screen opens in verify mode, the starting point of the attempt and
     * logout tests.
     */
    private static AppDriver pinCreatedAndRestarted() {
        AppDriver app = new AppDriver().start();
        app.createPin("user@example.com", "secret", "1234");
        app.restart();
        return app;
    }

    private String title(AppDriver app) {
        return app.text(R.id.screen_title_pin);
    }

    @Test
    public void createsAPinAfterWebLogin() {
        AppDriver app = new AppDriver().start();
        app.loaded();
        app.page("shareLoginCredentials", "{\"username\":\"user@example.com\",\"password\":\"secret\"}");
        assertTrue(app.pinScreenOpen());
        assertEquals(app.activity.getString(R.string.screen_title_create_pin), title(app));

        // The first entry only moves to the re-enter title; the matching second entry closes the
        // screen and persists the PIN record and the login.
        app.pin("1234");
        assertEquals(app.activity.getString(R.string.screen_title_reenter_pin), title(app));
        app.pin("1234");

        assertFalse(app.pinScreenOpen());
        assertNotNull(prefs(app).getString(Cryptor.PREFERENCIES_PIN_KEY, null));
        assertNotNull(prefs(app).getString(Cryptor.PREFERENCIES_PIN_SALT_KEY, null));
        assertNotNull(prefs(app).getString(Cryptor.PREFERENCIES_PIN_NONCE_KEY, null));
        // The username is stored as given, while the password must be stored encrypted; the check
        // below only proves the plain text is not a substring.
        assertEquals("user@example.com", prefs(app).getString(Cryptor.PREFERENCIES_LOGIN_USERNAME, null));
        String encrypted = prefs(app).getString(Cryptor.PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED, null);
        assertNotNull(encrypted);
        assertFalse(encrypted.contains("secret"));
    }

    @Test
    public void aDifferentSecondPinStaysInReenterUntilStartOver() {
        AppDriver app = new AppDriver().start();
        app.page("shareLoginCredentials", "{\"username\":\"user@example.com\",\"password\":\"secret\"}");
        app.pin("1234");
        // A different second PIN keeps the screen in re-enter with the not-same title and shows
        // the start-over button; no PIN key is saved, even after starting over.
        app.pin("4321");
        assertEquals(app.activity.getString(R.string.screen_title_create_pin_not_same), title(app));
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.repeatPinBtn).getVisibility());

        app.tap("repeatPinBtn");
        assertEquals(app.activity.getString(R.string.screen_title_create_pin), title(app));
        assertNull(prefs(app).getString(Cryptor.PREFERENCIES_PIN_KEY, null));
    }

    @Test
    public void badCredentialsShowTheErrorSnackbar() {
        AppDriver app = new AppDriver().start();
        // A null argument and malformed JSON both end in the credentials snackbar without opening
        // the PIN screen.
        app.page("shareLoginCredentials", null);
        assertEquals(app.activity.getString(R.string.problem_get_js_credentials), app.snackbar());
        assertFalse(app.pinScreenOpen());

        app.page("shareLoginCredentials", "{not json");
        assertEquals(app.activity.getString(R.string.problem_get_js_credentials), app.snackbar());
        assertFalse(app.pinScreenOpen());
    }

    @Test
    public void theRightPinLogsInToThePage() {
        AppDriver app = new AppDriver().start();
        // The quote in pa"ss checks escaping: the login script must carry it as pa\"ss inside a
        // JavaScript string literal.
        app.createPin("user@example.com", "pa\"ss", "1234");
        app.restart();

        assertTrue(app.pinScreenOpen());
        assertEquals(app.activity.getString(R.string.screen_title_verify_pin), title(app));
        assertEquals(app.activity.getString(R.string.screen_pin_user_email, "user@example.com"), app.text(R.id.user_email));

        app.pin("1234");
        // After a correct PIN the app first asks the page isLoggedIn(false); answering false does
        // not log in yet, and window.login is sent only once the page reports loaded.
        assertEquals("window.isLoggedIn(false)", app.lastScript());
        app.answer("false");
        assertFalse(app.scripts().contains("window.login(\"user@example.com\",\"pa\\\"ss\")"));
        app.loaded();
        assertEquals("window.login(\"user@example.com\",\"pa\\\"ss\")", app.lastScript());
    }

    @Test
    public void threeWrongPinsLogOut() {
        AppDriver app = pinCreatedAndRestarted();

        // Wrong PINs count down: the first shows the incorrect title, the second the last-attempt
        // title, and the third logs out.
        app.pin("0000");
        assertEquals(app.activity.getString(R.string.screen_title_incorrect_pin), title(app));
        app.pin("0000");
        assertEquals(app.activity.getString(R.string.screen_title_verify_pin_last_attempt), title(app));

        // The count is kept when the screen is opened again.
        app.restart();
        assertEquals(app.activity.getString(R.string.screen_title_verify_pin_last_attempt), title(app));

        app.pin("0000");
        app.assertLoggedOut();
    }

    @Test
    public void theLogoutButtonForgetsEverything() {
        AppDriver app = pinCreatedAndRestarted();

        app.tap("logoutBtn");
        app.assertLoggedOut();
    }

    @Test
    public void resumeAfterMoreThanFiveSecondsAsksForThePin() {
        AppDriver app = new AppDriver().start();
        app.createPin("user@example.com", "secret", "1234");

        // A short pause only asks the page, which is still logged in.
        app.controller.pause();
        app.controller.resume();
        app.settle();
        assertEquals("window.isLoggedIn(false)", app.lastScript());
        app.answer("true");
        assertFalse(app.pinScreenOpen());

        // Past the timeout, which the test name gives as five seconds, resuming opens the PIN
        // screen in verify mode.
        app.resumeAfterTheTimeout();
        assertTrue(app.pinScreenOpen());
        assertEquals(app.activity.getString(R.string.screen_title_verify_pin), title(app));
    }

    @Test
    public void aPinKeyOpensOnlyWhatItEncrypted() throws Exception {
        AppDriver app = new AppDriver().start();
        // createNewPassword sets up a key from the PIN and decryptPass returns it; text encrypted
        // with that key must decrypt back to itself.
        Cryptor cryptor = new Cryptor(app.activity);
        cryptor.createNewPassword("1234", app.activity);
        String encrypted = cryptor.encryptWithCryptoPass("text", cryptor.decryptPass());
        assertEquals("text", cryptor.decryptWithCryptoPass(encrypted, cryptor.decryptPass()));

        // A new PIN replaces the key, so the old ciphertext no longer yields the text; assertFalse
        // on equals accepts either a null or any other string.
        cryptor.createNewPassword("5678", app.activity);
        assertFalse("text".equals(cryptor.decryptWithCryptoPass(encrypted, cryptor.decryptPass())));
    }

    @Test
    public void aKeystoreThatCannotEncryptCreatesNoPin() {
        AppDriver app = new AppDriver().start();
        // Removing AndroidOpenSSL takes away the RSA cipher service that install registered, so
        // createNewPassword must return false rather than throw.
        Security.removeProvider("AndroidOpenSSL");
        try {
            assertFalse(new Cryptor(app.activity).createNewPassword("1234", app.activity));
        } finally {
            // install adds both providers again; Security.addProvider skips a name that is already
            // present, so the AndroidKeyStore provider is not doubled and its static entries are
            // kept.
            AndroidKeyStoreProvider.install();
        }
    }
}
