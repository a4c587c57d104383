/*
 * Before each test, makes sure the relay server runs with server.url pointing at it, and makes
 * AsyncTask work run inline. Helpers create accounts and notifications directly on the server,
 * store a login the way the app does, open the list, drive the main looper and run started
 * services. Together these let a test follow a request from an activity to the server and back.
 */
package com.drabevan.app.notifymyandroid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pushrelay.PushRelayServer;

/**
 * The host's part for the tests: the push-relay stand-in on this machine with server.url pointing
 * at it, AsyncTasks run in place, and started services run as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

  static final String PASSWORD = "secret1";
  static PushRelayServer server;
  private static int accounts;
  Application app;

  @Before
  public void startHost() throws IOException {
    // The server is kept in the static field, so later tests reuse it together with its accounts.
    if (server == null) {
      server = PushRelayServer.start(0);
    }
    System.setProperty("server.url", server.url());
    // AsyncTask background work runs on the calling thread.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    app = RuntimeEnvironment.getApplication();
  }

  static Map<String, String> params(String... keysAndValues) {
    Map<String, String> map = new HashMap<>();
    // Reads keys and values alternately; an odd argument count would index past the end of the
    // array.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  /** A new account on the server with PASSWORD; returns its name. */
  static String newAccount() {
    // A counter plus the low digits of nanoTime keep names apart, e.g. "user3_41872", which still
    // meets the sign-up name rule.
    String user = "user" + (++accounts) + "_" + System.nanoTime() % 100000;
    server.call("/privateapi/signup", params("user", user, "pwd", PASSWORD, "email", user + "@mail.example"));
    return user;
  }

  /** A sender hands the server a notification; returns its id. */
  static long notify(String user, String appName, int priority, String url) {
    String answer = server.call("/notify", params("user", user, "app", appName, "event", "Event",
        "description", "Text of " + appName, "priority", "" + priority, "url", url));
    // Keeps the digits inside id="..." in the answer, so an answer containing id="42" yields 42.
    return Long.parseLong(answer.replaceAll(".*id=\"(\\d+)\".*", "$1"));
  }

  SharedPreferences userPrefs() {
    return app.getSharedPreferences("UserInfoFile", 0);
  }

  /** What a successful login leaves stored. */
  void storeLogin(String user, String password) {
    userPrefs().edit().putString("username", user).putString("password", password)
        .putBoolean("authenticated", true).putInt("license", 0).putLong("synced", 0).commit();
  }

  ViewNotifications openList() {
    ViewNotifications list = Robolectric.buildActivity(ViewNotifications.class).setup().get();
    idle();
    return list;
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Gives up after at most 400 rounds of 25 ms, about ten seconds, and fails the test.
    for (int i = 0; i < 400; i++) {
      idle();
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(25);
    }
    fail("condition not met");
  }

  int callCount(String path) {
    // The trailing space stops a path from counting calls to longer paths that begin with it.
    return (int) server.calls().stream().filter(c -> c.startsWith(path + " ")).count();
  }

  /** Runs a service start request the way Android does. */
  static void runService(Intent intent) {
    // Class names ending in GCMIntentService take the intent-service path; any other component is
    // run as NMAStartupSvc.
    if (intent.getComponent().getClassName().endsWith("GCMIntentService")) {
      Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    } else {
      Robolectric.buildService(NMAStartupSvc.class, intent).create().startCommand(0, 1);
    }
  }
}
