/*
 * Covers the vault flow between page and native code. dataSynced asks the page for raw encrypted
 * items, and once a PIN exists the app decrypts them and stores accounts and shared accounts.
 * runNativeDataDecrypt and decryptSjcl return their results to the page as scripts. The fixtures
 * come from sjcl.json plus one libsodium-sealed shared item built in rawItems. synced gives other
 * tests, PageCommandsTest included, an app with both kinds stored.
 */
package com.elrilio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.elrilio.android.model.db.DatabaseHelper;
import com.elrilio.android.model.eventbus.DecryptAndSavedStoredAccounts;
import com.elrilio.android.utils.LibsodiumDecryptor;

import java.io.InputStream;
import java.util.Scanner;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {

    /**
     * The \A delimiter matches only at the start of input, so next returns the whole resource as
     * one token.
     */
    static JSONObject data() throws Exception {
        InputStream in = VaultTest.class.getResourceAsStream("/sjcl.json");
        return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }

    /** The raw items of sjcl.json and one libsodium sealed item, as the page answers them. */
    static String rawItems() throws Exception {
        // These are the same username and password that synced passes to createPin, and the sealed
        // fields below are made with them.
        LibsodiumDecryptor.setCredentials("user@example.com", "secret");
        // The password, oldPasswords and _legacy fields are each sealed on their own, then the
        // whole object is sealed again as the cryptedData of item sh1.
        JSONObject shared = new JSONObject().put("_id", "sh1").put("_rev", "1-sh1").put("url", "shared.example.com")
                .put("password", LibsodiumDecryptor.encrypt("shared-pass"))
                .put("oldPasswords", LibsodiumDecryptor.encrypt("[]"))
                .put("_legacy", LibsodiumDecryptor.encrypt("{}"));
        JSONArray items = data().getJSONArray("items");
        items.put(new JSONObject().put("id", "sh1").put("cryptedData", LibsodiumDecryptor.encrypt(shared.toString())));
        // JSONObject.quote turns the array text into a JSON string literal, the form in which an
        // evaluateJavascript callback delivers a returned string.
        return JSONObject.quote(items.toString());
    }

    static AppDriver synced() throws Exception {
        AppDriver app = new AppDriver().start();
        app.createPin("user@example.com", "secret", "1234");
        app.page("dataSynced", null);
        app.answer(rawItems());
        return app;
    }

    /** The decryptedData of the app's answer to runNativeDataDecrypt. */
    private static String decrypted(AppDriver app, String parameters) throws Exception {
        app.page("runNativeDataDecrypt", "{\"command\":\"Account\",\"additionalParametersForCommand\":" + parameters + "}");
        String script = app.lastScript();
        String prefix = "window.callWhenNativeDataDecryptIsReady(";
        assertTrue(script, script.startsWith(prefix));
        // Cutting off the prefix and the closing parenthesis leaves the script's single string
        // argument; wrapping it in brackets lets JSONArray parse that literal, and getString(0)
        // gives the unescaped JSON. For example,
        // window.callWhenNativeDataDecryptIsReady("{\"decryptedData\":[]}") gives
        // {"decryptedData":[]}.
        String json = new JSONArray("[" + script.substring(prefix.length(), script.length() - 1) + "]").getString(0);
        // get keeps an object, array or string as it is, so toString yields JSON text for one item
        // or for all of them, such as [] when nothing is stored.
        return new JSONObject(json).get("decryptedData").toString();
    }

    @Test
    public void syncStoresBothKindsOfItems() throws Exception {
        AppDriver app = new AppDriver().start();
        app.createPin("user@example.com", "secret", "1234");
        app.page("dataSynced", null);
        // dataSynced first asks the page for its raw data; once the page answers, the app tells
        // the page the data is ready.
        assertEquals("window.getEncryptedRawDatabaseData()", app.lastScript());
        app.answer(rawItems());

        assertEquals("window.callWhenNativeHasData()", app.lastScript());
        // The Note item is not an account.
        assertEquals(1, AppDriver.rows("accounts"));
        // sh1 is the one shared account, stored in its own table.
        assertEquals(1, AppDriver.rows("sharedAccounts"));
        // The pass_sign of acc1 must not hold site-pass, the password its decrypted item shows, in
        // clear.
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery("SELECT pass_sign FROM accounts WHERE account_id = ?", new String[]{"acc1"});
        assertTrue(cursor.moveToFirst());
        assertFalse(cursor.getString(0).contains("site-pass"));
        cursor.close();
    }

    @Test
    public void dataSyncedBeforeThePinWaitsForIt() throws Exception {
        AppDriver app = new AppDriver().start();
        app.page("dataSynced", null);
        app.answer(rawItems());
        // Without a PIN the payload is held: nothing is signalled, and createPin then stores it
        // and signals.
        assertFalse(app.scripts().contains("window.callWhenNativeHasData()"));

        app.createPin("user@example.com", "secret", "1234");
        assertEquals("window.callWhenNativeHasData()", app.lastScript());
        assertEquals(1, AppDriver.rows("accounts"));
    }

    @Test
    public void aFailedPayloadDoesNotStallTheNextSync() throws Exception {
        AppDriver app = new AppDriver().start();
        app.createPin("user@example.com", "secret", "1234");
        // Posts a null payload straight to the event bus, and settle lets it be handled before the
        // page sync below.
        EventBus.getDefault().post(new DecryptAndSavedStoredAccounts(null));
        app.settle();
        // An envelope that is not base64 makes the SJCL decryptor throw.
        String envelope = new JSONObject().put("iv", "*").put("salt", "*").put("ct", "*").put("v", 1).put("iter", 1).put("ks", 128).put("ts", 64).toString();
        app.page("dataSynced", null);
        app.answer(JSONObject.quote(new JSONArray().put(new JSONObject().put("doc", new JSONObject().put("data", envelope))).toString()));

        // After the throwing payload, a normal sync must still go through and store acc1.
        app.page("dataSynced", null);
        app.answer(rawItems());
        assertEquals(1, AppDriver.rows("accounts"));
    }

    @Test
    public void aPayloadQueuedDuringASyncRunsAfterIt() throws Exception {
        AppDriver app = new AppDriver().start();
        app.createPin("user@example.com", "secret", "1234");
        // The vault arrives while an empty one is being decrypted.
        Object controller = ReflectionHelpers.getField(app.activity, "m_MainController");
        ReflectionHelpers.setField(controller, "m_DecryptingStoredAccounts", true);
        ReflectionHelpers.setField(controller, "m_PendingStoredAccounts", rawItems());
        ReflectionHelpers.callInstanceMethod(controller, "decryptAndSavedStoredAccounts", ClassParameter.from(String.class, JSONObject.quote("[]")));
        app.settle();
        assertEquals(1, AppDriver.rows("accounts"));
    }

    @Test
    public void givesThePageOneOrAllItems() throws Exception {
        AppDriver app = synced();

        // fullyDecrypted true includes the password and false leaves it out, for plain and shared
        // items alike.
        JSONObject account = new JSONObject(decrypted(app, "{\"id\":\"acc1\",\"fullyDecrypted\":true}"));
        assertEquals("site-pass", account.getJSONObject("doc").getJSONObject("data").getString("password"));
        assertEquals("example.com", account.getJSONObject("doc").getJSONObject("data").getString("url"));
        account = new JSONObject(decrypted(app, "{\"id\":\"acc1\",\"fullyDecrypted\":false}"));
        assertFalse(account.getJSONObject("doc").getJSONObject("data").has("password"));

        JSONObject shared = new JSONObject(decrypted(app, "{\"id\":\"sh1\",\"fullyDecrypted\":true}"));
        assertEquals("shared-pass", shared.getJSONObject("doc").getJSONObject("data").getString("password"));
        shared = new JSONObject(decrypted(app, "{\"id\":\"sh1\",\"fullyDecrypted\":false}"));
        assertFalse(shared.getJSONObject("doc").getJSONObject("data").has("password"));

        // Without an id every item comes back, in the order acc1 then sh1.
        JSONArray all = new JSONArray(decrypted(app, "{\"fullyDecrypted\":true}"));
        assertEquals(2, all.length());
        assertEquals("acc1", all.getJSONObject(0).getString("id"));
        assertEquals("sh1", all.getJSONObject(1).getString("id"));
    }

    @Test
    public void sharedAccountsOutliveARestart() throws Exception {
        AppDriver app = synced();
        app.restart();

        // Shared items stay readable after the activity restarts.
        JSONObject shared = new JSONObject(decrypted(app, "{\"id\":\"sh1\",\"fullyDecrypted\":false}"));
        assertEquals("shared.example.com", shared.getJSONObject("doc").getJSONObject("data").getString("url"));
    }

    @Test
    public void decryptsAnSjclStringForThePage() throws Exception {
        AppDriver app = new AppDriver().start();
        JSONObject data = data();
        // Both envelopes from sjcl.json must decrypt with its key to the same text, resolving the
        // page promise with the given id.
        for (String envelope : new String[]{data.getString("envelope"), data.getString("envelope256")}) {
            app.page("decryptSjcl", new JSONObject().put("id", "7").put("key", data.getString("key")).put("string", envelope).toString());
            assertEquals("window.SPBridge.resolvePromiseById(\"7\",\"plain text for the page\")", app.lastScript());
        }

        // A string that is not an envelope and a wrong key both reject the promise with their id;
        // only the prefix is checked, so the error text may vary.
        app.page("decryptSjcl", new JSONObject().put("id", "8").put("key", "page-key").put("string", "not an envelope").toString());
        assertTrue(app.lastScript(), app.lastScript().startsWith("window.SPBridge.rejectPromiseById(\"8\","));
        app.page("decryptSjcl", new JSONObject().put("id", "9").put("key", "wrong-key").put("string", data.getString("envelope")).toString());
        assertTrue(app.lastScript(), app.lastScript().startsWith("window.SPBridge.rejectPromiseById(\"9\","));
    }

    @Test
    public void clientLogoutForgetsTheDevice() throws Exception {
        AppDriver app = synced();
        app.page("clientLogout", null);
        // After clientLogout the device is forgotten, and a decrypt without an id returns an empty
        // list.
        app.assertForgotten();
        assertEquals("[]", decrypted(app, "{}"));
    }
}
