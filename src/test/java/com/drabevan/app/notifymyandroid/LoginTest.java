/*
 * Checks the login screen from launch to the list and back. launch confirms it is the manifest's
 * launcher activity, and logIn types a name and password and presses the button. Each test then
 * reads the stored preferences, toasts, started activities and services, and the server's call
 * log.
 */
package com.drabevan.app.notifymyandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Start, log in and log out. */
public class LoginTest extends AppTestBase {

  private NotifyMyAndroid launch() {
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // Fails fast if the manifest's launcher activity is no longer the login screen.
    assertEquals(NotifyMyAndroid.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(NotifyMyAndroid.class, intent).setup().get();
  }

  private NotifyMyAndroid logIn(String user, String password) {
    NotifyMyAndroid login = launch();
    login.usernameField.setText(user);
    login.passwordField.setText(password);
    login.loginButton.performClick();
    // Runs the login work posted to the main looper before the caller inspects the result.
    idle();
    return login;
  }

  @Test
  public void startShowsLoginFormAndMigratesRingtones() {
    NotifyMyAndroid login = launch();
    assertEquals(View.VISIBLE, login.findViewById(R.id.loginText).getVisibility());
    assertNotNull(login.findViewById(R.id.passwordText));
    assertNotNull(login.findViewById(R.id.registerButton));
    assertNull(shadowOf(login).getNextStartedActivity());
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
    // A fresh start stores the system default notification sound for both ringtone settings.
    assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI.toString(), settings.getString("ringtone", null));
    assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI.toString(), settings.getString("verylow_ringtone", null));
  }

  @Test
  public void startWithStoredLoginOpensList() {
    storeLogin("someone", PASSWORD);
    NotifyMyAndroid login = launch();
    assertEquals(ViewNotifications.class.getName(),
        shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    // With a stored login, the screen hands over to the list and closes itself.
    assertTrue(login.isFinishing());
  }

  @Test
  public void loginStoresAccountRegistersDeviceAndOpensList() {
    String user = newAccount();
    NotifyMyAndroid login = logIn(user, PASSWORD);
    assertEquals(user, userPrefs().getString("username", null));
    assertEquals(PASSWORD, userPrefs().getString("password", null));
    assertTrue(userPrefs().getBoolean("authenticated", false));
    // The default of -1 tells a missing license apart from the stored 0.
    assertEquals(0, userPrefs().getInt("license", -1));
    assertEquals("Authentication Successful!", ShadowToast.getTextOfLatestToast());
    // A successful login also starts the startup service, which checks device registration.
    assertEquals(NMAStartupSvc.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertEquals(ViewNotifications.class.getName(),
        shadowOf(login).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void emptyNameIsRefusedBeforeAnyRequest() {
    int before = callCount("/privateapi/auth");
    NotifyMyAndroid login = logIn("", PASSWORD);
    assertEquals("Invalid username", ShadowToast.getTextOfLatestToast());
    // The name is refused on the device: the auth call count does not move and the button stays
    // enabled.
    assertEquals(before, callCount("/privateapi/auth"));
    assertNull(shadowOf(login).getNextStartedActivity());
    assertTrue(login.loginButton.isEnabled());
  }

  @Test
  public void wrongPasswordShowsServerTextAndClearsAccount() {
    String user = newAccount();
    // Stores an older account that the failed login must wipe.
    userPrefs().edit().putString("username", user).putString("password", "old").commit();
    NotifyMyAndroid login = logIn(user, "wrong-password");
    // This text comes from the server's reply.
    assertEquals("Invalid username or password.", ShadowToast.getTextOfLatestToast());
    assertNull(userPrefs().getString("username", null));
    assertNull(userPrefs().getString("password", null));
    assertNull(shadowOf(login).getNextStartedActivity());
  }

  @Test
  public void logoutFromMenuReturnsToEmptyLoginForm() {
    String user = newAccount();
    storeLogin(user, PASSWORD);
    ViewNotifications list = openList();
    // Item id 5 is Log out.
    assertTrue(shadowOf(list).clickMenuItem(5));
    assertNull(userPrefs().getString("username", null));
    assertFalse(userPrefs().getBoolean("authenticated", false));
    Intent next = shadowOf(list).getNextStartedActivity();
    assertEquals(NotifyMyAndroid.class.getName(), next.getComponent().getClassName());
    // The login screen built from the logout intent must show empty fields, since the stored name
    // and password are gone.
    NotifyMyAndroid login = Robolectric.buildActivity(NotifyMyAndroid.class, next).setup().get();
    assertEquals("", login.usernameField.getText().toString());
    assertEquals("", login.passwordField.getText().toString());
  }
}
