/*
 * Drives sign-up, opened from the login screen's register button, against the test server: a valid
 * form creates the account and its dialog closes the form, a taken name or a taken email marks the
 * matching field, and mismatched passwords send nothing. open() checks that login started
 * SignupActivity and builds it from that intent; submit() fills the fields, clicks register and
 * idles so the reply is handled before the asserts.
 */
package com.drabevan.app.notifymyandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign up from the login screen. */
public class SignupTest extends AppTestBase {

  private SignupActivity open() {
    NotifyMyAndroid login = Robolectric.buildActivity(NotifyMyAndroid.class).setup().get();
    login.registerButton.performClick();
    Intent next = shadowOf(login).getNextStartedActivity();
    assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());
    return Robolectric.buildActivity(SignupActivity.class, next).setup().get();
  }

  private static void submit(SignupActivity form, String user, String email, String password, String confirmation) {
    form.loginField.setText(user);
    // A null email leaves the field alone, for forms that show the account spinner instead.
    if (email != null) {
      form.emailField.setText(email);
    }
    form.passwordField.setText(password);
    form.passwordConfirmationField.setText(confirmation);
    form.findViewById(R.id.registrationButton).performClick();
    idle();
  }

  @Test
  public void validFormCreatesAccountAndDismissReturnsToLogin() {
    SignupActivity form = open();
    assertEquals(View.VISIBLE, form.emailField.getVisibility());
    // The nanoTime remainder keeps reruns against the same server from hitting taken names and
    // keeps the login at most 9 characters.
    String user = "new" + System.nanoTime() % 1000000;
    submit(form, user, user + "@mail.example", "password1", "password1");
    // The server's auth call confirms the account really exists.
    assertTrue(server.call("/privateapi/auth", params("user", user, "pwd", "password1")).contains("<success"));
    AlertDialog created = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Account Created", shadowOf(created).getTitle().toString());
    created.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(form.isFinishing());
  }

  @Test
  public void takenNameMarksLoginField() {
    String taken = newAccount();
    SignupActivity form = open();
    // The email is made unique so only the name clashes.
    submit(form, taken, "other" + System.nanoTime() + "@mail.example", "password1", "password1");
    assertEquals("Username already taken.", form.loginField.getError().toString());
  }

  @Test
  public void passwordMismatchSendsNothing() {
    // Equal signup call counts before and after show the mismatch is caught on the device.
    int before = callCount("/privateapi/signup");
    SignupActivity form = open();
    submit(form, "mismatch", "mismatch@mail.example", "password1", "password2");
    assertEquals(before, callCount("/privateapi/signup"));
    assertEquals("Password confirmation doesn't match.", form.passwordConfirmationField.getError().toString());
  }

  @Test
  public void takenAccountEmailSwitchesSpinnerToEditableField() {
    String owner = newAccount();
    shadowOf(AccountManager.get(app)).addAccount(new Account(owner + "@mail.example", "com.google"));
    SignupActivity form = open();
    assertEquals(View.VISIBLE, form.emailSpinner.getVisibility());
    assertEquals(View.GONE, form.emailField.getVisibility());
    // With a null email the spinner's address is sent; the reply makes the form swap in the
    // editable field holding that address and its error.
    submit(form, "second" + System.nanoTime() % 1000000, null, "password1", "password1");
    assertEquals(View.VISIBLE, form.emailField.getVisibility());
    assertEquals(owner + "@mail.example", form.emailField.getText().toString());
    assertEquals("Email already taken.", form.emailField.getError().toString());
  }
}
