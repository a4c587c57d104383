/*
 * Runs the account signup form. onCreate offers the device's Google account names in a spinner, or
 * a free-text email field when there are none. validateAndSignup checks the fields and starts a
 * SignupTask. handleSignupResponse turns the server's answer into a success dialog, an error
 * dialog, or an error on one field. The emailEntryShown flag records which email input is visible
 * and where the email is read from; outside onCreate it only ever changes from spinner to text
 * field.
 */
package com.drabevan.app.notifymyandroid;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.bp;

public class SignupActivity extends SherlockActivity {

  /**
   * These fields are package-visible and read directly by the static helpers below, which take the
   * activity as a parameter.
   */
  EditText loginField, emailField, passwordField, passwordConfirmationField;
  Spinner emailSpinner;
  private Button registrationButton;
  ProgressDialog progressDialog;
  AlertDialog errorDialog;
  /**
   * True while the free-text email field is visible, false while the account spinner is.
   */
  boolean emailEntryShown;
  private Context context;
  bp tracker;

  // evaluates the server's answer to a signup request; returns true if an error dialog was shown
  static boolean handleSignupResponse(SignupActivity activity, ServerXmlResponse response) {
    boolean errorDialogShown = false;
    // When xmlError is false, the root element decides the outcome: only a node named "success"
    // counts, and any other name is treated as an invalid response.
    if (!response.xmlError) {
      if (response.getNode().getNodeName().equalsIgnoreCase("success")) {
        activity.tracker.logEvent("api_call", "signup", "success");
        // Dismiss gets a BackToLoginListener. This path returns false because no error dialog was
        // shown.
        new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_info).setTitle("Account Created")
            .setMessage("Your free account was created.\n\nWith a free trial account you get a quota of 5 notifications per day.\n\nUpgrade to premium once you login to get unlimited notifications.")
            .setPositiveButton("Dismiss", new BackToLoginListener(activity)).show();
      } else {
        activity.tracker.logEvent("api_call", "signup", "fail");
        // Kept in errorDialog so onPause can cancel it.
        activity.errorDialog = Utils.showErrorDialog(activity,
            "Invalid response from our servers. Please check your Internet connection and try again.");
        errorDialogShown = true;
      }
    } else {
      activity.tracker.logEvent("api_call", "signup", "fail");
      // With xmlError set, httpError selects a connection error dialog. Otherwise the status code
      // marks one field inline, and the method returns false.
      if (response.httpError) {
        activity.errorDialog = Utils.showErrorDialog(activity,
            "An error occured while trying to connect to our servers.  Please check your Internet connection and try again.");
        errorDialogShown = true;
      } else {
        // Codes 401 to 405 cover username format, username taken, invalid email, email taken and
        // password length. Any other code is only logged.
        switch (response.getStatus()) {
          case 401:
            FieldValidator.setError(activity.loginField,
                "Username must have between 1 and 32 characters, must start with a letter and only contain letters, numbers, dash, dot or underscore.");
            activity.loginField.requestFocus();
            break;
          case 402:
            FieldValidator.setError(activity.loginField, "Username already taken.");
            activity.loginField.requestFocus();
            break;
          case 403:
            // A spinner can't display a field error, so the text field takes its place before the
            // error is set.
            if (activity.emailEntryShown) {
              FieldValidator.setError(activity.emailField, "Email is invalid.");
            } else {
              // switch from the account spinner to free email entry
              activity.emailEntryShown = true;
              activity.emailSpinner.setVisibility(View.GONE);
              activity.emailField.setVisibility(View.VISIBLE);
              // The field is prefilled with the chosen account name, so the user can edit it
              // instead of retyping it.
              activity.emailField.setText(activity.emailSpinner.getSelectedItem().toString());
              FieldValidator.setError(activity.emailField, "Email is invalid.");
            }
            // The email field is visible in both branches by this point, so it can take focus.
            activity.emailField.requestFocus();
            break;
          case 404:
            if (activity.emailEntryShown) {
              FieldValidator.setError(activity.emailField, "Email already taken.");
            } else {
              // switch from the account spinner to free email entry
              activity.emailEntryShown = true;
              activity.emailSpinner.setVisibility(View.GONE);
              activity.emailField.setVisibility(View.VISIBLE);
              activity.emailField.setText(activity.emailSpinner.getSelectedItem().toString());
              FieldValidator.setError(activity.emailField, "Email already taken.");
            }
            activity.emailField.requestFocus();
            break;
          case 405:
            FieldValidator.setError(activity.passwordField, "Password must have between 6 and 50 characters.");
            activity.passwordField.requestFocus();
            break;
          default:
            Log.d("NMA_RegistrationActivity", "Unknown status code returned: [" + response.getStatus() + "]");
            break;
        }
      }
    }
    return errorDialogShown;
  }

  private static String[] getGoogleAccountNames(AccountManager accountManager) {
    String[] emails = null;

    // Returns null, not an empty array, when the device has no Google accounts.
    Account[] accounts = accountManager.getAccountsByType("com.google");
    if (accounts.length > 0) {
      emails = new String[accounts.length];
      for (int i=0; i<accounts.length; i++)
        emails[i] = accounts[i].name;
    }
    return emails;
  }

  // checks the form fields and starts the signup request if they are valid
  static void validateAndSignup(SignupActivity activity) {
    // Uses the non-short-circuit & so both validators run and each marks its own field. A bad
    // login and a bad password are flagged together.
    boolean valid = FieldValidator.validateLogin(activity.loginField) & FieldValidator.validatePassword(activity.passwordField);
    // A mismatch marks only the confirmation field, even when the password itself is valid.
    if (!activity.passwordField.getText().toString().equals(activity.passwordConfirmationField.getText().toString())) {
      FieldValidator.setError(activity.passwordConfirmationField, "Password confirmation doesn't match.");
      valid = false;
    }
    if (activity.emailEntryShown) {
      valid &= FieldValidator.validateEmail(activity.emailField);
    } else {
      // checkEmail signals a bad spinner address by throwing IllegalArgumentException. Here the
      // empty text field replaces the spinner, unlike the server-error path, which prefills it.
      try {
        FieldValidator.checkEmail(activity.emailSpinner.getSelectedItem().toString());
      } catch (IllegalArgumentException e) {
        activity.emailEntryShown = true;
        activity.emailSpinner.setVisibility(View.GONE);
        activity.emailField.setVisibility(View.VISIBLE);
        FieldValidator.setError(activity.emailField, "Must be a valid e-mail.");
        valid = false;
      }
    }
    if (valid) {
      // Only reached when every check passed. The activity is passed both to the constructor and
      // as the single execute argument.
      Context[] contexts = {activity};
      new SignupTask(activity, (byte) 0).execute(contexts);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before setContentView. The cast selects the long overload.
    requestWindowFeature((long) Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setTitle("Notify My Android");

    // set transition animation
    getWindow().setWindowAnimations(android.R.anim.fade_in);

    // enable tracking
    context = this;
    com.google.analytics.tracking.android.p.a().a(context);
    // Fetched once here; handleSignupResponse uses it to log each signup result as success or
    // fail.
    tracker = com.google.analytics.tracking.android.p.b();

    setContentView(R.layout.registration);

    emailEntryShown = false;
    loginField = (EditText) findViewById(R.id.loginField);
    emailField = (EditText) findViewById(R.id.emailField);
    emailSpinner = (Spinner) findViewById(R.id.emailSpinner);
    passwordField = (EditText) findViewById(R.id.passwordField);
    passwordConfirmationField = (EditText) findViewById(R.id.passwordConfirmationField);
    registrationButton = (Button) findViewById(R.id.registrationButton);

    // Neither back nor a touch outside can dismiss it; onPause cancels it if it is showing.
    progressDialog = new ProgressDialog(this);
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.setCancelable(false);
    progressDialog.setIndeterminate(true);

    // fill google accounts if available, otherwise show email field
    String [] googleAccountNames = getGoogleAccountNames(AccountManager.get(this));
    // With no accounts, only the text field is shown. Otherwise the spinner lists every account
    // name, and the text field stays hidden until an email error swaps it in.
    if (googleAccountNames == null || googleAccountNames.length == 0) {
      emailEntryShown = true;
      emailSpinner.setVisibility(View.GONE);
      emailField.setVisibility(View.VISIBLE);
    } else {
      emailEntryShown = false;
      emailSpinner.setVisibility(View.VISIBLE);
      emailField.setVisibility(View.GONE);
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, googleAccountNames);
      adapter.setDropDownViewResource(R.layout.spinner_layout);
      emailSpinner.setAdapter(adapter);
    }

    registrationButton.setOnClickListener(new SignupButtonListener(this));
  }

  @Override
  public void onPause() {
    super.onPause();
    // Dialogs still open at pause are cancelled. The null check covers a pause before any error
    // dialog was created.
    if(errorDialog != null && errorDialog.isShowing()){
      errorDialog.cancel();
    }
    if(progressDialog != null && progressDialog.isShowing()){
      progressDialog.cancel();
    }
  }

  @Override
  protected void onStart(){
    super.onStart();
    com.google.analytics.tracking.android.p.a().a(this);
  }

  @Override
  protected void onStop(){
    super.onStop();
    com.google.analytics.tracking.android.p.a().b(this);
  }
}
