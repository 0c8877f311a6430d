/*
 * Bridges a WebView page and its hosting activity in both directions. JavaScript calls one of the
 * executeNativeCommandByNameWithArguments overloads with a command name and optional JSON text.
 * The call is moved onto the UI thread, and processCallbackCommand then either posts an EventBus
 * event or calls the activity through JavascriptBridgeListener. In the other direction, the public
 * methods build a JavaScript expression, run it with evaluateJavascript and hand the JSON-encoded
 * result to the listener, a UICallback or the log. The activity passed to the constructor must
 * implement JavascriptBridgeListener, and every WebView call here expects to run on the UI thread.
 */
package com.elrilio.android.controller;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.elrilio.android.model.Credentials;
import com.elrilio.android.model.eventbus.DecryptSjcl;
import com.elrilio.android.model.eventbus.NativeDataDecrypt;
import com.elrilio.android.utils.TextUtils;
import com.elrilio.android.utils.UICallback;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ElrilioWebAppInterface {
    private static final String CALLBACK_COMMAND_DESTROY_CREDENTIALS = "destroyCredentials";
    private static final String CALLBACK_COMMAND_DECRYPT_SJCL = "decryptSjcl";
    private static final String CALLBACK_COMMAND_SHARE_LOGIN_CREDENTIALS = "shareLoginCredentials";
    private static final String CALLBACK_COMMAND_OPEN_NATIVE_BROWSER_WITH_URL = "openNativeBrowserWithURL";
    private static final String CALLBACK_COMMAND_LOGGED_IN = "loggedIn";
    private static final String CALLBACK_COMMAND_TFA_IS_REQUIRED = "tfaIsRequired";
    private static final String CALLBACK_COMMAND_DATA_SYNCED = "dataSynced";
    private static final String CALLBACK_COMMAND_CLIPBOARD_COPY = "clipboardCopy";
    private static final String CALLBACK_COMMAND_RUN_NATIVE_DATA_DECRYPT = "runNativeDataDecrypt";
    private static final String CALLBACK_COMMAND_TRY_TO_CLOSE_APP = "tryToCloseApp";
    private static final String CALLBACK_COMMAND_CLOSE_PIN_SCREEN = "closePinScreen";
    private static final String CALLBACK_COMMAND_LOGIN_FAILED = "loginFailed";
    private static final String CALLBACK_COMMAND_LOGGED_OUT = "loggedOut";
    private static final String CALLBACK_COMMAND_CLIENT_LOGOUT = "clientLogout";
    private static final String COMMAND_LOGIN_FAILED = "loginFailed";



    private final JavascriptBridgeListener m_Listener;
    private final Activity m_Activity;
    private final WebView m_WebView;


    /**
     * The same activity serves as the listener and as the thread to post to; if it does not
     * implement JavascriptBridgeListener, the cast throws ClassCastException here.
     */
    public ElrilioWebAppInterface(Activity activity, WebView webView) {
        m_Listener = (JavascriptBridgeListener) activity;
        m_Activity = activity;
        m_WebView = webView;
    }

    /**
     * WebView runs JavaScript interface methods on a background thread, so each overload hands the
     * work to runOnUiThread, because evaluateJavascript, which several commands reach, must run on
     * the UI thread. The page picks the overload by argument count; this one passes no data.
     */
    @JavascriptInterface()
    public void executeNativeCommandByNameWithArguments(final String command) {
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processCallbackCommand(command, null);
            }
        });
    }

    @JavascriptInterface()
    public void executeNativeCommandByNameWithArguments(final String command, final String data) {
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processCallbackCommand(command, data);
            }
        });
    }


    // The third argument is accepted from JavaScript but not used.
    @JavascriptInterface()
    public void executeNativeCommandByNameWithArguments(final String command, final String data, final String uniqueId) {
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processCallbackCommand(command, data);
            }
        });
    }

    /**
     * Compares command against the known names in turn and runs at most one handler; data is JSON
     * text for the handlers that read it and is ignored by the rest. A null command is dropped
     * silently, while any other name that matches no branch reaches throwUndefinedCommand, so the
     * page sees a TypeError.
     */
    private void processCallbackCommand(String command, String data) {
        if (command == null) {
            return;
        } else if (CALLBACK_COMMAND_DECRYPT_SJCL.equals(command)) {
            decryptSjcl(data);
        } else if (CALLBACK_COMMAND_SHARE_LOGIN_CREDENTIALS.equals(command)) {
            processLoginCredentialsData(data);
        } else if (CALLBACK_COMMAND_DATA_SYNCED.equals(command)) {
            // dataSynced carries no data; it triggers a fresh read of the page's encrypted
            // database, which is delivered to storedAccounts.
            getStoredAccounts();
        } else if (CALLBACK_COMMAND_OPEN_NATIVE_BROWSER_WITH_URL.equals(command)) {
            processOpenNativeBrowserWithUrl(data);
        } else if (CALLBACK_COMMAND_CLIPBOARD_COPY.equals(command)) {
            copyFromJsonToClipboard(data);
        } else if (CALLBACK_COMMAND_RUN_NATIVE_DATA_DECRYPT.equals(command)) {
            runNativeDataDecrypt(data);
        } else if (CALLBACK_COMMAND_LOGGED_OUT.equals(command)) {
            if (m_Listener != null) {
                m_Listener.userIsLoggedOut();
            }
        } else if (CALLBACK_COMMAND_CLIENT_LOGOUT.equals(command)) {
            if (m_Listener != null) {
                m_Listener.clientLogout();
            }
        } else if(CALLBACK_COMMAND_CLOSE_PIN_SCREEN.equals(command)){
            if (m_Listener != null) {
                m_Listener.closePinScreen();
            }
        } else if(CALLBACK_COMMAND_TFA_IS_REQUIRED.equals(command)){
            if (m_Listener != null) {
                // The PIN screen is closed before the two-factor step is reported, so the listener
                // gets both calls in that order.
                m_Listener.closePinScreen();
                m_Listener.tfaIsRequired(true);
            }
        } else if (CALLBACK_COMMAND_TRY_TO_CLOSE_APP.equals(command)) {
            if (m_Listener != null) {
                m_Listener.tryToCloseApp();
            }
        } else
            throwUndefinedCommand(command);
    }

    /**
     * Null data is ignored and malformed JSON is only printed, so in either case no
     * NativeDataDecrypt event is posted; otherwise the whole parsed object goes to EventBus
     * subscribers unchanged.
     */
    private void runNativeDataDecrypt(String data) {
        if(data != null){
            try {
                JSONObject dataObject = new JSONObject(data);

                EventBus.getDefault().post(new NativeDataDecrypt(dataObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The keys id, key and string are all required, because getString throws JSONException when
     * any of them is missing and then no DecryptSjcl event is posted. For example, an object with
     * id and key but no string only prints a stack trace.
     */
    private void decryptSjcl(String data) {
        if (data != null) {
            try {
                JSONObject jsonData  = new JSONObject(data);
                String id = jsonData.getString("id");
                String key = jsonData.getString("key");
                String str = jsonData.getString("string");
                EventBus.getDefault().post(
                        new DecryptSjcl(id, key, str)
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void copyFromJsonToClipboard(String data) {
        if (data != null) {
            try {
                JSONObject jsonData  = new JSONObject(data);
                // optString with a null fallback passes null to copyToClipboard when the text key
                // is absent, so the listener must accept null.
                m_Listener.copyToClipboard(jsonData.optString("text", null));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void processOpenNativeBrowserWithUrl(String data) {
        if(data != null){
            try {
                JSONObject jsonData  = new JSONObject(data);

                // url takes priority over id, so an object with both opens the browser. An object
                // with only id calls loadAccountItems with a null url, because the url key is
                // absent there. An object with neither key does nothing.
                if(jsonData.has("url"))
                    m_Listener.openNativeBrowserWithUrl(jsonData.optString("url",null));
                else if(jsonData.has("id"))
                    m_Listener.loadAccountItems(jsonData.optString("id",null), jsonData.optString("url",null));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The listener is answered exactly once: with Credentials when the JSON parses, or with null
     * when the data is null or unparsable. optString without a fallback yields an empty string for
     * a missing key, so an object holding only username u gives Credentials with u and an empty
     * password.
     */
    private void processLoginCredentialsData(String loginCredentialsJsonData) {
        if(loginCredentialsJsonData != null) {
            try {
                JSONObject dataObject = new JSONObject(loginCredentialsJsonData);
                m_Listener.shareLoginCredentials(
                        new Credentials(
                                dataObject.optString("username"),
                                dataObject.optString("password")
                        ));
            } catch (JSONException e) {
                e.printStackTrace();
                m_Listener.shareLoginCredentials(null);
            }
        }else
            m_Listener.shareLoginCredentials(null);
    }

    /**
     * Each value is escaped with TextUtils.escapeJavaScriptFunctionParameter and wrapped in double
     * quotes, so username u and password p produce window.login("u","p"). The callback receives
     * the expression's result as JSON text on the UI thread and passes it to loginCallback
     * unparsed.
     */
    public void login(String username, String password) {
        String javascript = "window.login(" +
                "\"" + TextUtils.escapeJavaScriptFunctionParameter(username) + "\"," +
                "\"" + TextUtils.escapeJavaScriptFunctionParameter(password) + "\")";
        m_WebView.evaluateJavascript(javascript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                m_Listener.loginCallback(value);
            }
        });
    }

    /**
     * The result is only logged, and a null result is logged as empty.
     */
    public void logout() {
        m_WebView.evaluateJavascript("window.logout()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                if(s == null){
                    Log.d("JScallback","empty");
                }else{
                    Log.d("JScallback",s);
                }
            }
        });
    }
    /**
     * currentWebAppScreen receives the raw JSON text of the result, so a string screen name
     * arrives with its surrounding quotes.
     */
    public void getCurrentScreen() {
        m_WebView.evaluateJavascript("window.getCurrentScreen()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d("JScallback","getCurrentScreen:"+s);
                m_Listener.currentWebAppScreen(s);

            }
        });
    }

    /**
     * Public, and also reached from the dataSynced command; storedAccounts gets the JSON-encoded
     * return value of window.getEncryptedRawDatabaseData() without parsing.
     */
    public void getStoredAccounts() {
        m_WebView.evaluateJavascript("window.getEncryptedRawDatabaseData()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d("JScallback","getStoredAccounts:"+s);
                m_Listener.storedAccounts(s);
            }
        });
    }

    /**
     * The no-argument form forces the check but has no callback, so its answer is discarded; the
     * callback-only form does not force it.
     */
    public void isLoggedIn() { isLoggedIn(null, true); }
    public void isLoggedIn(final UICallback callback) { isLoggedIn(callback, false); }
    public void isLoggedIn(final UICallback callback, boolean forceCheckValue) {
        // %b renders the flag as true or false, giving window.isLoggedIn(true) or
        // window.isLoggedIn(false).
        String javascript = "window.isLoggedIn(" + String.format("%b", forceCheckValue) + ")";
        m_WebView.evaluateJavascript(javascript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                if(callback != null) {
                    // Boolean.parseBoolean is true only for the text true in any letter case. A
                    // bare JSON true therefore counts as logged in, while null, a quoted string or
                    // any other result counts as not logged in.
                    boolean isLoggedIn = Boolean.parseBoolean(s);
                    callback.callCallback(isLoggedIn);
                }
            }
        });
    }

    /**
     * The data goes to the page as one escaped, double-quoted string argument; the result is only
     * logged.
     */
    public void sendDecryptData(String data){
        String javascript = "window.callWhenNativeDataDecryptIsReady(" +
                "\"" + TextUtils.escapeJavaScriptFunctionParameter(data) + "\")";
        m_WebView.evaluateJavascript(javascript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d("JScallback","callWhenNativeDataDecryptIsReady:"+s);
            }
        });
    }

    /**
     * Calls window.SPBridge.resolvePromiseById with id and decryptedData, each escaped and
     * double-quoted so that both reach the page as string literals; the result is only logged.
     */
    public void decryptResolve(String id, String decryptedData){
        String json = "\"" + TextUtils.escapeJavaScriptFunctionParameter(decryptedData) + "\"";
        m_WebView.evaluateJavascript("window.SPBridge.resolvePromiseById(\""+ TextUtils.escapeJavaScriptFunctionParameter(id) +"\"," +
                        json +
                        ")",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.d("JScallback","resolvePromiseById:"+s);
                    }
                });
    }

    /**
     * Same shape as decryptResolve but calls rejectPromiseById, with the second argument passed as
     * an escaped string in the same way.
     */
    public void decryptReject(String id, String decryptedData){
        String json = "\"" + TextUtils.escapeJavaScriptFunctionParameter(decryptedData) + "\"";
        m_WebView.evaluateJavascript("window.SPBridge.rejectPromiseById(\""+ TextUtils.escapeJavaScriptFunctionParameter(id) +"\"," +
                        json +
                        ")",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.d("JScallback","rejectPromiseById:"+s);
                    }
                });
    }


    public void callWhenNativeHasData() {
        m_WebView.evaluateJavascript("window.callWhenNativeHasData()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d("JScallback","callWhenNativeHasData:"+s);
            }
        });
    }

    /**
     * Forwards to window.callWhenNativeBackButton() and only logs the result.
     */
    public void onNativeBackPressed() {
        m_WebView.evaluateJavascript("window.callWhenNativeBackButton()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d("JScallback","callWhenNativeBackButton:"+s);
            }
        });
    }

    /**
     * Raises the error inside the page rather than in Java: command foo yields throw new
     * TypeError("[foo] native command does not exist"). The command is escaped because it is
     * placed inside a string literal, and the empty callback discards the result.
     */
    public void throwUndefinedCommand(String command) {
        String javascript = String.format("throw new TypeError(\"[%s] native command does not exist\");", TextUtils.escapeJavaScriptFunctionParameter(command));
        m_WebView.evaluateJavascript(javascript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {}
        });
    }

    /**
     * Implemented by the activity given to the constructor. Calls from command dispatch run on the
     * UI thread through runOnUiThread, and calls from evaluateJavascript callbacks also arrive on
     * the UI thread.
     */
    public interface JavascriptBridgeListener {
        void openNativeBrowserWithUrl(String url);
        void loadAccountItems(String accountId, String url);
        void shareLoginCredentials(Credentials credentials);
        void copyToClipboard(String text);
        void loginCallback(String result);
        void onJavascriptCommand(String commandName, String data);
        void currentWebAppScreen(String result);
        void storedAccounts(String accounts);
        void userIsLoggedOut();
        void clientLogout();
        void closePinScreen();
        void tfaIsRequired(boolean isRequired);
        void tryToCloseApp();
    }
}
