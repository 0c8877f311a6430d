/*
 * Handles the app's asynchronous EventBus requests for creating, checking and removing the PIN;
 * for encrypting and storing account items through DatabaseDAO; for looking accounts up; and for
 * decrypting single items, whole stored-account batches and SJCL messages. Most handlers answer by
 * posting a nested Response event on the default bus. Batch decryption is serialized by a busy
 * flag and a single pending-payload slot, both guarded by one lock object. A finished run picks up
 * the queued payload itself. The remaining public methods are called directly and read or clear
 * the Cryptor's SharedPreferences entries, or drop the database.
 */
package com.elrilio.android.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elrilio.android.R;
import com.elrilio.android.model.Credentials;
import com.elrilio.android.model.eventbus.AccountItem;
import com.elrilio.android.model.eventbus.CheckPin;
import com.elrilio.android.model.eventbus.CreatePin;
import com.elrilio.android.model.eventbus.DecryptAccountItem;
import com.elrilio.android.model.eventbus.DecryptAndSavedPendingStoredAccounts;
import com.elrilio.android.model.eventbus.DecryptAndSavedStoredAccounts;
import com.elrilio.android.model.eventbus.DecryptSjcl;
import com.elrilio.android.model.eventbus.InitializeMainController;
import com.elrilio.android.model.eventbus.LoadAccountsFromDatabase;
import com.elrilio.android.model.eventbus.NativeDataDecrypt;
import com.elrilio.android.model.eventbus.RemovePin;
import com.elrilio.android.model.eventbus.SaveUrlsToDatabase;
import com.elrilio.android.model.eventbus.SharedAccountItem;
import com.elrilio.android.utils.Cryptor;
import com.elrilio.android.utils.FingerprintHandler;
import com.elrilio.android.utils.LibsodiumDecryptor;
import com.elrilio.android.utils.SJCLDecryptor;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

import org.cryptonode.jncryptor.CryptorException;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainController {
    private FingerprintHandler m_FingerprintHandler;
    private Cryptor m_Cryptor;
    private DatabaseDAO m_DatabaseDAO;
    private Context m_Context;
    /**
     * True while one thread is inside decryptAndSavedStoredAccounts. Read and written only under
     * m_DecryptingStoredAccountsSyncObject.
     */
    private boolean m_DecryptingStoredAccounts = false;
    /**
     * Lock for both m_DecryptingStoredAccounts and m_PendingStoredAccounts, so checking the flag
     * and queueing a payload happen as one step.
     */
    private final Object m_DecryptingStoredAccountsSyncObject = new Object();
    /**
     * Holds at most one stored-accounts payload waiting to be decrypted. A newer request
     * overwrites it, and it is refilled when a run finds no credentials.
     */
    private String m_PendingStoredAccounts;

    /**
     * The Cryptor is built before the FingerprintHandler because the handler receives it in its
     * constructor.
     */
    public MainController(Context context) {
        m_Context = context;
        m_Cryptor = new Cryptor(m_Context);
        m_DatabaseDAO = new DatabaseDAO(m_Context);

        m_FingerprintHandler = new FingerprintHandler(m_Cryptor, m_Context);
    }

    public void cancelFingerprintAuthentication() {
        m_FingerprintHandler.cancelAuthentication();
    }

    public void unregisterFingerprintHandler() {
        // Removes the fingerprint handler from the default EventBus; this controller's own
        // subscription is not touched.
        EventBus.getDefault().unregister(m_FingerprintHandler);
    }

    // This method is executed always in new thread
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(InitializeMainController messageEvent) {
        // Runs on an EventBus background thread and posts no Response; it only asks the DAO to
        // fill its cache.
        m_DatabaseDAO.loadAccountItemsFromCache();
    }

    // This method is executed always in new thread
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(CreatePin messageEvent) {
        if (m_Cryptor == null) {
            EventBus.getDefault().post(new CreatePin.Response(R.string.problem_missing_cryptor));
        } else if (m_Cryptor.createNewPassword(messageEvent.pin, m_Context)
                && m_Cryptor.saveCredentials(messageEvent.credentials, m_Context)) {
            // Reached only when createNewPassword and then saveCredentials both return true. The
            // && means credentials are not saved when creating the PIN password fails.
            EventBus.getDefault().post(new CreatePin.Response(null));
        } else {
            EventBus.getDefault().post(new CreatePin.Response(R.string.problem_create_pin_error));
        }
    }

    // This method is executed always in new thread
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(CheckPin messageEvent) {
        if (m_Cryptor == null) {
            EventBus.getDefault().post(new CheckPin.Response(R.string.problem_missing_cryptor));
            return;
        }
        // A matching PIN loads the password first, and only then are the stored credentials read
        // and sent back with a null error.
        if (m_Cryptor.checkAndLoadPassword(messageEvent.pin, m_Context)) {
            Credentials credentials = m_Cryptor.loadCredentials(m_Context);
            EventBus.getDefault().post(new CheckPin.Response(null, credentials));
        } else {
            EventBus.getDefault().post(new CheckPin.Response(R.string.problem_check_pin_mismatch));
        }
    }

    // This method is executed always in new thread
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(RemovePin messageEvent) {
        if (m_Cryptor == null) {
            EventBus.getDefault().post(new RemovePin.Response(R.string.problem_missing_cryptor));
        } else if (m_Cryptor.removePassword(m_Context)) {
            EventBus.getDefault().post(new RemovePin.Response(null));
        } else {
            EventBus.getDefault().post(new RemovePin.Response(R.string.problem_remove_pin));
        }
    }

    // This method is executed always in new thread
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(SaveUrlsToDatabase messageEvent) {
        Cryptor.CryptoPass cryptoPass = m_Cryptor.decryptPass();
        // Without a crypto pass nothing is stored and no Response is posted, so the sender gets no
        // reply.
        if (cryptoPass == null) {
            return;
        }
        cryptingAddUrlItemsToDB(messageEvent.accountItemsList, cryptoPass);
    }

    /**
     * Encrypts each item's plain password and old-password JSON in place, then nulls the plain
     * field so only the encrypted copy reaches the DAO. Fields that are already encrypted are left
     * alone. If actualCryptoPass rejects the pass before any item, the method returns without
     * calling addAccountItems, so none of the list is stored. An encryption exception is only
     * printed; that item is still stored with its fields as they stood when the exception was
     * thrown.
     */
    private void cryptingAddUrlItemsToDB(LinkedList<AccountItem> accountItems, Cryptor.CryptoPass cryptoPass) {
        for (AccountItem item : accountItems) {
            if (!m_Cryptor.actualCryptoPass(cryptoPass)) {
                return;
            }
            try {
                if (item.signPass == null && item.plainPass != null) {
                    item.signPass = m_Cryptor.encryptWithCryptoPass(item.plainPass, cryptoPass);
                    item.plainPass = null;
                }
                if (item.signOldPasswordsJson == null && item.plainOldPasswordsJson != null) {
                    item.signOldPasswordsJson = m_Cryptor.encryptWithCryptoPass(item.plainOldPasswordsJson, cryptoPass);
                    item.plainOldPasswordsJson = null;
                }
            } catch (CryptorException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        m_DatabaseDAO.addAccountItems(accountItems);
    }

    // This method is executed always in new thread
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(LoadAccountsFromDatabase messageEvent) {
        // The response list starts empty, and an id lookup takes priority over the url. For
        // example, id "7" not found plus url "a.com" gives the url matches; neither present posts
        // an empty list.
        LoadAccountsFromDatabase.Response response = new LoadAccountsFromDatabase.Response(null);
        if (messageEvent.id != null) {
            AccountItem item = m_DatabaseDAO.findAccountItemsForId(messageEvent.id);
            if (item != null) {
                response.accountItemsList.add(item);
            }
        }
        if (response.accountItemsList.size() == 0 && messageEvent.url != null) {
            response.accountItemsList.addAll(m_DatabaseDAO.findAccountItems(messageEvent.url));
        }
        EventBus.getDefault().post(response);
    }

    // This method is executed always in new thread
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(DecryptAndSavedPendingStoredAccounts messageEvent) {
        checkPendingStoredAccounts();
    }

    /**
     * Does nothing while a run is active or the slot is empty; an active run calls this again when
     * it succeeds. Otherwise it moves the payload out of the slot and sets the busy flag under the
     * lock. Decryption runs outside the lock so new requests can queue meanwhile.
     */
    private void checkPendingStoredAccounts() {
        String inputData;
        synchronized (m_DecryptingStoredAccountsSyncObject) {
            if (m_DecryptingStoredAccounts) {
                return;
            }
            if (m_PendingStoredAccounts == null) {
                return;
            }
            inputData = m_PendingStoredAccounts;
            m_PendingStoredAccounts = null;
            m_DecryptingStoredAccounts = true;
        }
        decryptAndSavedStoredAccounts(inputData);
    }

    /**
     * Undoes only the two escapes \" and \\; any other backslash sequence is passed on to the JSON
     * parser unchanged.
     */
    private static String removeEscapedString(String data) {
        return data.replace("\\\"", "\"").replace("\\\\", "\\");
    }

    /**
     * The caller must already have set m_DecryptingStoredAccounts to true. Every return path below
     * clears it again.
     */
    private void decryptAndSavedStoredAccounts(String inputData) {
        if (inputData == null) {
            synchronized (m_DecryptingStoredAccountsSyncObject) {
                m_DecryptingStoredAccounts = false;
            }
            return;
        }

        // The same cryptoPass is used to load credentials here and later to encrypt the SJCL
        // accounts.
        Cryptor.CryptoPass cryptoPass = m_Cryptor.decryptPass();
        Credentials credentials = m_Cryptor.loadCredentials(m_Context, cryptoPass);
        // No credentials yet, for example before the PIN is entered: the payload goes back into
        // the slot and the flag is cleared, so a later DecryptAndSavedPendingStoredAccounts event
        // retries it.
        if (credentials == null) {
            synchronized (m_DecryptingStoredAccountsSyncObject) {
                m_PendingStoredAccounts = inputData;
                m_DecryptingStoredAccounts = false;
                return;
            }
        }

        // A newer payload queued meanwhile stays; only a copy of this one is dropped.
        synchronized (m_DecryptingStoredAccountsSyncObject) {
            if (inputData.equals(m_PendingStoredAccounts))
                m_PendingStoredAccounts = null;
        }
        Log.d("JNIcrypto", "Start");
        try {
            // Strip the surrounding quotes and unescape the JSON payload
            inputData = removeEscapedString(inputData.substring(1, inputData.length()-1));
            // For example, the input "[{\"cryptedData\":1}]" with its outer quotes becomes
            // [{"cryptedData":1}]. The first and last characters are dropped without checking
            // them. An input shorter than two characters makes substring throw, and the
            // RuntimeException catch below handles it.
            JSONArray jsonArray = new JSONArray(inputData);
            JSONArray libsodiumData = new JSONArray();
            JSONArray sjclData = new JSONArray();
            // Items carrying a "cryptedData" key go to the libsodium path; all other items go to
            // SJCL. A non-object element throws JSONException and aborts the whole batch.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                if (item.has("cryptedData")) {
                    libsodiumData.put(item);
                } else {
                    sjclData.put(item);
                }
            }

            // Libsodium
            LibsodiumDecryptor.setCredentials(credentials.username, credentials.password);
            LinkedList<SharedAccountItem> sharedAccountItems = LibsodiumDecryptor.decryptAccountsToModel(libsodiumData);
            // A null result from the libsodium decryptor simply skips storing shared accounts; the
            // SJCL part still runs.
            if (sharedAccountItems != null) {
                m_DatabaseDAO.addSharedAccountItems(sharedAccountItems);
            }

            // SJCL
            LinkedList<AccountItem> accountItems = SJCLDecryptor.decryptStoredAccounts(sjclData.toString(), credentials, null);
            // SJCL results go through cryptingAddUrlItemsToDB, so their plain passwords are
            // encrypted before storage, just like items from SaveUrlsToDatabase.
            if (accountItems != null) {
                cryptingAddUrlItemsToDB(accountItems, cryptoPass);
            }

            // The flag must be cleared before checkPendingStoredAccounts. Otherwise that call
            // would see a busy run and leave a queued payload waiting.
            synchronized (m_DecryptingStoredAccountsSyncObject) {
                m_DecryptingStoredAccounts = false;
            }

            EventBus.getDefault().post(new DecryptAndSavedPendingStoredAccounts.Response());
            checkPendingStoredAccounts();
        } catch (JSONException | RuntimeException e) {
            // On a parse or runtime failure only the flag is cleared. No Response is posted and
            // the slot is not rechecked, so a payload queued meanwhile waits for the next
            // DecryptAndSavedPendingStoredAccounts event.
            e.printStackTrace();
            synchronized (m_DecryptingStoredAccountsSyncObject) {
                m_DecryptingStoredAccounts = false;
            }
        }
    }

    // This method is executed always in new thread
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(DecryptAndSavedStoredAccounts messageEvent) {
        synchronized (m_DecryptingStoredAccountsSyncObject) {
            // While a run is active, only the latest payload is kept. For example, with A running,
            // B queues, then C replaces B, and C runs after A.
            if (m_DecryptingStoredAccounts) {
                m_PendingStoredAccounts = messageEvent.inputData;
                return;
            }
            m_DecryptingStoredAccounts = true;
        }
        decryptAndSavedStoredAccounts(messageEvent.inputData);
    }

    // This method is executed always in new thread
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(DecryptAccountItem messageEvent) {
        // A missing item or missing encrypted password is rejected before any decryption.
        if (messageEvent.accountItem == null || messageEvent.accountItem.signPass == null) {
            EventBus.getDefault().post(new DecryptAccountItem.Response(R.string.problem_decrypt_url_item_missing_sign_pass));
            return;
        }
        try {
            // decryptPass is fetched separately for each field. Success is judged only by
            // plainPass; the old-passwords result is not checked.
            messageEvent.accountItem.plainPass = m_Cryptor.decryptWithCryptoPass(messageEvent.accountItem.signPass,  m_Cryptor.decryptPass());
            messageEvent.accountItem.plainOldPasswordsJson = m_Cryptor.decryptWithCryptoPass(messageEvent.accountItem.signOldPasswordsJson, m_Cryptor.decryptPass());
            if (messageEvent.accountItem.plainPass == null) {
                EventBus.getDefault().post(new DecryptAccountItem.Response(R.string.problem_decrypt_url_item));
            } else {
                EventBus.getDefault().post(new DecryptAccountItem.Response(messageEvent.accountItem));
            }
        } catch (CryptorException | UnsupportedEncodingException e) {
            e.printStackTrace();
            EventBus.getDefault().post(new DecryptAccountItem.Response(R.string.problem_decrypt_url_item_internal_error));
        }
    }

    // This method is executed always in new thread
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(NativeDataDecrypt messageEvent) {
        // A null payload or any command other than "Account" is ignored without a Response.
        if (messageEvent.dataJson == null) {
            return;
        }
        String command = messageEvent.dataJson.optString("command", "");
        if ("Account".equals(command)) {
            String id = null;
            boolean fullyDecrypted = false;
            JSONObject addParams = messageEvent.dataJson.optJSONObject("additionalParametersForCommand");
            if (addParams != null) {
                // The id is null when absent, and an empty id is treated the same below. Both fall
                // through to the all-accounts branch.
                id = addParams.optString("id", null);
                fullyDecrypted = addParams.optBoolean("fullyDecrypted", false);
            }
            if (id != null && id.length() > 0) {
                // Own accounts are checked first. Their fields are decrypted only when
                // fullyDecrypted is set and the plain value is missing.
                AccountItem accountItem = m_DatabaseDAO.findAccountItemsForId(id);
                try {
                    if (fullyDecrypted && accountItem != null) {
                        if (accountItem.plainPass == null && accountItem.signPass != null) {
                            accountItem.plainPass = m_Cryptor.decryptWithCryptoPass(accountItem.signPass,  m_Cryptor.decryptPass());
                        }
                    }
                    if (fullyDecrypted && accountItem != null) {
                        if (accountItem.plainOldPasswordsJson == null && accountItem.signOldPasswordsJson != null) {
                            accountItem.plainOldPasswordsJson = m_Cryptor.decryptWithCryptoPass(accountItem.signOldPasswordsJson,  m_Cryptor.decryptPass());
                        }
                    }

                    if (accountItem != null) {
                        // The result is written into the request JSON itself, so the Response
                        // echoes the original command fields plus "decryptedData".
                        messageEvent.dataJson.put("decryptedData", accountItem.createWebAppJsonString());
                    } else {
                        // With no own account for the id, the shared-account table is consulted.
                        // fullyDecrypted is passed through to its JSON builder.
                        SharedAccountItem sharedAccountItem = m_DatabaseDAO.findSharedAccountItemsForId(id);
                        messageEvent.dataJson.put("decryptedData", sharedAccountItem.createWebAppJsonString(fullyDecrypted));
                    }
                    EventBus.getDefault().post(new NativeDataDecrypt.Response(messageEvent.dataJson.toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new NativeDataDecrypt.Response(R.string.problem_native_data_decrypt_create_json));
                } catch (CryptorException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new NativeDataDecrypt.Response(R.string.problem_native_data_decrypt_cryptor));
                }
            } else {
                LinkedList<AccountItem> accountItems = m_DatabaseDAO.getAllAccounts();
                // A null account list ends the request with no Response.
                if (accountItems == null) {
                    return;
                }
                try {
                    JSONArray jsonArray = new JSONArray();
                    // Here the crypto pass is fetched once for the whole batch, and only when full
                    // decryption is requested.
                    Cryptor.CryptoPass cryptoPass = null;
                    if (fullyDecrypted) {
                        cryptoPass = m_Cryptor.decryptPass();
                    }
                    for (AccountItem accountItem : accountItems) {
                        if (fullyDecrypted) {
                            if (accountItem.plainPass == null && accountItem.signPass != null) {
                                accountItem.plainPass = m_Cryptor.decryptWithCryptoPass(accountItem.signPass,  cryptoPass);
                            }
                        }
                        if (fullyDecrypted) {
                            if (accountItem.plainOldPasswordsJson == null && accountItem.signOldPasswordsJson != null) {
                                accountItem.plainOldPasswordsJson = m_Cryptor.decryptWithCryptoPass(accountItem.signOldPasswordsJson,  cryptoPass);
                            }
                        }
                        jsonArray.put(accountItem.createWebAppJsonString());
                    }

                    // Shared accounts are appended after own accounts in the same array.
                    for (SharedAccountItem item : m_DatabaseDAO.getAllSharedAccounts()) {
                        jsonArray.put(item.createWebAppJsonString(fullyDecrypted));
                    }
                    messageEvent.dataJson.put("decryptedData", jsonArray);
                    EventBus.getDefault().post(new NativeDataDecrypt.Response(messageEvent.dataJson.toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new NativeDataDecrypt.Response(R.string.problem_native_data_decrypt_create_json));
                } catch (CryptorException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new NativeDataDecrypt.Response(R.string.problem_native_data_decrypt_cryptor));
                }
            }
        }
    }

    // This method is executed always in new thread
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(DecryptSjcl messageEvent) {
        try {
            // Both outcomes carry messageEvent.id so the requester can match the reply. The catch
            // turns any exception, including the one thrown below, into an error Response.
            String result = SJCLDecryptor.decrypt(messageEvent.key, messageEvent.message);
            // A key that does not open the envelope gives null, which is a failure too.
            if (result == null)
                throw new IllegalArgumentException("The key does not open the message");
            EventBus.getDefault().post(new DecryptSjcl.Response(messageEvent.id, result));
        } catch (Exception e) {
            EventBus.getDefault().post(new DecryptSjcl.Response(messageEvent.id, e));
        }
    }

    /**
     * Returns the stored username only when the PIN key, salt, nonce and encrypted password are
     * all present. The username itself may still be null. Nothing is decrypted.
     */
    public String credentialUsernameSaved() {
        SharedPreferences sp = m_Context.getSharedPreferences(Cryptor.PREFS_NAME, Context.MODE_PRIVATE);
        String savedPinKey = sp.getString(Cryptor.PREFERENCIES_PIN_KEY, null);
        String savedPinSalt = sp.getString(Cryptor.PREFERENCIES_PIN_SALT_KEY, null);
        String savedPinNonce = sp.getString(Cryptor.PREFERENCIES_PIN_NONCE_KEY, null);
        String savedLoginUsername = sp.getString(Cryptor.PREFERENCIES_LOGIN_USERNAME, null);
        String savedLoginPasswordEncrypted = sp.getString(Cryptor.PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED, null);
        if (savedPinKey == null || savedPinSalt == null || savedLoginPasswordEncrypted == null || savedPinNonce == null) {
            return null;
        }
        return savedLoginUsername;
    }

    public void removePinAndCredentials() {
        // Clearing the slot first stops a queued batch from being decrypted later; a run already
        // in progress is not stopped.
        synchronized (m_DecryptingStoredAccountsSyncObject) {
            m_PendingStoredAccounts = null;
        }

        m_Cryptor.removePassword(m_Context);
        SharedPreferences sp = m_Context.getSharedPreferences(Cryptor.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(Cryptor.PREFERENCIES_LOGIN_USERNAME);
        editor.remove(Cryptor.PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED);
        editor.remove(Cryptor.PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED_FINGERPRINT);
        editor.remove(Cryptor.PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED_FINGERPRINT_IV);
        editor.remove(Cryptor.PREFERENCIES_LOGIN_FINGERPRINT_ENABLED);

        // apply() writes the removals in the background, so a read straight afterwards on this
        // same SharedPreferences object already sees them gone.
        editor.apply();
    }

    public boolean isFingerprintEnabled() {
        return m_Cryptor.isFingerprintEnabled(m_Context);
    }

    public void eraseDatabase() {
        // Only the DAO's database is dropped; PIN and login preferences stay until
        // removePinAndCredentials.
        m_DatabaseDAO.removeDatabase();
    }
}
