/*
 * Checks rules the app's jobs depend on: the icon chosen for an app name, how server replies split
 * into HTTP, API and parse failures, the signup field checks, and the rebuild of an old
 * notifications table. The reply tests feed hand-made responses straight to the parsers, and the
 * upgrade test writes a version 1 database file before the adapter opens it.
 */
package com.drabevan.app.notifymyandroid;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Rules and error paths that the jobs rest on. */
public class RulesTest extends AppTestBase {

  /**
   * Builds an HTTP/1.1 response with an empty reason phrase, so the parsers see only the status
   * code and the body.
   */
  private static BasicHttpResponse response(int status, String body) throws Exception {
    BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "");
    response.setEntity(new StringEntity(body));
    return response;
  }

  @Test
  public void appNamesMatchIgnoringCaseDashesSpacesAndTag() {
    assertEquals(R.drawable.ic_notifications_sickbeard, NotificationSource.iconForApp("sick-beard"));
    assertEquals(R.drawable.ic_notifications_zabbix, NotificationSource.iconForApp("Zabbix Server"));
    assertEquals(R.drawable.ic_notifications_growl, NotificationSource.iconForApp("[growl-notify] mac"));
    // These four cases all expect the launcher icon: an empty tag before the name, an unclosed
    // bracket, an empty name and an unknown name fall back instead of failing.
    assertEquals(R.drawable.ic_launcher_nma, NotificationSource.iconForApp("[]GitHub"));
    assertEquals(R.drawable.ic_launcher_nma, NotificationSource.iconForApp("[GitHub"));
    assertEquals(R.drawable.ic_launcher_nma, NotificationSource.iconForApp(""));
    assertEquals(R.drawable.ic_launcher_nma, NotificationSource.iconForApp("Unsupported"));
  }

  @Test
  public void serverResponsesSeparateHttpApiAndParseFailures() throws Exception {
    ServerXmlResponse refused = new ServerXmlResponse(response(200, "<nma><error code=\"405\">bad</error></nma>"));
    assertTrue(refused.xmlError);
    assertFalse(refused.httpError);
    assertEquals(405, refused.getStatus());
    // A 500 status and a body that is not XML both count as HTTP errors, so a parse failure is
    // reported like a transport failure.
    assertTrue(new ServerXmlResponse(response(500, "")).httpError);
    assertTrue(new ServerXmlResponse(response(200, "not xml")).httpError);

    ServerJsonResponse denied = new ServerJsonResponse(response(200, "{\"status\":403}"));
    assertTrue(denied.apiError);
    assertFalse(denied.httpError);
    assertEquals(403, denied.getApiStatus());
    ServerJsonResponse broken = new ServerJsonResponse(response(200, "<html/>"));
    assertTrue(broken.httpError);
    // An HTML body marks an HTTP error and leaves the API status at -1.
    assertEquals(-1, broken.getApiStatus());
  }

  @Test
  public void signupFieldRules() {
    EditText field = new EditText(Robolectric.buildActivity(SignupActivity.class).setup().get());
    // Rejected names: empty, starting with a digit, holding a space, and 33 characters long.
    String[] badNames = {"", "1abc", "a b", "a" + "b".repeat(32)};
    for (String name : badNames) {
      field.setText(name);
      assertFalse(name, FieldValidator.validateLogin(field));
    }
    // This name is 6 + 26 = 32 characters with dots, dashes and underscores, so 32 is accepted
    // while the 33 above is not.
    field.setText("a.b-c_" + "d".repeat(26));
    assertTrue(FieldValidator.validateLogin(field));
    // Passwords: 5 characters and 51 characters fail, 50 passes.
    field.setText("12345");
    assertFalse(FieldValidator.validatePassword(field));
    field.setText("x".repeat(51));
    assertFalse(FieldValidator.validatePassword(field));
    field.setText("x".repeat(50));
    assertTrue(FieldValidator.validatePassword(field));
    field.setText("no-at-sign");
    assertFalse(FieldValidator.validateEmail(field));
    assertEquals("Must be a valid e-mail.", field.getError().toString());
  }

  @Test
  public void upgradingTheDatabaseRecreatesTheTable() {
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("nma"), null);
    // Version 1 schema without the newflag and url columns, holding one row.
    old.execSQL("create table notifications (_id integer primary key autoincrement, realid integer not null, app text not null, event text not null, desc text not null, time unsigned integer not null, priority integer not null default 0)");
    old.execSQL("insert into notifications (realid, app, event, desc, time) values (1, 'a', 'e', 'd', 1)");
    old.setVersion(1);
    old.close();
    // Opening the adapter upgrades the file; a count of 0 shows the old row was dropped with the
    // table rather than carried over.
    NotificationDbAdapter store = new NotificationDbAdapter(app).open();
    assertEquals(0, store.queryAll().getCount());
    store.insert(7, "ZNC", "e", "d", 1, 0, "https://x.example");
    Cursor row = store.findByRealId(7);
    assertEquals(1, row.getInt(row.getColumnIndex("newflag")));
    assertEquals("https://x.example", row.getString(row.getColumnIndex("url")));
    store.close();
  }
}
