/*
 * Wraps an ActivityController so tests can act as the page and the device, then wait for the app
 * to finish reacting. The constructor resets static state, start builds the activity, and every
 * action ends in settle. settle waits until the main looper is idle and no EventBus background
 * task is running, counted through m_Pool. Scripts sent to the page are read from the static
 * RecordingWebView.calls list, and answer replies to the newest unanswered one. The assert helpers
 * read the Cryptor preferences file and the accounts and sharedAccounts tables.
 */
package com.elrilio.android;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.elrilio.android.controller.ElrilioWebAppInterface;
import com.elrilio.android.model.db.DatabaseHelper;
import com.elrilio.android.utils.Cryptor;
import com.elrilio.android.widget.ChoosePinWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import keystore.AndroidKeyStoreProvider;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts MainActivity from the manifest and plays the web page's part: the "Android" interface,
 * the answers to evaluateJavascript, and the PIN typed on the screen. After each step it lets the
 * EventBus background work and the main looper finish.
 */
public class AppDriver {

    /**
     * Counts bus tasks that were handed to the pool but have not yet finished.
     */
    private final AtomicInteger m_Pending = new AtomicInteger();
    /**
     * Core size 0, an unbounded maximum and a SynchronousQueue give every task a thread at once
     * instead of queueing it.
     */
    private final ThreadPoolExecutor m_Pool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()) {
        @Override
        public void execute(final Runnable task) {
            // The count rises before the task is handed off, so settle can never see zero between
            // submission and start.
            m_Pending.incrementAndGet();
            super.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The finally lowers the count even when the task throws, so settle cannot
                        // wait forever.
                        task.run();
                    } finally {
                        m_Pending.decrementAndGet();
                    }
                }
            });
        }
    };
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    /**
     * Must run before start, so that the activity finds the keystore provider, the counting bus
     * and a fresh database helper.
     */
    public AppDriver() {
        AndroidKeyStoreProvider.install();
        // A new app process: the bus and the database helper of an earlier run are not kept.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", EventBus.builder().executorService(m_Pool).build());
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "Instance", null);
        // The list is static, so scripts from an earlier run would otherwise appear in scripts()
        // and answer().
        RecordingWebView.calls.clear();
    }

    public AppDriver start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return this;
    }

    /** The activity destroyed and created again in the same app. */
    public void restart() {
        // The driver's bus and database helper are kept; only controller and activity are replaced
        // by start.
        controller.pause().stop().destroy();
        start();
    }

    /** Paused longer than the PIN screen timeout, then resumed. */
    public void resumeAfterTheTimeout() {
        controller.pause();
        // Backdates the pause by the timeout plus 1000 ms, so on resume the elapsed time already
        // exceeds PIN_SCREEN_TIMEOUT by about a second.
        ReflectionHelpers.setField(activity, "m_AppPausedAt", System.currentTimeMillis() - MainActivity.PIN_SCREEN_TIMEOUT - 1000);
        controller.resume();
        settle();
    }

    /**
     * Loops because main-thread work can start new bus tasks, and finished tasks can post back to
     * the main looper; it stops only when both are quiet. Pending tasks are polled every 2 ms.
     */
    public void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while (m_Pending.get() > 0) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    public WebView webView() {
        return (WebView) activity.findViewById(R.id.webview);
    }

    public void loaded() {
        // The page-finished callback is fired by hand on the WebView's client, with the last
        // loaded URL.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), shadowOf(webView()).getLastLoadedUrl());
        settle();
    }

    public void page(String command, String json) {
        // This is the object the activity registered under "Android". A null json calls the
        // one-argument overload, and any other value calls the two-argument one.
        ElrilioWebAppInterface bridge = (ElrilioWebAppInterface) shadowOf(webView()).getJavascriptInterface("Android");
        if (json == null) {
            bridge.executeNativeCommandByNameWithArguments(command);
        } else {
            bridge.executeNativeCommandByNameWithArguments(command, json);
        }
        settle();
    }

    /** Answers the latest unanswered evaluateJavascript call; false when there is none. */
    public boolean answer(String value) {
        // Searches from the newest call. A call without a callback is still marked answered, and
        // true is returned for it.
        for (int i = RecordingWebView.calls.size() - 1; i >= 0; i--) {
            RecordingWebView.Call call = RecordingWebView.calls.get(i);
            if (!call.answered) {
                call.answered = true;
                if (call.callback != null) {
                    call.callback.onReceiveValue(value);
                }
                settle();
                return true;
            }
        }
        return false;
    }

    public void pin(String digits) {
        EditText input = (EditText) ((ChoosePinWidget) activity.findViewById(R.id.choose_pin_widget)).getInputView();
        // One digit at a time, with a settle after each, so the widget finishes reacting to a
        // digit before the next one arrives.
        for (char digit : digits.toCharArray()) {
            input.append(String.valueOf(digit));
            settle();
        }
    }

    /** Clicks the view with that id name, in the activity or in a dialog; false when none. */
    public boolean tap(String idName) {
        // An unknown id name gives 0, which find turns into null, so tap returns false.
        View view = find(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
        if (view == null) {
            return false;
        }
        view.performClick();
        settle();
        return true;
    }

    public View find(int id) {
        // Copied so the loop reads a fixed list. Newest dialogs come first, and only showing ones
        // count, so a view in an open dialog wins over one with the same id in the activity.
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
                return dialogs.get(i).findViewById(id);
            }
        }
        return id == 0 ? null : activity.findViewById(id);
    }

    /** A secure keyguard, fingerprint hardware, an enrolled finger and USE_FINGERPRINT granted. */
    public void fingerprintDevice() {
        // Uses the activity's system services, so it must be called after start.
        shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        fingerprints().setIsHardwareDetected(true);
        fingerprints().setDefaultFingerprints(1);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    }

    /** The next touch of the sensor. */
    public void finger(boolean recognised) {
        if (recognised) {
            fingerprints().authenticationSucceeds();
        } else {
            fingerprints().authenticationFails();
        }
        settle();
    }

    private ShadowFingerprintManager fingerprints() {
        return Shadow.extract(activity.getSystemService(Context.FINGERPRINT_SERVICE));
    }

    /** Web login, then the same PIN typed twice. */
    public void createPin(String username, String password, String pin) {
        // The JSON is built by hand; double quotes in the password are escaped so the string stays
        // valid. The PIN is typed twice, to choose it and then to confirm it.
        page("shareLoginCredentials", "{\"username\":\"" + username + "\",\"password\":\"" + password.replace("\"", "\\\"") + "\"}");
        pin(pin);
        pin(pin);
    }

    /** The page is logged out, the PIN, credentials and stored accounts are gone. */
    public void assertLoggedOut() {
        // Passes if any recorded script equals this text exactly.
        assertTrue(scripts().contains("window.logout()"));
        assertFalse(pinScreenOpen());
        assertForgotten();
    }

    /** PIN, credentials and stored accounts are gone. */
    public void assertForgotten() {
        // The Cryptor preferences must hold no keys at all, and both tables must have no rows.
        assertTrue(activity.getSharedPreferences(Cryptor.PREFS_NAME, Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(0, rows("accounts") + rows("sharedAccounts"));
    }

    public static int rows(String table) {
        // The table name is joined into the SQL, so only names of existing tables work.
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery("SELECT * FROM " + table, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public String lastScript() {
        // Throws IndexOutOfBoundsException when no script was recorded.
        return RecordingWebView.calls.get(RecordingWebView.calls.size() - 1).script;
    }

    /** The text of the snackbar on the screen, or null. */
    public String snackbar() {
        TextView text = (TextView) activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    public List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        for (RecordingWebView.Call call : RecordingWebView.calls) {
            scripts.add(call.script);
        }
        return scripts;
    }

    public boolean pinScreenOpen() {
        // INVISIBLE and GONE both count as closed.
        return activity.findViewById(R.id.pin_screen).getVisibility() == View.VISIBLE;
    }

    public String text(int id) {
        // Throws when no such view is found, or when the view is not a TextView.
        return ((TextView) find(id)).getText().toString();
    }
}
