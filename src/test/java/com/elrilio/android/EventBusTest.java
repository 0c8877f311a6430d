/*
 * Posts the app's bus events directly on the default EventBus after a PIN has been created through
 * the driver, then checks what the subscribers did. It checks stored rows, the decrypted item,
 * toasts, snackbars and started activities. Each post is followed by settle, so background and
 * main-thread subscribers are done before the assertions.
 */
package com.elrilio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import com.elrilio.android.model.db.DatabaseHelper;
import com.elrilio.android.model.eventbus.AccountItem;
import com.elrilio.android.model.eventbus.DecryptAccountItem;
import com.elrilio.android.model.eventbus.LoadAccountsFromDatabase;
import com.elrilio.android.model.eventbus.RemovePin;
import com.elrilio.android.model.eventbus.SaveUrlsToDatabase;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    private static void post(AppDriver app, Object event) {
        EventBus.getDefault().post(event);
        app.settle();
    }

    @Test
    public void savesDecryptsAndFindsAccounts() {
        AppDriver app = new AppDriver().start();
        // The app must hold a PIN and credentials before the account events arrive.
        app.createPin("user@example.com", "secret", "1234");

        AccountItem item = new AccountItem();
        item.accountId = "s1";
        item.url = "saved.example.com";
        item.plainPass = "saved-pass";
        post(app, new SaveUrlsToDatabase(item));
        // The saved password is read back straight from the accounts table, and the plain text
        // must not appear in it.
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery("SELECT pass_sign FROM accounts WHERE account_id = ?", new String[]{"s1"});
        cursor.moveToFirst();
        AccountItem stored = new AccountItem();
        stored.signPass = cursor.getString(0);
        cursor.close();
        assertFalse(stored.signPass.contains("saved-pass"));

        // The subscriber writes plainPass into the same AccountItem object that was posted.
        post(app, new DecryptAccountItem(stored));
        assertEquals("saved-pass", stored.plainPass);
        assertEquals(app.activity.getString(R.string.password_decrypted), ShadowToast.getTextOfLatestToast());
        // An item without signPass is not decrypted; a snackbar reports the problem instead.
        post(app, new DecryptAccountItem(new AccountItem()));
        assertEquals(app.activity.getString(R.string.problem_decrypt_url_item_missing_sign_pass), app.snackbar());

        post(app, new LoadAccountsFromDatabase("s1", null));
        assertEquals("https://saved.example.com", shadowOf(app.activity).getNextStartedActivity().getDataString());
        post(app, new LoadAccountsFromDatabase("unknown", "saved.example.com"));
        assertEquals("https://saved.example.com", shadowOf(app.activity).getNextStartedActivity().getDataString());
        post(app, new LoadAccountsFromDatabase("unknown", "other.example.com"));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void removesThePin() {
        AppDriver app = new AppDriver().start();
        app.createPin("user@example.com", "secret", "1234");
        post(app, new RemovePin());
        // After RemovePin, a new activity no longer opens the PIN screen.
        app.restart();
        assertFalse(app.pinScreenOpen());
    }
}
