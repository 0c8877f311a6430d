/*
 * Turns InitFingerprint bus events into key generation and fingerprint sessions, and runs each
 * request on an EventBus background thread. A session first gets a cipher from the Cryptor and
 * then starts authentication with it. On a recognised finger, the unlocked cipher goes back to the
 * Cryptor, which stores credentials on the encrypt path or loads them on the decrypt path.
 * Outcomes are reported as InitFingerprint.Response events tagged with the request type, and a
 * CANCEL response ends the live session, including one posted by this class. None of this happens
 * until the constructor has registered the object with the bus.
 */
package com.elrilio.android.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import com.elrilio.android.model.Credentials;
import com.elrilio.android.model.eventbus.InitFingerprint;

import javax.crypto.Cipher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Bridges EventBus requests to fingerprint sessions. It holds at most one live session callback in
 * handler. Each INIT_ENCRYPT or INIT_DECRYPT cancels the earlier session and replaces it.
 */
public class FingerprintHandler {

    private Cryptor m_cryptor;
    private Context m_context;
    /**
     * Bus threads write this when a session starts, and the CANCEL handler and
     * cancelAuthentication read it, possibly on other threads; volatile makes the newest callback
     * visible to them.
     */
    private volatile FingerprintHandlerCallback handler;

    public FingerprintHandler(Cryptor cryptor, Context context) {
        m_cryptor = cryptor;
        m_context = context;
        // Registering in the constructor means the object receives events as soon as it exists; no
        // method here unregisters it.
        EventBus.getDefault().register(this);
    }

    /**
     * ASYNC delivery runs each request on an EventBus pool thread, away from the poster, so two
     * requests can overlap; a type outside the three cases is ignored.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(InitFingerprint event) {
        switch (event.type) {
            case INIT_KEY:
                initKeyForFingerprint();
                break;
            case INIT_ENCRYPT:
                initEncryptFingerprintHandler();
                break;
            case INIT_DECRYPT:
                initDecryptFingerprintHandler();
                break;
        }
    }

    /**
     * Also receives the responses this class posts itself. Only CANCEL acts, and every other
     * outcome passes through untouched; the null check covers a cancel that arrives before any
     * session was started.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent (final InitFingerprint.Response response) {
        if (response.response == InitFingerprint.Response.ResponseType.CANCEL && handler != null) {
            handler.cancel();
        }
    }

    /**
     * On success posts a Response with INIT_KEY alone; any exception from key generation is
     * printed and reported as INIT_KEY with ERROR instead.
     */
    @TargetApi(23)
    private void initKeyForFingerprint() {
        try {
            m_cryptor.generateKeyForFingerprint();
            EventBus.getDefault().post(new InitFingerprint.Response(
                    InitFingerprint.EventType.INIT_KEY
            ));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new InitFingerprint.Response(
                    InitFingerprint.EventType.INIT_KEY,
                    InitFingerprint.Response.ResponseType.ERROR
            ));
        }
    }

    @TargetApi(23)
    private void initEncryptFingerprintHandler() {
        try {
            // The cipher and manager are obtained before the old session is cancelled, so if
            // cipher setup throws, the earlier session keeps running and only ERROR is posted.
            Cipher cipher = m_cryptor.initEncryptCipherForFingerprint();
            FingerprintManager fingerprintManager = (FingerprintManager) m_context.getSystemService(Context.FINGERPRINT_SERVICE);
            FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
            if (handler != null) {
                handler.cancel();
            }
            // Each session gets a new callback object, so firstTry and the cancellation signal
            // start fresh per request.
            handler = new FingerprintHandlerCallback() {

                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    // The cipher in the result is the one the sensor unlocked, and the Cryptor
                    // uses it to store credentials before SUCCEEDED is posted.
                    Cipher cipher = result.getCryptoObject().getCipher();
                    m_cryptor.storeCredentialsByFingerprintCipher(m_context, cipher);
                    EventBus.getDefault().post(new InitFingerprint.Response(
                            InitFingerprint.EventType.INIT_ENCRYPT,
                            InitFingerprint.Response.ResponseType.SUCCEEDED
                    ));
                    // super cancels the signal, closing the session after a match.
                    super.onAuthenticationSucceeded(result);
                }

                @Override
                public void onAuthenticationFailed() {
                    // A rejected finger posts FAIL but leaves the session open for another try.
                    EventBus.getDefault().post(new InitFingerprint.Response(
                            InitFingerprint.EventType.INIT_ENCRYPT,
                            InitFingerprint.Response.ResponseType.FAIL
                    ));
                    super.onAuthenticationFailed();
                }

                @Override
                public void onAuthenticationError(int errmsgId, CharSequence errString) {
                    // Lockout is recognised by its error code, whatever the language of the text.
                    // Other errors post nothing here and only end the session through super.
                    if (errmsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT || errmsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
                        EventBus.getDefault().post(new InitFingerprint.Response(
                                InitFingerprint.EventType.INIT_ENCRYPT,
                                InitFingerprint.Response.ResponseType.TOO_MANY_ATTEMPTS
                        ));
                    }
                    super.onAuthenticationError(errmsgId, errString);
                }
            };
            // startAuth creates a new CancellationSignal and hands this callback to the framework;
            // results arrive later through the overridden methods.
            handler.startAuth(fingerprintManager, cryptoObject);
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new InitFingerprint.Response(
                    InitFingerprint.EventType.INIT_ENCRYPT,
                    InitFingerprint.Response.ResponseType.ERROR
            ));
        }
    }

    @TargetApi(23)
    private void initDecryptFingerprintHandler() {
        try {
            // Same setup order as the encrypt path: a throw while preparing the decrypt cipher
            // leaves the previous session alive and posts INIT_DECRYPT with ERROR.
            Cipher cipher = m_cryptor.initDecryptCipherForFingerprint(m_context);
            FingerprintManager fingerprintManager = (FingerprintManager) m_context.getSystemService(Context.FINGERPRINT_SERVICE);
            FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
            if (handler != null) {
                handler.cancel();
            }
            handler = new FingerprintHandlerCallback() {

                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    Cipher cipher = result.getCryptoObject().getCipher();
                    // The unlocked cipher reads the stored credentials, which are sent along on
                    // the SUCCEEDED response.
                    Credentials credentials = m_cryptor.loadCredentialsByFingerprint(m_context, cipher);
                    EventBus.getDefault().post(new InitFingerprint.Response(
                            InitFingerprint.EventType.INIT_DECRYPT,
                            InitFingerprint.Response.ResponseType.SUCCEEDED,
                            credentials
                    ));
                    super.onAuthenticationSucceeded(result);
                }

                @Override
                public void onAuthenticationFailed() {
                    EventBus.getDefault().post(new InitFingerprint.Response(
                            InitFingerprint.EventType.INIT_DECRYPT,
                            InitFingerprint.Response.ResponseType.FAIL
                    ));
                    // super clears firstTry here, and that is what later turns a lockout into
                    // TOO_MANY_ATTEMPTS rather than CANCEL.
                    super.onAuthenticationFailed();
                }

                @Override
                public void onAuthenticationError(int errmsgId, CharSequence errString) {
                    // This path matches the lockout error codes. If no finger was
                    // rejected in this session, firstTry is still true (for example, the sensor
                    // was already locked when the session opened), and CANCEL is posted instead of
                    // TOO_MANY_ATTEMPTS. That CANCEL also reaches onMessageEvent(Response), which
                    // cancels this handler.
                    if (errmsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT || errmsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
                        if (firstTry) {
                            EventBus.getDefault().post(new InitFingerprint.Response(
                                    InitFingerprint.EventType.INIT_DECRYPT,
                                    InitFingerprint.Response.ResponseType.CANCEL
                            ));
                        } else {
                            EventBus.getDefault().post(new InitFingerprint.Response(
                                    InitFingerprint.EventType.INIT_DECRYPT,
                                    InitFingerprint.Response.ResponseType.TOO_MANY_ATTEMPTS
                            ));
                        }
                    }
                    // Runs for every error code, lockout or not, so the signal is cancelled
                    // whenever the framework reports an error.
                    super.onAuthenticationError(errmsgId, errString);
                }
            };
            handler.startAuth(fingerprintManager, cryptoObject);
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new InitFingerprint.Response(
                    InitFingerprint.EventType.INIT_DECRYPT,
                    InitFingerprint.Response.ResponseType.ERROR
            ));
        }
    }

    /**
     * Ends the current session from outside the bus; unlike the CANCEL path it has no null check,
     * so an INIT_ENCRYPT or INIT_DECRYPT must have created a session first.
     */
    public void cancelAuthentication() {
        handler.cancel();
    }

}
