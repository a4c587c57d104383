/*
 * Checks the sync run when the notification list opens: local rows missing on the server are
 * deleted, rows already held stay read, new ones arrive flagged with their url, and a verified
 * purchase turns on the license and hides the banner. A 403 signs the user out to the login
 * screen, and a SyncTask started before the refresh item exists still finishes.
 */
package com.drabevan.app.notifymyandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Sync with the server when the list opens. */
public class SyncTest extends AppTestBase {

  @Test
  public void syncAppliesAddsDeletesAndLicense() {
    String user = newAccount();
    long kept = notify(user, "GitHub", 0, "");
    long added = notify(user, "ZNC", 1, "https://irc.example");
    server.call("/privateapi/verifyPurchase", params("u", user, "p", PASSWORD, "productid", "premium", "token", "t"));
    storeLogin(user, PASSWORD);
    NotificationDbAdapter store = new NotificationDbAdapter(app).open();
    // The kept notification is already stored, so only the ZNC one counts as new and the toast
    // says 1.
    store.insert(kept, "GitHub", "Event", "Text of GitHub", 1, 0, "");
    // Id 999999 is absent on the server, so sync must delete it.
    store.insert(999999, "Gone", "Event", "Deleted on the server", 1, 0, "");
    store.close();

    ViewNotifications activity = openList();
    assertEquals("You have 1 new notification.", ShadowToast.getTextOfLatestToast());
    assertEquals(0, activity.store.findByRealId(999999).getCount());
    Cursor keptRow = activity.store.findByRealId(kept);
    assertEquals(0, keptRow.getInt(keptRow.getColumnIndex("newflag")));
    Cursor addedRow = activity.store.findByRealId(added);
    assertEquals(1, addedRow.getInt(addedRow.getColumnIndex("newflag")));
    assertEquals("https://irc.example", addedRow.getString(addedRow.getColumnIndex("url")));
    assertEquals(1, activity.license);
    assertEquals(1, userPrefs().getInt("license", 0));
    assertEquals(View.GONE, activity.bottomImage.getVisibility());
    assertTrue(userPrefs().getLong("synced", 0) > 0);
    assertFalse(activity.syncing);
  }

  @Test
  public void refusedCredentialsSignOut() {
    String user = newAccount();
    // A password that no longer matches the server's makes it answer 403.
    storeLogin(user, "changed-elsewhere");
    ViewNotifications activity = openList();
    assertEquals("Access denied. (403)", ShadowToast.getTextOfLatestToast());
    assertNull(userPrefs().getString("username", null));
    assertEquals(NotifyMyAndroid.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void syncStartedBeforeTheMenuExistsRuns() {
    String user = newAccount();
    notify(user, "GitHub", 0, "");
    storeLogin(user, PASSWORD);
    // Only create() runs, so the refresh item is still null when the task is started directly.
    ViewNotifications activity = Robolectric.buildActivity(ViewNotifications.class).create().get();
    assertNull(activity.refreshItem);
    new SyncTask(activity, (byte) 0).execute();
    idle();
    assertEquals("You have 1 new notification.", ShadowToast.getTextOfLatestToast());
    assertFalse(activity.syncing);
  }
}
