/*
 * Drives the notification list under Robolectric. One test fills the local store directly, then
 * checks how each row renders and that the URL row opens a view intent. The other creates
 * notifications on the relay server and lets the list sync them in. It then checks selection and
 * the menu items' state, and that a delete reaches both the local store and the server.
 */
package com.drabevan.app.notifymyandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The notification list: rows, URL row, selection and delete. */
public class ListTest extends AppTestBase {

  private ListView list(ViewNotifications activity) {
    return (ListView) activity.findViewById(R.id.notificationList);
  }

  private View row(ViewNotifications activity, String app) {
    ListView list = list(activity);
    // Searches only rows currently laid out as children, matching on their title text; no match
    // fails the test.
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      if (((TextView) row.findViewById(R.id.titleView)).getText().toString().equals(app)) {
        return row;
      }
    }
    throw new AssertionError("no row for " + app);
  }

  private static int drawableOf(View view) {
    // Judges image views by their drawable and other views by their background, comparing the
    // resource id each was created from.
    return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground())
        .getCreatedFromResId();
  }

  @Test
  public void rowsShowIconPriorityNewStateAndUrl() {
    storeLogin("reader", PASSWORD);
    // A synced time one minute ahead stops the opening list from syncing, which the unchanged
    // retrieveSync count then confirms.
    userPrefs().edit().putLong("synced", System.currentTimeMillis() + 60000).commit();
    long now = System.currentTimeMillis() / 1000;
    NotificationDbAdapter store = new NotificationDbAdapter(app).open();
    // Going by the values passed, the arguments are id, app, event, description, time in seconds,
    // priority and URL.
    store.insert(1, "GitHub", "push", "Pushed to master", now, 2, "https://code.example/commit");
    store.insert(2, "[Nagios] host-1", "down", "Host down", now - 10, 1, "");
    // The first two rows are marked read before the third is added, so only Some Script gets the
    // new-title background.
    store.markAllRead();
    store.insert(3, "Some Script", "done", "Finished", now - 20, 0, "");
    store.close();

    int syncs = callCount("/privateapi/retrieveSync");
    ViewNotifications activity = openList();
    assertEquals(syncs, callCount("/privateapi/retrieveSync"));
    assertEquals(3, list(activity).getChildCount());

    View github = row(activity, "GitHub");
    assertEquals(R.drawable.ic_notifications_github, drawableOf(github.findViewById(R.id.appIconView)));
    // Priority 2 maps to the emergency indicator and 1 to high, while the priority-0 row below
    // hides its indicator.
    assertEquals(R.drawable.indicator_emergency, drawableOf(github.findViewById(R.id.priorityView)));
    assertEquals(R.drawable.title_bg, drawableOf(github.findViewById(R.id.titleLayout)));
    assertEquals(View.VISIBLE, github.findViewById(R.id.urlLayout).getVisibility());

    View nagios = row(activity, "[Nagios] host-1");
    assertEquals(R.drawable.ic_notifications_nagios, drawableOf(nagios.findViewById(R.id.appIconView)));
    assertEquals(R.drawable.indicator_high, drawableOf(nagios.findViewById(R.id.priorityView)));
    assertEquals(View.GONE, nagios.findViewById(R.id.urlLayout).getVisibility());

    View script = row(activity, "Some Script");
    assertEquals(View.GONE, script.findViewById(R.id.appIconView).getVisibility());
    assertEquals(View.GONE, script.findViewById(R.id.priorityView).getVisibility());
    assertEquals(R.drawable.title_bg_new, drawableOf(script.findViewById(R.id.titleLayout)));
    assertEquals("Finished", ((TextView) script.findViewById(R.id.descriptionView)).getText().toString());

    // the URL row opens the link
    github.findViewById(R.id.urlLayout).performClick();
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://code.example/commit", view.getDataString());
  }

  @Test
  public void selectAndDeleteRemovesOnServerAndLocally() {
    String user = newAccount();
    long first = notify(user, "ZNC", 0, "");
    long second = notify(user, "Zapier", 0, "");
    storeLogin(user, PASSWORD);
    ViewNotifications activity = openList();
    // storeLogin leaves synced at 0, so opening the list synced in both server notifications.
    assertEquals(2, list(activity).getChildCount());
    assertFalse(activity.deleteItem.isEnabled());

    // Select All, then Deselect All
    assertTrue(shadowOf(activity).clickMenuItem(2));
    // Item id 2 is Select All; with nothing selected, it adds every local id.
    assertEquals(2, activity.selectedIds.size());
    assertTrue(activity.deleteItem.isEnabled());
    assertEquals("Deselect All", activity.selectAllItem.getTitle().toString());
    assertTrue(shadowOf(activity).clickMenuItem(2));
    // Runs the pending main-looper work before the cleared state is checked.
    idle();
    assertTrue(activity.selectedIds.isEmpty());
    assertFalse(activity.deleteItem.isEnabled());
    assertEquals("Select All", activity.selectAllItem.getTitle().toString());

    // a row's checkbox selects it
    row(activity, "ZNC").findViewById(R.id.noteCheckbox).performClick();
    // The checkbox adds the row's server id, the one notify returned, to the shared set.
    assertTrue(activity.selectedIds.contains(new NotificationId((int) first)));
    assertTrue(activity.deleteItem.isEnabled());

    assertTrue(shadowOf(activity).clickMenuItem(3));
    idle();
    // Only the checked ZNC row goes; afterwards the selection is empty and the menu is back to its
    // idle state.
    assertEquals("1 notification(s) deleted.", ShadowToast.getTextOfLatestToast());
    assertTrue(activity.selectedIds.isEmpty());
    assertFalse(activity.deleteItem.isEnabled());
    assertEquals("Select All", activity.selectAllItem.getTitle().toString());
    assertEquals(1, list(activity).getChildCount());
    assertEquals(0, activity.store.findByRealId(first).getCount());
    assertEquals(1, activity.store.findByRealId(second).getCount());
    // Asks the server directly, with no known messages, which notifications the account still has.
    String sync = server.call("/privateapi/retrieveSync", params("user", user, "pwd", PASSWORD, "knownmsgs", ""));
    assertFalse(sync.contains("id=\"" + first + "\""));
    assertTrue(sync.contains("id=\"" + second + "\""));
  }
}
