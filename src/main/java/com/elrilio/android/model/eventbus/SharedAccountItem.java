/*
 * Wraps one account kept as raw JSON text and rebuilds it as {"id":...,
 * "doc":{"_id","_rev","data"}}. createWebAppJsonString parses the text again on each call, moves
 * _id and _rev out of the data into doc, and then either decrypts the three listed fields through
 * LibsodiumDecryptor or removes them. The stored json string itself is never changed.
 */
package com.elrilio.android.model.eventbus;

import com.elrilio.android.utils.LibsodiumDecryptor;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedAccountItem {

    public static final String ACCOUNT_MODEL_TYPE = "Account";
    /**
     * Fields that are either decrypted or dropped in createWebAppJsonString; adding a name here
     * applies both rules to it.
     */
    public static final List<String> DEEP_ENCRYPT_PROPERTIES = Arrays.asList("password", "oldPasswords", "_legacy");

    public String id;
    public String accountId;
    public String json;

    public SharedAccountItem() { }

    public SharedAccountItem(SharedAccountItem other) {
        id = other.id;
        accountId = other.accountId;
        json = other.json;
    }

    /**
     * Stores the id into accountId and leaves the id field null.
     */
    public SharedAccountItem(String id, String plainAccountJson) throws JSONException {
        this.accountId = id;
        this.json = plainAccountJson;
    }

    public JSONObject createWebAppJsonString(boolean decrypt) throws JSONException {
        JSONObject dataObject = new JSONObject(json);

        JSONObject docObject = new JSONObject();
        JSONObject theObject = new JSONObject();

        // remove both returns the value and deletes it, so _id and _rev end up in doc and not in
        // data; an absent key gives null, which put then leaves out.
        docObject.put("_id", (String) dataObject.remove("_id"));
        docObject.put("_rev", (String) dataObject.remove("_rev"));

        if (decrypt) {
            // Each listed key must be present: get throws JSONException if it is missing, and the
            // cast throws ClassCastException if the value isn't a string.
            for (String key : DEEP_ENCRYPT_PROPERTIES) {
                dataObject.put(key, LibsodiumDecryptor.decrypt((String) dataObject.get(key)));
            }
        } else {
            // Without decryption, these three fields are removed, so no encrypted value goes into
            // the result.
            for (String key : DEEP_ENCRYPT_PROPERTIES) dataObject.remove(key);
        }

        docObject.put("data", dataObject);
        theObject.put("doc", docObject);
        // The top-level id comes from accountId, which the two-argument constructor sets.
        theObject.put("id", accountId);
        return theObject;
    }

}
