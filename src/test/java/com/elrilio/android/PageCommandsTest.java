/*
 * Sends page-to-native commands by name with JSON arguments and checks what each one produces: a
 * browser intent, a clipboard entry, the PIN screen opening or closing, a toast or finish on exit,
 * or a script sent back into the page. The browser test starts from VaultTest.synced so that
 * stored accounts exist. The tests read Robolectric's recorded intents, toasts and dialogs rather
 * than real UI.
 */
package com.elrilio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageCommandsTest {

    @Test
    public void opensASiteInTheBrowser() throws Exception {
        AppDriver app = VaultTest.synced();

        app.page("openNativeBrowserWithURL", "{\"url\":\"example.org/login\"}");
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/login", intent.getDataString());

        app.page("openNativeBrowserWithURL", "{\"url\":\"http://example.org\"}");
        assertEquals("http://example.org", shadowOf(app.activity).getNextStartedActivity().getDataString());

        app.page("openNativeBrowserWithURL", "{\"id\":\"acc1\"}");
        assertEquals("https://example.com", shadowOf(app.activity).getNextStartedActivity().getDataString());

        // getNextStartedActivity removes each intent it returns, so the queue is empty before
        // these calls, and null afterwards proves that neither an unknown id nor an empty object
        // started a browser.
        app.page("openNativeBrowserWithURL", "{\"id\":\"unknown\"}");
        app.page("openNativeBrowserWithURL", "{}");
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void copiesToTheClipboard() {
        AppDriver app = new AppDriver().start();
        app.page("clipboardCopy", "{\"text\":\"copied text\"}");
        ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void sessionSignalsOpenAndCloseThePinScreen() {
        AppDriver app = new AppDriver().start();
        // Without a PIN, loggedOut does not open the PIN screen; after createPin it opens the
        // screen in verify mode.
        app.page("loggedOut", null);
        assertFalse(app.pinScreenOpen());

        app.createPin("user@example.com", "secret", "1234");
        app.page("loggedOut", null);
        assertTrue(app.pinScreenOpen());
        assertEquals(app.activity.getString(R.string.screen_title_verify_pin), app.text(R.id.screen_title_pin));

        app.page("closePinScreen", null);
        assertFalse(app.pinScreenOpen());

        // tfaIsRequired must leave the screen closed even when it comes right after loggedOut.
        app.page("loggedOut", null);
        app.page("tfaIsRequired", null);
        assertFalse(app.pinScreenOpen());
        // A two-factor step is pending: loggedOut leaves the PIN screen closed.
        app.page("loggedOut", null);
        assertFalse(app.pinScreenOpen());
    }

    @Test
    public void closePinScreenClosesTheProgressDialog() {
        AppDriver app = new AppDriver().start();
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        // closePinScreen also dismisses the prepare dialog, which is checked on the instance
        // captured before the call.
        app.page("closePinScreen", null);
        assertFalse(progress.isShowing());
    }

    @Test
    public void backAndExit() {
        AppDriver app = new AppDriver().start();
        // Back is not handled natively but passed to the page as a script call.
        app.activity.onBackPressed();
        assertEquals("window.callWhenNativeBackButton()", app.lastScript());

        // The first tryToCloseApp only warns with a toast; a second one soon after finishes the
        // activity.
        app.page("tryToCloseApp", null);
        assertEquals(app.activity.getString(R.string.press_back_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(app.activity.isFinishing());
        app.page("tryToCloseApp", null);
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void tryToCloseAppAfterTwoSecondsOnlyWarnsAgain() {
        AppDriver app = new AppDriver().start();
        app.page("tryToCloseApp", null);
        // idleFor moves the main looper's clock 2100 ms ahead, past the two-second window, so the
        // next call warns again: two toasts and no finish.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
        app.page("tryToCloseApp", null);
        assertFalse(app.activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void anUnknownCommandThrowsInThePage() {
        AppDriver app = new AppDriver().start();
        app.page("noSuchCommand", "{}");
        // An unknown name comes back as a TypeError thrown in the page, with the command name in
        // brackets.
        assertEquals("throw new TypeError(\"[noSuchCommand] native command does not exist\");", app.lastScript());
    }

    @Test
    public void debugButtons() {
        AppDriver app = new AppDriver().start();
        // Debug buttons are tapped by id name; the login button sends fixed test credentials to
        // window.login.
        app.tap("btn_test_button");
        assertEquals("window.isLoggedIn(true)", app.lastScript());
        app.tap("btn_login");
        assertEquals("window.login(\"tester@demo.example\",\"PASSWORD_PLACEHOLDER\")", app.lastScript());
    }
}
