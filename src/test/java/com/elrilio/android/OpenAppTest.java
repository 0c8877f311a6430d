/*
 * Launches the app once and checks its opening state: a secure window, a WebView that loads the
 * bundled index page with JavaScript, DOM storage and a bridge named Android, and no PIN screen. A
 * progress dialog with the prepare title must stay up until the driver reports the page loaded.
 */
package com.elrilio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {

    @Test
    public void opensThePageBehindThePrepareDialog() {
        AppDriver app = new AppDriver().start();

        // FLAG_SECURE is a single bit among the window flags, so the masked value is nonzero
        // exactly when it is set.
        assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals("file:///android_asset/webapp/index.html", shadowOf(app.webView()).getLastLoadedUrl());
        assertTrue(app.webView().getSettings().getJavaScriptEnabled());
        assertTrue(app.webView().getSettings().getDomStorageEnabled());
        assertTrue(shadowOf(app.webView()).getJavascriptInterface("Android") != null);
        assertFalse(app.pinScreenOpen());
        // The cast expects the latest dialog to be the prepare dialog, so a later dialog of
        // another type would fail here before any assertion.
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(app.activity.getString(R.string.dialog_title_prepare_web_app), progress.getContentView().getText().toString());

        app.loaded();
        assertFalse(progress.isShowing());
    }
}
