/*
 * Holds one stored account as public fields and turns it into a nested JSON object. A copy
 * constructor or an all-fields constructor fills the fields, and createWebAppJsonString then nests
 * them: id and key at the top, rev under value, and a doc holding owner, _id, _rev and a data
 * object that carries its own _meta. Only the plain password and the plain old-passwords list go
 * into that JSON, while signPass and signOldPasswordsJson are carried but not written.
 */
package com.elrilio.android.model.eventbus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountItem {

    public static final String ACCOUNT_MODEL_TYPE = "Account";

	public String id;
	public String accountId;
	public String key;
	public String rev;

    public String owner;
    public String _accountId;
    public String _rev;

    /**
     * type is written as _meta.type, and the other strings go into data, with email written under
     * the key username.
     */
    public String url, email, plainPass, signPass, icon, notes, type;
    /**
     * These are primitives, so they can't be null: the all-fields constructor turns a null
     * argument into 0, and createWebAppJsonString always writes a number for them.
     */
    public long lastUsedAt, lastPasswordUpdate;
    /**
     * These are boxed and may stay null, and org.json's JSONObject.put drops the key when given a
     * null value, so a null createdAt leaves it out of _meta.
     */
    public Long createdAt, updatedAt;

    public Boolean favorite;
    public Boolean subdomainOnly;
    /**
     * Holds the text of a JSON array that is parsed only when serializing, so malformed text fails
     * in createWebAppJsonString and not when it is stored.
     */
    public String categoriesJson;
    public String plainOldPasswordsJson;
    public String signOldPasswordsJson;

	public AccountItem() { }

    /**
     * Field-by-field copy. Every field is a String, a boxed value or a primitive, all immutable,
     * so the copy and the source share no mutable state.
     */
    public AccountItem(AccountItem other) {
        this.url = other.url;
        this.email = other.email;
        this.plainPass = other.plainPass;
        this.signPass = other.signPass;
        this.id = other.id;
        this.accountId = other.accountId;
        this.key = other.key;
        this.rev = other.rev;
        this.owner = other.owner;
        this._accountId = other._accountId;
        this._rev = other._rev;
        this.icon = other.icon;
        this.notes = other.notes;
        this.type = other.type;
        this.lastUsedAt = other.lastUsedAt;
        this.lastPasswordUpdate = other.lastPasswordUpdate;
        this.categoriesJson = other.categoriesJson;
        this.createdAt = other.createdAt;
        this.updatedAt = other.updatedAt;
        this.favorite = other.favorite;
        this.subdomainOnly = other.subdomainOnly;
        this.plainOldPasswordsJson = other.plainOldPasswordsJson;
        this.signOldPasswordsJson = other.signOldPasswordsJson;
    }

    public AccountItem(String url, String email, String plainPass, String signPass, String id, String accountId,
                       String key, String rev, String owner, String _accountId, String _rev, String icon, String notes,
                       String categoriesJson, Long lastUsedAt, Long lastPasswordUpdate, String type, Long createdAt,
                       Long updatedAt, Boolean favorite, Boolean subdomainOnly, String plainOldPasswordsJson,
                       String signOldPasswordsJson) throws JSONException {
        this.url = url;
        this.email = email;
        this.plainPass = plainPass;
        this.signPass = signPass;
        this.id = id;
        this.accountId = accountId;
        this.key = key;
        this.rev = rev;
        this.owner = owner;
        this._accountId = _accountId;
        this._rev = _rev;
        this.icon = icon;
        this.notes = notes;
        this.type = type;
        // Example: a null lastUsedAt becomes 0, while 1500L is unboxed to 1500.
        this.lastUsedAt = lastUsedAt != null ? lastUsedAt : 0;
        this.lastPasswordUpdate = lastPasswordUpdate != null ? lastPasswordUpdate : 0;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.favorite = favorite;
        this.subdomainOnly = subdomainOnly;
        this.categoriesJson = categoriesJson;
        this.plainOldPasswordsJson = plainOldPasswordsJson;
        this.signOldPasswordsJson = signOldPasswordsJson;
    }

    /**
     * Exact, case-sensitive equality with url, so a partial url never matches. A null searchString
     * throws NullPointerException, and a null url never matches.
     */
    public boolean matchSearch(String searchString) {
        return searchString.equals(this.url);
    }

    /**
     * Example result shape:
     * {"id":accountId,"key":key,"value":{"rev":rev},"doc":{"owner":..,"_id":_accountId,"_rev":_rev,"data":{"username":email,...,"_meta":{...}}}}.
     */
    public JSONObject createWebAppJsonString() throws JSONException {
        JSONObject all = new JSONObject();
        all.put("id", accountId);
        all.put("key", key);
        JSONObject value = new JSONObject();
        value.put("rev", rev);
        all.put("value", value);
        JSONObject doc = new JSONObject();
        doc.put("owner", owner);
        doc.put("_id", _accountId);
        doc.put("_rev", _rev);
        JSONObject data = new JSONObject();
        data.put("username", email);
        data.put("url", url);
        data.put("password", plainPass);
        data.put("icon", icon);
        data.put("notes", notes);
        data.put("lastUsedAt", lastUsedAt);
        data.put("lastPasswordUpdate", lastPasswordUpdate);
        data.put("favorite", favorite);
        data.put("subdomainOnly", subdomainOnly);
        // The array is parsed only if the text is set; invalid JSON text throws JSONException out
        // of this method.
        if (categoriesJson != null) {
            data.put("categories", new JSONArray(categoriesJson));
        }
        if (plainOldPasswordsJson != null) {
            data.put("oldPasswords", new JSONArray(plainOldPasswordsJson));
        }
        // _meta sits inside data, not beside it in doc.
        JSONObject _meta = new JSONObject();
        _meta.put("type", type);
        _meta.put("createdAt", createdAt);
        _meta.put("updatedAt", updatedAt);
        data.put("_meta", _meta);
        doc.put("data", data);
        all.put("doc", doc);
        return all;
    }

}
