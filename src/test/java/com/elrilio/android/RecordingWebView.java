/*
 * Routes each evaluateJavascript call first through ShadowWebView, so its last-script record still
 * works. It then appends the script and its callback to a shared list that tests read back and
 * answer.
 */
package com.elrilio.android;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps every script the app evaluates with its callback; ShadowWebView keeps only the last.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    public static class Call {
        public final String script;
        final ValueCallback<String> callback;
        boolean answered;

        Call(String script, ValueCallback<String> callback) {
            this.script = script;
            this.callback = callback;
        }
    }

    /**
     * Static, so it collects calls from every shadowed WebView in the process, including those of
     * restarted activities.
     */
    public static final List<Call> calls = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        calls.add(new Call(script, callback));
    }
}
