/*
 * Replays a steps file against the app and prints what changed after each step. run reads the
 * lines, step maps each keyword to an AppDriver call, and report compares the app's state with the
 * fields that hold what was last printed. So each script, dialog, toast, snackbar, intent,
 * clipboard text and finishing state is printed once, when it appears or changes.
 */
package com.elrilio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: MainActivity from the manifest, with the web page's and the device's part played from
 * the steps file named by -Dsteps. After each step it prints what the app did. Not run by the plain
 * test command: mvn -q test -Dtest=AppStart -Dsteps=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private AppDriver m_App;
    /**
     * Index of the first recorded script not yet printed.
     */
    private int m_Scripts;
    private int m_Toasts;
    private String m_PinScreen;
    private String m_Clip;
    private View m_Snackbar;
    private boolean m_Finishing;
    /**
     * m_Seen holds every dialog ever reported; m_Open holds the shown dialogs not yet reported as
     * dismissed.
     */
    private final Set<Dialog> m_Seen = new HashSet<>();
    private final Set<Dialog> m_Open = new HashSet<>();

    @Test
    public void run() throws Exception {
        m_App = new AppDriver().start();
        report();
        // Blank lines are skipped. Each other line is echoed, trimmed, and split at its first
        // space into the keyword and an optional argument.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            if (!step(line.trim().split(" ", 2))) {
                System.out.println("  cannot read this step; skipped");
            }
            report();
        }
    }

    private boolean step(String[] words) throws Exception {
        String argument = words.length > 1 ? words[1] : null;
        // The key is the keyword, plus " _" when an argument is present. For example, "pin 1234"
        // gives "pin _". "back now" gives "back _", which falls to default and is reported as
        // unreadable.
        switch (words[0] + (argument == null ? "" : " _")) {
            case "loaded":
                m_App.loaded();
                return true;
            case "page _":
                // The argument is a command name, optionally followed by JSON after a space.
                String[] command = argument.split(" ", 2);
                m_App.page(command[0], command.length > 1 ? command[1] : null);
                return true;
            case "answer _":
                // False when nothing is left to answer, so the step is reported as skipped.
                return m_App.answer(argument);
            case "pin _":
                if (!argument.matches("[0-9]+")) {
                    return false;
                }
                m_App.pin(argument);
                return true;
            case "tap _":
                return m_App.tap(argument);
            case "back":
                m_App.activity.onBackPressed();
                // Cases that break are settled after the switch; cases that return rely on the
                // driver call.
                break;
            case "pause":
                m_App.controller.pause();
                break;
            case "resume":
                m_App.controller.resume();
                break;
            case "sleep _":
                // Seconds may be fractional: "sleep 0.5" gives 500 ms. Real threads sleep for that
                // time, and the main looper's clock moves on by the same amount so delayed
                // messages run. Text that is not a number throws and ends the run.
                long millis = (long) (Double.parseDouble(argument) * 1000);
                Thread.sleep(millis);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
                break;
            case "restart":
                m_App.restart();
                break;
            case "fingerprint":
                m_App.fingerprintDevice();
                return true;
            case "finger _":
                if (!argument.equals("ok") && !argument.equals("bad")) {
                    return false;
                }
                m_App.finger(argument.equals("ok"));
                return true;
            default:
                return false;
        }
        m_App.settle();
        return true;
    }

    private void report() {
        List<String> scripts = m_App.scripts();
        // Prints only the scripts added since the last report, and leaves m_Scripts at the list
        // size.
        for (; m_Scripts < scripts.size(); m_Scripts++) {
            System.out.println("  javascript: " + scripts.get(m_Scripts));
        }

        String pinScreen = m_App.pinScreenOpen()
                ? "open: " + m_App.text(R.id.screen_title_pin) + " | " + m_App.text(R.id.user_email) : "closed";
        // Printed only when the title or email text changes, or when the screen opens or closes.
        if (!pinScreen.equals(m_PinScreen)) {
            System.out.println("  pin screen " + pinScreen);
            m_PinScreen = pinScreen;
        }

        // A dialog that was shown and dismissed between two reports gets both its shown and
        // dismissed lines in the same report.
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            String texts = texts(dialog.getWindow().getDecorView());
            if (m_Seen.add(dialog)) {
                System.out.println("  dialog shown: " + texts);
                m_Open.add(dialog);
            }
            if (!dialog.isShowing() && m_Open.remove(dialog)) {
                System.out.println("  dialog dismissed: " + texts);
            }
        }

        // Only the latest toast is printed, even if several were shown since the last report.
        if (ShadowToast.shownToastCount() > m_Toasts) {
            m_Toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }

        View snackbar = m_App.activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        // Compares view identity, so a new snackbar is printed, but a changed text in the same
        // view is not.
        if (snackbar != null && snackbar != m_Snackbar) {
            System.out.println("  snackbar: " + ((TextView) snackbar).getText());
        }
        m_Snackbar = snackbar;

        // Drains the queue of started activities, so each intent is printed once.
        for (Intent intent; (intent = shadowOf(m_App.activity).getNextStartedActivity()) != null; ) {
            System.out.println("  intent: " + intent.getAction() + " " + intent.getDataString());
        }

        ClipData clip = ((ClipboardManager) m_App.activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // Only the first clip item is read; String.valueOf prints a null text as "null".
        String text = clip == null ? null : String.valueOf(clip.getItemAt(0).getText());
        if (text != null && !text.equals(m_Clip)) {
            System.out.println("  clipboard: " + text);
        }
        m_Clip = text;

        // Printed only on the change to finishing.
        if (m_App.activity.isFinishing() && !m_Finishing) {
            System.out.println("  activity finishing");
        }
        m_Finishing = m_App.activity.isFinishing();
    }

    /** The visible texts of a view tree, joined. */
    private static String texts(View view) {
        // An INVISIBLE or GONE view hides its whole subtree. Any TextView, buttons included, gives
        // its own text, and non-empty child texts are joined with " | ".
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    texts.append(texts.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return texts.toString();
    }
}
