/*
 * Derives a libsodium box key pair from a username and password, and uses it to open and create
 * sealed boxes carried as hex strings. setCredentials must run first: it hashes the credentials
 * and fills the static key fields that encrypt and decrypt read. decryptAccountsToModel decrypts
 * each account's cryptedData field and merges the resulting JSON fields into a copy of that
 * account.
 */
package com.elrilio.android.utils;

import com.elrilio.android.model.eventbus.SharedAccountItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.libsodium.jni.NaCl;
import org.libsodium.jni.Sodium;
import org.libsodium.jni.crypto.Hash;
import org.libsodium.jni.encoders.Encoder;

public class LibsodiumDecryptor {
    private static Sodium _sodium;
    private static byte[] _publicKey;
    private static byte[] _privateKey;
    private static String _username;
    private static String _password;

    /**
     * Loads the native library handle on first use and reuses it afterwards.
     */
    private static Sodium sodium() {
        if (_sodium == null) {
            _sodium = NaCl.sodium();
        }

        return _sodium;
    }

    private static void initKeyPair() {
        byte[] seed = new byte[32];
        // _password is the hex SHA-512 from setCredentials, 128 characters long, so substring(64)
        // starts at its midpoint.
        byte[] password = _password.substring(64).getBytes();
        byte[] username = _username.getBytes();

        _publicKey = new byte[sodium().crypto_box_publickeybytes()];
        _privateKey = new byte[sodium().crypto_box_secretkeybytes()];

        // Seed is a hash of the username keyed with the second half of the password hash
        sodium().crypto_generichash(seed, seed.length, username, username.length, password, password.length);

        sodium().crypto_box_seed_keypair(_publicKey, _privateKey, seed);
    }

    public static String decrypt(String hexMsg) {
        byte[] msg = Encoder.HEX.decode(hexMsg);
        // 48 bytes of sealed box overhead
        byte[] decrypted = new byte[msg.length - 48];

        // Without credentials the result is an empty string rather than an exception, and callers
        // that parse it as JSON then fail.
        if (!checkCredentials())
            return "";

        sodium().crypto_box_seal_open(decrypted, msg, msg.length, _publicKey, _privateKey);

        return Encoder.RAW.encode(decrypted);
    }

    public static String encrypt(String plainMsg) {
        byte[] msg = Encoder.RAW.decode(plainMsg);
        // Adds the same 48-byte overhead, so a 10-byte message yields 58 bytes, or 116 hex
        // characters; unlike decrypt, this method does not check credentials.
        byte[] encrypted = new byte[msg.length + 48];

        sodium().crypto_box_seal(encrypted, msg, msg.length, _publicKey);

        return Encoder.HEX.encode(encrypted);
    }

    public static void setCredentials(String username, String password) {
        // The username is appended to the password before hashing, so the same password gives
        // different keys for different users.
        _password = password + username;
        _username = username;
        _password = new Hash().sha512(_password, Encoder.HEX);

        initKeyPair();
    }

    public static boolean checkCredentials() {
        return _username != null && _password != null;
    }

    private static String[] getKeys(JSONObject jObject) {
        List<String> keys = new ArrayList<>();
        Iterator keysIter = jObject.keys();

        while (keysIter.hasNext())
            keys.add((String) keysIter.next());

        return keys.toArray(new String[keys.size()]);
    }

    public static LinkedList<SharedAccountItem> decryptAccountsToModel(JSONArray data) {
        LinkedList<SharedAccountItem> sharedAccounts;

        try {
            sharedAccounts = new LinkedList<>();

            for (int i = 0; i < data.length(); i++) {
                JSONObject jAccount = data.optJSONObject(i);
                String cryptedData = jAccount.optString("cryptedData");
                String decryptedData = decrypt(cryptedData);

                JSONObject jDecryptedData = new JSONObject(decryptedData);
                // Copies every field of the stored account, and the decrypted fields are then
                // written over it, so a decrypted key with the same name wins; for example {_id:
                // a, cryptedData: …} with decrypted {url: x} becomes {_id: a, url: x}.
                JSONObject jNewAccount = new JSONObject(jAccount, getKeys(jAccount));

                for (String key : getKeys(jDecryptedData)) {
                    jNewAccount.put(key, jDecryptedData.get(key));
                }
                jNewAccount.remove("cryptedData");
                SharedAccountItem item = new SharedAccountItem(
                        jNewAccount.optString("_id"),
                        jNewAccount.toString()
                );
                sharedAccounts.add(item);
            }

            return sharedAccounts;
        } catch (Exception e) {
            return null;
        }
    }
}
