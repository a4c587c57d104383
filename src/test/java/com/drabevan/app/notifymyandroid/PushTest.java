/*
 * Feeds GCM intents to GCMIntentService and NMAStartupSvc through runService, with the relay
 * server answering the app's requests. Each test then checks what follows: the posted notification
 * and its sound, the entry fetched into the local store, the synced time, broadcasts, and which
 * registration ids the server maps to which account.
 */
package com.drabevan.app.notifymyandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gcm.GCMRegistrar;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Push messages and device registration. */
public class PushTest extends AppTestBase {

  private void registerWithGoogle(String regId) {
    // A REGISTRATION intent carrying registration_id, as delivered when a new id is handed out.
    runService(new Intent("com.google.android.c2dm.intent.REGISTRATION")
        .setClassName(app, GCMIntentService.class.getName()).putExtra("registration_id", regId));
  }

  private void push(String regId, String type, String priority, String nid) {
    // A RECEIVE intent whose data extras carry the target registration id, the message type,
    // texts, priority and the server notification id.
    runService(new Intent("com.google.android.c2dm.intent.RECEIVE")
        .setClassName(app, GCMIntentService.class.getName())
        .putExtra("data.regid", regId).putExtra("data.type", type).putExtra("data.title", "GitHub")
        .putExtra("data.event", "push").putExtra("data.desc", "Pushed <b>3</b> commits")
        .putExtra("data.priority", priority).putExtra("data.nid", nid));
  }

  private Notification posted() {
    // Returns the notification posted with id 0, or null when nothing was posted.
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
  }

  private String loggedInAndRegistered(String regId) {
    String user = newAccount();
    storeLogin(user, PASSWORD);
    registerWithGoogle(regId);
    // The app passed the new id on, and the server now maps it to this account.
    assertEquals(user, server.devices().get(regId));
    assertTrue(GCMRegistrar.isRegisteredOnServer(app));
    return user;
  }

  private static String hoursFromNow(int hours) {
    Calendar time = Calendar.getInstance();
    time.add(Calendar.HOUR_OF_DAY, hours);
    // Gives hour and minute without zero padding, e.g. 9:05 becomes "9:5"; add wraps across
    // midnight, so -1 at 0:30 gives "23:30".
    return time.get(Calendar.HOUR_OF_DAY) + ":" + time.get(Calendar.MINUTE);
  }

  @Test
  public void pushShowsNotificationAndFetchesEntry() {
    String user = loggedInAndRegistered("regA");
    long id = notify(user, "GitHub", 0, "https://code.example");
    // Type 2 with the id from notify makes the app fetch that entry from the server.
    push("regA", "2", "0", "" + id);
    Notification notification = posted();
    assertEquals("GitHub", shadowOf(notification).getContentTitle().toString());
    assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notification.sound);
    NotificationDbAdapter store = new NotificationDbAdapter(app).open();
    assertEquals(1, store.findByRealId(id).getCount());
    store.close();
    // A fetch moves synced into the future, which stops an opening list from syncing again.
    assertTrue(userPrefs().getLong("synced", 0) > System.currentTimeMillis());
    assertTrue(shadowOf(app).getBroadcastIntents().stream()
        .anyMatch(i -> "com.drabevan.app.notifymyandroid.NEW_NOTIFICATION".equals(i.getAction())));
  }

  @Test
  public void quietHoursAcrossMidnightSilenceAllButEmergencies() {
    loggedInAndRegistered("regQ");
    // from an hour ago until two hours ago: 23 hours that cross midnight
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("quiethours", true)
        .putString("quiet_start", hoursFromNow(-1)).putString("quiet_stop", hoursFromNow(-2)).commit();
    push("regQ", "2", "0", "");
    assertNotNull(posted());
    assertNull(posted().sound);
    // Priority 2 still plays a sound inside quiet hours.
    push("regQ", "2", "2", "");
    assertNotNull(posted().sound);
  }

  @Test
  public void messageForOldIdUnregistersItAndRegistersAgain() {
    String user = loggedInAndRegistered("regB");
    // Adds a second, older id for the same account on the server.
    server.call("/privateapi/registerGCMDevice", params("user", user, "pwd", PASSWORD, "device_gid", "regOld"));
    push("regOld", "2", "0", "");
    // A message sent to an id the app no longer holds posts nothing; the app unregisters that id
    // on the server and queues a new registration.
    assertNull(posted());
    assertFalse(server.devices().containsKey("regOld"));
    // Runs the queued registration, which yields a fresh id mapped to the same account.
    runService(shadowOf(app).getNextStartedService());
    String newId = GCMRegistrar.getRegistrationId(app);
    assertNotEquals("regB", newId);
    assertEquals(user, server.devices().get(newId));
  }

  @Test
  public void typeThreeClearsSyncedAndTheOpenListSyncs() {
    String user = loggedInAndRegistered("regC");
    // With synced at Long.MAX_VALUE the list does not sync when it opens, so the entry below can
    // only arrive after the type 3 push.
    userPrefs().edit().putLong("synced", Long.MAX_VALUE).commit();
    ViewNotifications list = openList();
    long id = notify(user, "ZNC", 0, "");
    push("regC", "3", "0", "");
    idle();
    assertTrue(userPrefs().getLong("synced", -1) <= System.currentTimeMillis());
    assertEquals(1, list.store.findByRealId(id).getCount());
  }

  @Test
  public void startupRegistersAnUnregisteredDevice() throws Exception {
    String user = newAccount();
    storeLogin(user, PASSWORD);
    runService(new Intent(app, NMAStartupSvc.class));
    // Polls until the startup service has asked for another service to start.
    waitFor(() -> shadowOf(app).peekNextStartedService() != null);
    runService(shadowOf(app).getNextStartedService());
    String regId = GCMRegistrar.getRegistrationId(app);
    assertEquals(user, server.devices().get(regId));
    // The id is also kept in the account preferences under "regid".
    assertEquals(regId, userPrefs().getString("regid", null));
  }

  @Test
  public void refusedServerRegistrationShowsFailureWithoutRetries() throws Exception {
    String user = newAccount();
    storeLogin(user, "wrong-password");
    registerWithGoogle("regD");
    assertFalse(GCMRegistrar.isRegisteredOnServer(app));
    // Saves regD as the stored id, so the startup service finds an id and tries the server
    // registration.
    userPrefs().edit().putString("regid", "regD").putInt("versioncode", 1).commit();
    int before = callCount("/privateapi/registerGCMDevice");
    runService(new Intent(app, NMAStartupSvc.class));
    waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to register your device"));
    // Exactly one more registration call: the refusal is reported, not retried.
    assertEquals(before + 1, callCount("/privateapi/registerGCMDevice"));
  }
}
