/*
 * Decrypts a JSON list of stored account records, each holding an encrypted envelope, into
 * AccountItem objects. decryptStoredAccounts derives one password from the credentials, walks the
 * list, and passes each record's doc.data to processItemData. processItemData unescapes that text,
 * parses it into SigningParams and decrypts it through JNIBridge. Nested password and oldPasswords
 * envelopes inside the decrypted JSON are opened the same way, with the same derived password.
 * Records that are malformed, fail to decrypt or are not of the account type are skipped one by
 * one.
 */
package com.elrilio.android.utils;

import android.util.Base64;

import com.elrilio.android.model.Credentials;
import com.elrilio.android.model.eventbus.AccountItem;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.crypto.InvalidCipherTextException;

public class SJCLDecryptor {

    public interface Listener {
        public void getUrlItem(AccountItem item);
    }

    /**
     * Returns null when the password cannot be derived, when storedData is null or shorter than 2
     * characters, or when it is not a JSON array; "[]" passes the length check and yields an empty
     * list.
     */
    public static LinkedList<AccountItem> decryptStoredAccounts(String storedData, Credentials cred, Listener listener) {
        String sjclPass;
        try {
            sjclPass = createSjclPassword(cred.username, cred.password);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        if (storedData == null || storedData.length() < 2) {
            return null;
        }
        LinkedList<AccountItem> accounts = new LinkedList<>();
        try {
            JSONArray jAccountsList = new JSONArray(storedData);
            int len = jAccountsList.length();

            for (int i = 0; i < len; i++) {
                JSONObject jAccountItem = jAccountsList.optJSONObject(i);
                if (jAccountItem == null) continue;
                JSONObject jDocItem = jAccountItem.optJSONObject("doc");
                if (jDocItem == null) continue;
                String encryptedItemData = jDocItem.optString("data", null);
                if (encryptedItemData == null) continue;
                // Exceptions are caught per record, so one bad record is logged and skipped while
                // the rest are still read.
                try {
                    AccountItem accountItem = processItemData(encryptedItemData, sjclPass);
                    if (accountItem == null) continue;
                    accountItem.accountId = jAccountItem.optString("id", null);
                    accountItem.key = jAccountItem.optString("key", null);
                    JSONObject jValueItem = jAccountItem.optJSONObject("value");
                    if (jValueItem != null) {
                        accountItem.rev = jValueItem.optString("rev", null);
                    }
                    accountItem.owner = jDocItem.optString("owner", null);
                    accountItem._accountId = jDocItem.optString("_id", null);
                    accountItem._rev = jDocItem.optString("_rev", null);
                    if (accountItem.type == null || !AccountItem.ACCOUNT_MODEL_TYPE.equals(accountItem.type)) continue;
                    accounts.add(accountItem);
                    if (listener == null) continue;
                    // The listener sees each item only after it has been added to the list.
                    listener.getUrlItem(accountItem);
                } catch (JSONException | InvalidCipherTextException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return accounts;
    }

    /**
     * Three SHA-512 rounds, all over UTF-8 bytes: one over the username, one over the password
     * followed by the username, and a final one over the two resulting strings joined.
     */
    public static String createSjclPassword(String username, String password) throws UnsupportedEncodingException {
        String hash1 = Cryptor.computeSha512(username.getBytes("UTF-8"));
        String hash2 = Cryptor.computeSha512((password + username).getBytes("UTF-8"));
        return Cryptor.computeSha512((hash1 + hash2).getBytes("UTF-8"));
    }

    public static AccountItem processItemData(String data, String password) throws JSONException, UnsupportedEncodingException, InvalidCipherTextException {
        AccountItem accountItem = new AccountItem();
        // Replaces each backslash-quote with a quote and then each double backslash with one
        // backslash, so an envelope stored as escaped JSON text parses as a plain object.
        String dataClone = removeEscapedString(data);
        SigningParams sp = new SigningParams(dataClone);
        String strData = decryptAccountItem(sp, password);
        if (strData == null) {
            return null;
        }
        JSONObject jData = new JSONObject(strData);
        // getJSONObject throws when _meta is missing, and the caller catches that and skips the
        // record; any type other than the account type returns null.
        if (!jData.getJSONObject("_meta").optString("type").equals(AccountItem.ACCOUNT_MODEL_TYPE)) {
            return null;
        }
        // url and password are required, because getString throws if either is absent.
        accountItem.url = jData.getString("url");
        String pass = jData.getString("password");
        // An empty password field means there is no nested envelope and gives an empty plainPass;
        // otherwise the field is itself an escaped envelope whose decrypted JSON holds the text
        // under value.
        if (pass != null && pass.length() > 0) {
            pass = removeEscapedString(pass);
            sp = new SigningParams(pass);
            strData = decryptAccountItem(sp, password);
            if (strData == null) {
                return null;
            }
            accountItem.plainPass = new JSONObject(strData).getString("value");
        } else {
            accountItem.plainPass = "";
        }
        String oldPasswords = jData.optString("oldPasswords", null);
        // Values of 2 characters or fewer, such as an empty string or {}, count as no history and
        // leave plainOldPasswordsJson null.
        if (oldPasswords != null && oldPasswords.length() > 2) {
            oldPasswords = removeEscapedString(oldPasswords);
            sp = new SigningParams(oldPasswords);
            strData = decryptAccountItem(sp, password);
            // A failed nested decryption drops the whole item, not just this field.
            if (strData == null) {
                return null;
            }
            JSONObject jOldPasswords = new JSONObject(strData);
            if (jOldPasswords.has("value")) {
                accountItem.plainOldPasswordsJson = jOldPasswords.optString("value");
            }
        } else {
            accountItem.plainOldPasswordsJson = null;
        }
        accountItem.email = jData.optString("username", null);
        accountItem.icon = jData.optString("icon", null);
        accountItem.notes = jData.optString("notes", null);
        accountItem.lastUsedAt = jData.optLong("lastUsedAt", 0);
        accountItem.lastPasswordUpdate = jData.optLong("lastPasswordUpdate", 0);
        JSONArray jCategories = jData.optJSONArray("categories");
        if (jCategories != null) {
            accountItem.categoriesJson = jCategories.toString();
        }
        // favorite and subdomainOnly are set only when present and not JSON null; otherwise they
        // keep AccountItem's defaults.
        if (!jData.isNull("favorite")) {
            accountItem.favorite = jData.optBoolean("favorite");
        }
        if (!jData.isNull("subdomainOnly")) {
            accountItem.subdomainOnly = jData.optBoolean("subdomainOnly");
        }
        JSONObject jMeta = jData.optJSONObject("_meta");
        if (jMeta != null) {
            accountItem.type = jMeta.optString("type", null);
            if (!jMeta.isNull("createdAt")) {
                accountItem.createdAt = jMeta.optLong("createdAt");
            }
            if (!jMeta.isNull("updatedAt")) {
                accountItem.updatedAt = jMeta.optLong("updatedAt");
            }
        }

        return accountItem;
    }

    private static String decryptAccountItem(SigningParams p, String password) throws UnsupportedEncodingException, InvalidCipherTextException {
        // ks is divided by 8 before the call, so an envelope with ks 256 passes 32.
        return JNIBridge.getMsgFromJni(p.iv, p.ct, password.getBytes("UTF-8"), p.salt, p.iter, p.ks / 8);
    }

    /**
     * Unlike processItemData, this method does no unescaping, so sjclParams must already be plain
     * JSON.
     */
    public static String decrypt(String key, String sjclParams) throws UnsupportedEncodingException, JSONException {
        SigningParams p = new SigningParams(sjclParams);
        // key supplies the password bytes, and sjclParams supplies the whole envelope.
        return JNIBridge.getMsgFromJni(p.iv, p.ct, key.getBytes("UTF-8"), p.salt, p.iter, p.ks / 8);
    }

    private static String removeEscapedString(String data) {
        return data.replace("\\\"", "\"").replace("\\\\", "\\");
    }

    public static class SigningParams {
        public int v;
        public byte[] ct;
        public int iter;
        public int ks;
        public int ts;
        public byte[] iv;
        public byte[] salt;
        public String cipher;
        public String adata;
        public String mode;


        /**
         * getString and getInt throw JSONException when any of the seven fields is missing; iv,
         * salt and ct are decoded from Base64 with the DEFAULT flag.
         */
        public SigningParams(String rawParams) throws JSONException {
            JSONObject o = new JSONObject(rawParams);
            iv = Base64.decode(o.getString("iv"), Base64.DEFAULT);
            salt = Base64.decode(o.getString("salt"), Base64.DEFAULT);
            ct = Base64.decode(o.getString("ct"), Base64.DEFAULT);
            v = o.getInt("v");
            iter = o.getInt("iter");
            ks = o.getInt("ks");
            ts = o.getInt("ts");
        }
    }
}
