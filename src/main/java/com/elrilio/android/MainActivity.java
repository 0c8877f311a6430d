/*
 * Hosts a web app loaded from the assets folder in a WebView and supplies the native side around
 * it: a PIN lock, optional fingerprint unlock, storing and erasing credentials, the clipboard and
 * the external browser. Work is handed off as request events on the default EventBus, where the
 * main controller is also registered, and results return as Response events handled on the main
 * thread. The page reaches the activity through the JavascriptBridgeListener methods, and the PIN
 * screen through its Callback. The flags m_LoadWebApp, m_Validation, m_AppPausedAt and
 * m_TempCredentials link page loading, PIN checks and auto-login, so credentials that arrive
 * before the page has loaded wait for onPageFinished.
 */
package com.elrilio.android;

import android.Manifest;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elrilio.android.controller.MainController;
import com.elrilio.android.controller.ElrilioWebAppInterface;
import com.elrilio.android.model.Credentials;
import com.elrilio.android.model.eventbus.AccountItem;
import com.elrilio.android.model.eventbus.CheckPin;
import com.elrilio.android.model.eventbus.CreatePin;
import com.elrilio.android.model.eventbus.DecryptAccountItem;
import com.elrilio.android.model.eventbus.DecryptAndSavedPendingStoredAccounts;
import com.elrilio.android.model.eventbus.DecryptAndSavedStoredAccounts;
import com.elrilio.android.model.eventbus.DecryptSjcl;
import com.elrilio.android.model.eventbus.InitFingerprint;
import com.elrilio.android.model.eventbus.InitializeMainController;
import com.elrilio.android.model.eventbus.LoadAccountsFromDatabase;
import com.elrilio.android.model.eventbus.NativeDataDecrypt;
import com.elrilio.android.model.eventbus.RemovePin;
import com.elrilio.android.utils.JNIBridge;
import com.elrilio.android.utils.UICallback;
import com.elrilio.android.widget.AlertDialogFragment;
import com.elrilio.android.widget.FingerprintAuthenticationDialogFragment;
import com.elrilio.android.widget.FingerprintSetupDialogFragment;
import com.elrilio.android.widget.PinScreen;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity implements ElrilioWebAppInterface.JavascriptBridgeListener, PinScreen.Callback  {

    /**
     * Lock delay after backgrounding, 5000 ms. onResume compares with a strict greater-than: if
     * paused at t and resumed at t+6000, 6000 > 5000 and the PIN screen reopens; resumed at
     * exactly t+5000, it does not.
     */
    public final static long PIN_SCREEN_TIMEOUT = TimeUnit.SECONDS.toMillis(5);

    /**
     * Only one progress dialog is tracked at a time. A null value means none is showing, and
     * createPin, verifyPin and openPrepareWebAppDialogIfNeed use that to avoid stacking dialogs.
     */
    private MaterialDialog m_ProgressDialog;
    private MaterialDialog.Builder m_ProgressDialogBuilder;
    private MainController m_MainController;
    /**
     * Credentials parked by loadAppWithCredentials when the page has not finished loading yet.
     * onPageFinished consumes them and clears the field.
     */
    private Credentials m_TempCredentials;
    private ElrilioWebAppInterface m_ElrilioWebAppInterface;
    /**
     * Pause timestamp in milliseconds. 0 means no timed lock is pending; onPause sets it only when
     * a username is saved.
     */
    private long m_AppPausedAt;
    /**
     * Becomes true after the first onPageFinished. Nothing in this class sets it back to false.
     */
    private boolean m_LoadWebApp = false;
    /**
     * True while a PIN verification is pending. It stops onPageFinished from closing a progress
     * dialog that belongs to the PIN check.
     */
    private boolean m_Validation = false;
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Set through tfaIsRequired. While true, userIsLoggedOut does not reopen the PIN screen.
     */
    private boolean m_RequiredTfa;
    /**
     * Holds either the fingerprint setup dialog or the authentication dialog.
     * continueAfterFingerprintInit dismisses it, so it must already be set when an InitFingerprint
     * response arrives.
     */
    private DialogFragment fingerprintDialog;

    @BindView(R.id.webview)
    WebView m_WebView;

    @BindView(R.id.pin_screen)
    PinScreen m_PinScreen;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // disallow screenshots
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE );

        // Starts at 0 so the first onResume after creation takes the logged-in check path instead
        // of the lock path.
        m_AppPausedAt = 0;

        setContentView( R.layout.activity_main );

        // Must follow setContentView because the binder looks views up by id, and must precede
        // setModelsAndControllers, which uses m_WebView and m_PinScreen straight away.
        ButterKnife.bind( this );

        setModelsAndControllers();
    }

    /**
     * Returns true only when all five checks pass: API level 23 or higher, a secure keyguard, the
     * USE_FINGERPRINT permission, fingerprint hardware and at least one enrolled fingerprint. The
     * version check comes first because FingerprintManager exists only from API 23.
     */
    private boolean isFingerprintAvailable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService( KEYGUARD_SERVICE );
        if (!keyguardManager.isKeyguardSecure()) {
            return false;
        }

        if( ActivityCompat.checkSelfPermission( this, Manifest.permission.USE_FINGERPRINT ) != PackageManager.PERMISSION_GRANTED ) {
            return false;
        }

        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService( FINGERPRINT_SERVICE );
        if( !fingerprintManager.isHardwareDetected() ) {
            return false;
        }

        if ( !fingerprintManager.hasEnrolledFingerprints() ) {
            return false;
        }

        return true;
    }

    private void setModelsAndControllers() {
        new JNIBridge();

        // The builder is indeterminate and not cancelable, so the user cannot dismiss it. It is
        // reused with different content text for every progress dialog this activity shows.
        m_ProgressDialogBuilder = new MaterialDialog.Builder( this )
                .progress( true, 0 )
                .cancelable( false );

        m_MainController = new MainController( this );

        m_ElrilioWebAppInterface = new ElrilioWebAppInterface( this, m_WebView );

        m_PinScreen.setVisibility( View.GONE );
        m_PinScreen.setCallback( this );

        // Both subscribers are registered before InitializeMainController is posted, so the event
        // has a receiver when it is delivered.
        EventBus.getDefault().register( this );
        EventBus.getDefault().register( m_MainController );

        EventBus.getDefault().post( new InitializeMainController() );

        m_WebView.setWebViewClient( new WebViewClient() {
            @Override
            public void onPageFinished( WebView view, String url ) {

                super.onPageFinished( view, url );

                Log.d( "PageLoading", "FINISHED" );

                // On the first load, closes the "prepare web app" dialog unless a PIN check owns
                // the current dialog. Later loads leave any dialog alone because m_LoadWebApp is
                // already true.
                if( !m_LoadWebApp && !m_Validation ) {
                    closeProgressDialog();
                }

                // Cleared after use so a later page load does not log in a second time with the
                // same credentials.
                if( m_TempCredentials != null ) {
                    autoLoginToWebApp( m_TempCredentials );
                    m_TempCredentials = null;
                }

                m_LoadWebApp = true;
            }

            @Override
            public void onPageStarted( WebView view, String url, Bitmap favicon ) {
                super.onPageStarted( view, url, favicon );

                Log.d( "PageLoading", "STARTED" );
            }

            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String url ) {
                if( url != null && url.startsWith( "file:///android_asset/webapp/" ) ) {
                    view.loadUrl( url );
                } else {
                    openNativeBrowserWithUrl( url );
                }
                return true;
            }
        });

        WebSettings webSettings = m_WebView.getSettings();

        webSettings.setJavaScriptEnabled( true );
        webSettings.setDomStorageEnabled( true );
        webSettings.setAppCacheEnabled( false );
        webSettings.setRenderPriority( WebSettings.RenderPriority.HIGH );

        // The file-URL access settings were added in API 16, hence the version guard.
        // setMixedContentMode below exists only from API 21.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            webSettings.setAllowFileAccess( true );
            webSettings.setAllowContentAccess( true );
            webSettings.setAllowFileAccessFromFileURLs( true );
            webSettings.setAllowUniversalAccessFromFileURLs( true );
        }

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            webSettings.setMixedContentMode( WebSettings.MIXED_CONTENT_ALWAYS_ALLOW );
        }

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            m_WebView.setLayerType( View.LAYER_TYPE_HARDWARE, null );
        } else {
            m_WebView.setLayerType( View.LAYER_TYPE_SOFTWARE, null );
        }

        // Returning true marks each page console message as handled by this client.
        m_WebView.setWebChromeClient( new WebChromeClient() {
            @Override
            public boolean onConsoleMessage( ConsoleMessage consoleMessage ) {
                return true;
            }
        });

        // Exposes the bridge to page scripts under the name "Android". It is added before loadUrl
        // because injected objects become visible on the next page load.
        m_WebView.addJavascriptInterface( m_ElrilioWebAppInterface, "Android" );
        m_WebView.loadUrl( "file:///android_asset/webapp/index.html" );

        // A saved username means a PIN was created earlier, so the app starts locked on PIN
        // verification, with fingerprint added if enabled. Otherwise a progress dialog is shown
        // until the page finishes loading.
        String usernameSaved = m_MainController.credentialUsernameSaved();

        if( usernameSaved != null ) {
            // Set before the page finishes, so a PIN-check dialog opened from the PIN screen
            // survives onPageFinished.
            m_Validation = true;

            m_PinScreen.openPinScreen( PinScreen.TypeOfPinScreen.VERIFY, new Credentials( usernameSaved, null ) );
            if( m_MainController.isFingerprintEnabled() ) {
                fingerprintDialog = new FingerprintAuthenticationDialogFragment();
                fingerprintDialog.show( getFragmentManager(), "FingerprintAuthentication" );
            }
        } else {
            openPrepareWebAppDialogIfNeed();
        }
    }

    private void openPrepareWebAppDialogIfNeed() {
        // Shows nothing once the page has loaded or while another progress dialog is open.
        if( !m_LoadWebApp && m_ProgressDialog == null ) {
            m_ProgressDialog = m_ProgressDialogBuilder
                    .content( R.string.dialog_title_prepare_web_app )
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Locks only if a pause was recorded and it lasted longer than the timeout. A shorter
        // pause instead asks the page whether the session is still alive; if it is not,
        // userIsLoggedOut may reopen the PIN screen.
        if( m_AppPausedAt > 0 && ( System.currentTimeMillis() - m_AppPausedAt ) > PIN_SCREEN_TIMEOUT ) {
            String usernameSaved = m_MainController.credentialUsernameSaved();

            if( usernameSaved != null) {
                m_Validation = true;
                m_PinScreen.openPinScreen( PinScreen.TypeOfPinScreen.VERIFY, new Credentials( usernameSaved, null ) );
                if ( m_MainController.isFingerprintEnabled() ) {
                    // Avoids a second authentication dialog. A new one is shown when
                    // fingerprintDialog is null, holds the setup dialog, or holds an
                    // authentication dialog that is no longer added.
                    if (! (fingerprintDialog instanceof FingerprintAuthenticationDialogFragment) || !fingerprintDialog.isAdded()) {
                        fingerprintDialog = new FingerprintAuthenticationDialogFragment();
                        fingerprintDialog.show( getFragmentManager(), "FingerprintAuthentication" );
                    }
                }
            }
        } else if( m_ElrilioWebAppInterface != null ) {
            m_ElrilioWebAppInterface.isLoggedIn( new UICallback() {
                @Override
                public void callCallback( boolean isLoggedIn ) {
                    if( !isLoggedIn ) {
                        userIsLoggedOut();
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        String usernameSaved = m_MainController.credentialUsernameSaved();

        // Without a saved user there is nothing to lock, so the timestamp is reset to 0 and
        // onResume will not open the PIN screen.
        if( usernameSaved != null ) {
            m_AppPausedAt = System.currentTimeMillis();
        } else {
            m_AppPausedAt = 0;
        }
    }

    @Override
    protected void onDestroy() {
        // Removes both subscribers so no Response event reaches the activity after it is
        // destroyed.
        EventBus.getDefault().unregister( m_MainController );
        m_MainController.unregisterFingerprintHandler();
        EventBus.getDefault().unregister( this );
        super.onDestroy();
    }

    @Override
    protected void onPostCreate( Bundle savedInstanceState ) {
        super.onPostCreate( savedInstanceState );
        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null) {
            actionBar.hide();
        }
    }

    @OnClick( R.id.btn_test_button )
    void testBtn() {
        m_ElrilioWebAppInterface.isLoggedIn();
    }

    @OnClick( R.id.btn_logout )
    @Override
    public void logout() {
        m_PinScreen.clearPinAttempt();
        m_Validation = false;
        m_ElrilioWebAppInterface.logout();
        clientLogout();
        m_PinScreen.closePinScreen();
        openPrepareWebAppDialogIfNeed();
    }

    @OnClick( R.id.btn_login )
    void login() {
        m_ElrilioWebAppInterface.login( "tester@demo.example", "PASSWORD_PLACEHOLDER" );
    }

    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onMessageEvent( NativeDataDecrypt.Response re ) {
        // Only successful results are forwarded to the page; a response carrying an error gets no
        // further handling here.
        if( re.error == null ) {
            m_ElrilioWebAppInterface.sendDecryptData( re.data );
        }
    }

    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onMessageEvent( DecryptSjcl.Response re ) {
        // Answers the page using the same id it sent, resolving with the message or rejecting with
        // the error text.
        if( re.error == null ) {
            m_ElrilioWebAppInterface.decryptResolve( re.id, re.message );
        } else {
            m_ElrilioWebAppInterface.decryptReject( re.id, re.error.getMessage() );
        }
    }

    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onMessageEvent( CreatePin.Response response ) {
        closeProgressDialog();

        // On failure the page session is logged out and the PIN screen closed, so the user has to
        // log in again to create a PIN.
        if( response.error != null ) {
            showSimpleErrorResult( response.error );
            m_PinScreen.closePinScreen();
            m_ElrilioWebAppInterface.logout();
            return;
        } else {
            m_PinScreen.closePinScreen();
            m_PinScreen.clearPinAttempt();
        }

        // When fingerprint can be used, the WebView is hidden behind the setup dialog, and pending
        // accounts are posted later by the InitFingerprint handler. Otherwise they are posted now.
        if ( isFingerprintAvailable() ) {
            m_WebView.setVisibility( View.INVISIBLE );
            fingerprintDialog = new FingerprintSetupDialogFragment();
            fingerprintDialog.show( getFragmentManager(), "FingerprintAuthentication" );
        } else {
            EventBus.getDefault().post( new DecryptAndSavedPendingStoredAccounts() );
        }
    }

    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onMessageEvent( RemovePin.Response response ) {
    }

    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onMessageEvent( CheckPin.Response response ) {
        closeProgressDialog();

        // A wrong PIN keeps the screen open for another attempt. Any other outcome first clears
        // the validation flag.
        if( response.error != null ) {
            m_PinScreen.repeatPin();
        } else {
            m_Validation = false;

            openPrepareWebAppDialogIfNeed();
            m_PinScreen.clearPinAttempt();

            // A username and a password must both be present. Otherwise the stored state is
            // treated as broken, and logout erases the PIN, credentials and database.
            if( response.credentials != null && response.credentials.username != null && response.credentials.password != null) {
                loadAppWithCredentials( response.credentials );
            } else {
                m_PinScreen.closePinScreen();
                showSimpleErrorResult( R.string.problem_check_pin_credentials );
                logout();
            }
        }
    }

    /**
     * Three outcomes once the page reports its login state. If the page is loaded, the app was
     * paused (m_AppPausedAt non-zero) and the session is still alive, the screen is simply
     * unlocked. If the page is loaded otherwise, for example on a cold start where m_AppPausedAt
     * is 0, it auto-logs in. If the page has not loaded, the credentials are parked in
     * m_TempCredentials. Pending stored accounts are requested in all three cases.
     */
    private void loadAppWithCredentials( final Credentials credentials ) {
        m_ElrilioWebAppInterface.isLoggedIn(new UICallback() {
            @Override
            public void callCallback(boolean isLoggedIn) {
                if (m_LoadWebApp) {
                    if (m_AppPausedAt != 0 && isLoggedIn) {
                        m_AppPausedAt = 0;
                        closeProgressDialog();
                        m_PinScreen.closePinScreen();
                        m_PinScreen.clearPinAttempt();
                    } else {
                        autoLoginToWebApp(credentials);
                    }
                } else {
                    m_TempCredentials = credentials;
                }

                EventBus.getDefault().post( new DecryptAndSavedPendingStoredAccounts() );
            }
        });
    }

    /**
     * The current dialog is closed first so its reference is not lost when m_ProgressDialog is
     * replaced. shareLoginCredentials or closePinScreen closes the login dialog once the page
     * answers.
     */
    private void autoLoginToWebApp( Credentials credentials ) {
        closeProgressDialog();

        m_ProgressDialog = m_ProgressDialogBuilder.content( R.string.dialog_title_login_into_app ).show();

        m_ElrilioWebAppInterface.login( credentials.username, credentials.password );
    }

    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onMessageEvent( DecryptAndSavedPendingStoredAccounts.Response re ) {
        m_ElrilioWebAppInterface.callWhenNativeHasData();
    }

    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onMessageEvent( final DecryptAccountItem.Response response ) {
        if( response.error != null ) {
            showSimpleErrorResult( response.error );
        } else {
            Toast.makeText( this, R.string.password_decrypted, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Undoes the WebView hiding done before fingerprint setup and dismisses whichever fingerprint
     * dialog is held in fingerprintDialog.
     */
    private void continueAfterFingerprintInit() {
        m_WebView.setVisibility( View.VISIBLE );
        fingerprintDialog.dismiss();
    }

    /**
     * Dispatches on the outcome and the step. Any pair not matched does nothing, for example
     * CANCEL during INIT_ENCRYPT, or SUCCEEDED during INIT_DECRYPT with null credentials.
     */
    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onMessageEvent( final InitFingerprint.Response response ) {
        if ( response.response == InitFingerprint.Response.ResponseType.CANCEL ) {
            if ( response.type == InitFingerprint.EventType.INIT_KEY ) {
                continueAfterFingerprintInit();
                EventBus.getDefault().post( new DecryptAndSavedPendingStoredAccounts() );
                return;
            } else if ( response.type == InitFingerprint.EventType.INIT_DECRYPT ) {
                // Cancelling fingerprint unlock only dismisses the dialog. The PIN screen opened
                // beneath it stays up for manual entry.
                fingerprintDialog.dismiss();
                return;
            }
        }

        // For decryption, too many attempts leaves the user on the PIN screen. For enabling, setup
        // is abandoned, but pending accounts are still processed.
        if ( response.response == InitFingerprint.Response.ResponseType.TOO_MANY_ATTEMPTS ) {
            if ( response.type == InitFingerprint.EventType.INIT_DECRYPT ) {
                new AlertDialogFragment().show( R.string.fingerprint_failed_too_many_tries_title, R.string.fingerprint_verification_failed_too_many_tries_body,
                        getFragmentManager(), "FingerprintAuthenticationVerifyTooManyTries" );
                continueAfterFingerprintInit();
                return;
            } else if ( response.type == InitFingerprint.EventType.INIT_ENCRYPT ) {
                new AlertDialogFragment().show( R.string.fingerprint_failed_too_many_tries_title, R.string.fingerprint_enable_failed_too_many_tries_body,
                        getFragmentManager(), "FingerprintAuthenticationEnableTooManyTries" );
                EventBus.getDefault().post( new DecryptAndSavedPendingStoredAccounts() );
                continueAfterFingerprintInit();
                return;
            }
        }

        if ( response.response == InitFingerprint.Response.ResponseType.SUCCEEDED ) {
            if ( response.type == InitFingerprint.EventType.INIT_ENCRYPT ) {
                continueAfterFingerprintInit();
                EventBus.getDefault().post( new DecryptAndSavedPendingStoredAccounts() );
                return;
            } else if ( response.type == InitFingerprint.EventType.INIT_DECRYPT ) {
                // Successful fingerprint unlock follows the same path as a correct PIN.
                if ( response.credentials != null ) {
                    loadAppWithCredentials( response.credentials );
                    continueAfterFingerprintInit();
                    return;
                }
            }
        }

        if ( response.response == InitFingerprint.Response.ResponseType.ERROR ) {
            // Failing to enable fingerprint does not block the flow. The app continues as if setup
            // was skipped and shows a toast.
            if ( response.type == InitFingerprint.EventType.INIT_ENCRYPT || response.type == InitFingerprint.EventType.INIT_KEY ) {
                continueAfterFingerprintInit();
                EventBus.getDefault().post( new DecryptAndSavedPendingStoredAccounts() );
                Toast.makeText( this, R.string.unable_to_enable_fingerprint, Toast.LENGTH_LONG ).show();
                return;
            } else if ( response.type == InitFingerprint.EventType.INIT_DECRYPT ) {
              fingerprintDialog.dismiss();
              return;
            }
        }
    }

    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onMessageEvent( final LoadAccountsFromDatabase.Response response ) {
        // Only the first item is used, and only if it has a non-empty URL. An error, a null list
        // or an empty list does nothing.
        if( response.error == null && response.accountItemsList != null && response.accountItemsList.size() > 0 ) {

            AccountItem firstAccountItem = response.accountItemsList.get( 0 );

            if( firstAccountItem != null && firstAccountItem.url != null && firstAccountItem.url.length() > 0 ) {
                openNativeBrowserWithUrl( firstAccountItem.url );
            }
        }
    }

    @Override
    public void tryToCloseApp() {
        // Exits only on a second call within 2000 ms. For example, a call at 0 ms sets the flag
        // and a call at 1500 ms closes the app; a second call at 2500 ms finds the flag already
        // reset and shows the toast again.
        if( doubleBackToExitPressedOnce ) {
            finish();
            m_WebView.destroy();
            super.onBackPressed();
        } else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText( this, R.string.press_back_to_exit, Toast.LENGTH_SHORT ).show();
            new Handler().postDelayed( new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000 );
        }
    }

    @Override
    public void openNativeBrowserWithUrl( String urlString ) {
        if( urlString == null ) {
            return;
        }

        if( !urlString.startsWith( "http://" ) && !urlString.startsWith( "https://" ) ) {
            urlString = "https://" + urlString;
        }

        Intent browserIntent = new Intent( Intent.ACTION_VIEW );
        browserIntent.setData( Uri.parse( urlString ) );
        startActivity( browserIntent );
    }

    /**
     * Setting the field back to null is what lets the next progress dialog open, since the openers
     * check for null.
     */
    public void closeProgressDialog() {
        if( m_ProgressDialog != null ) {
            m_ProgressDialog.dismiss();
            m_ProgressDialog = null;
        }
    }

    public void showSimpleErrorResult( Integer resId ) {
        // The snackbar is anchored to the WebView. Its text is colored red by locating the support
        // library's snackbar_text view inside it.
        Snackbar snackbar = Snackbar.make( m_WebView, resId, Snackbar.LENGTH_SHORT );

        View snackbarView = snackbar.getView();
        TextView textView = (TextView)snackbarView.findViewById( android.support.design.R.id.snackbar_text );
        textView.setTextColor( Color.RED );

        snackbar.show();
    }

    @Override
    public void shareLoginCredentials( Credentials credentials ) {
        closeProgressDialog();

        // A reported login clears any pending two-factor requirement, so userIsLoggedOut can lock
        // the app again later.
        tfaIsRequired( false );

        m_PinScreen.closePinScreen();

        // Null credentials show an error. A PIN is offered for creation only when no username is
        // saved yet, so an existing PIN is never replaced here.
        if( credentials == null ) {
            showSimpleErrorResult( R.string.problem_get_js_credentials );
        } else if( m_MainController.credentialUsernameSaved() == null ) {
            m_PinScreen.openPinScreen( PinScreen.TypeOfPinScreen.CREATE, credentials );
        }
    }

    @Override
    public void currentWebAppScreen( String screenName ) {
    }

    @Override
    public void loginCallback( String resultText ) {
    }

    @Override
    public void closePinScreen() {
        closeProgressDialog();

        m_PinScreen.closePinScreen();
    }

    @Override
    public void tfaIsRequired( boolean isRequired ) {
        m_RequiredTfa = isRequired;
    }

    @Override
    public void onJavascriptCommand( String command, String data ) {
        if( data != null ) {
            Toast.makeText( this, "Command: " + command + "\nData: " + data, Toast.LENGTH_LONG ).show();
        } else {
            Toast.makeText( this, "Command: " + command, Toast.LENGTH_LONG ).show();
        }
    }

    @Override
    public void storedAccounts( String accounts ) {
        // Strings of length 2 or less are skipped; for example "[]" has length 2 and posts
        // nothing.
        if( accounts != null && accounts.length() > 2 ) {
            EventBus.getDefault().post( new DecryptAndSavedStoredAccounts( accounts ) );
        }
    }

    @Override
    public void loadAccountItems( String accountId, String url ) {
        // Posts the lookup if at least one of the two values is non-null.
        if( accountId != null || url != null ) {
            EventBus.getDefault().post( new LoadAccountsFromDatabase( accountId, url ) );
        }
    }

    @Override
    public void copyToClipboard( String textToClipboard ) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService( Context.CLIPBOARD_SERVICE );
        // Replaces the current primary clip with the text as plain text.
        ClipData clip = ClipData.newPlainText( "ElriLio", textToClipboard );
        clipboard.setPrimaryClip(clip);
    }

    @Override
    public void userIsLoggedOut() {
        // Reopens verification only if the PIN screen is not already open, a username is saved and
        // no two-factor step is pending.
        if( m_PinScreen != null && !m_PinScreen.isPinScreenOpen() ) {
            String usernameSaved = m_MainController.credentialUsernameSaved();

            if( usernameSaved != null && m_RequiredTfa == false ) {
                m_PinScreen.openPinScreen( PinScreen.TypeOfPinScreen.VERIFY, new Credentials( usernameSaved, null ) );
            }
        }
    }

    @Override
    public void clientLogout() {
        // The PIN and credentials are removed before the database is erased.
        m_MainController.removePinAndCredentials();
        m_MainController.eraseDatabase();
    }

    @Override
    public void createPin( String pin, Credentials credentials ) {
        // While a progress dialog is open, further submissions are ignored. The CreatePin response
        // closes the dialog and re-enables submission.
        if( m_ProgressDialog == null ) {
            m_ProgressDialog = m_ProgressDialogBuilder
                    .content( R.string.dialog_title_create_pin )
                    .show();

            EventBus.getDefault().post( new CreatePin( pin, credentials ) );
        }
    }

    @Override
    public void verifyPin( String pin, Credentials credentials ) {
        if( m_ProgressDialog == null ) {
            m_ProgressDialog = m_ProgressDialogBuilder
                    .content( R.string.dialog_title_verify_pin )
                    .show();

            // Only the PIN is posted. The credentials come back in the CheckPin response.
            EventBus.getDefault().post( new CheckPin( pin ) );
        }
    }

    @Override
    public void onBackPressed() {
        // The back key goes to the page first. The activity's own back handling runs only from
        // tryToCloseApp.
        m_ElrilioWebAppInterface.onNativeBackPressed();
    }

}
