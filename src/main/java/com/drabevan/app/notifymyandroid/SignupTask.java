/*
 * Creates an account on the push-relay server in the background. onPreExecute shows a progress
 * dialog and copies the login, password and email inputs into fields. doInBackground posts them
 * and returns the parsed XML response. onPostExecute hands that response to
 * SignupActivity.handleSignupResponse, whose result decides whether the activity's error dialog is
 * shown.
 */
package com.drabevan.app.notifymyandroid;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

final class SignupTask extends AsyncTask {

    final SignupActivity signupActivity;
    
    private String username;
    private String password;
    private String email;

    private SignupTask(SignupActivity parentActivity)
    {
        signupActivity = parentActivity;
    }

    SignupTask(SignupActivity parentActivity, byte unused)
    {
        this(parentActivity);
    }

    @Override
    protected final Object doInBackground(Object[] contexts)
    {
        // The caller must pass a Context as the first execute argument; a missing or non-Context
        // argument throws here.
        Context appContext = (Context)contexts[0];

        Map params = new HashMap();
        params.put("user", username);
        params.put("pwd", password);
        params.put("email", email);
        params.put("appstore_origin", Integer.toString(1));

        // postForResponse turns request failures into an error-flagged ServerXmlResponse rather
        // than throwing, so onPostExecute always receives a response object.
        return ServerUtilities.postForResponse("/privateapi/signup", params, appContext);
    }

    @Override
    protected final void onCancelled()
    {
        if (signupActivity.progressDialog.isShowing())
        {
            signupActivity.progressDialog.dismiss();
        }
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        ServerXmlResponse xmlResponse = (ServerXmlResponse)result;
        signupActivity.tracker.logEvent("api_call", "signup", "request");
        // Handles the response before the dialog is dismissed. A true return means an error dialog
        // should be shown, but only when the activity has created one.
        boolean errorDialogShown = SignupActivity.handleSignupResponse(signupActivity, xmlResponse);

        if (signupActivity.progressDialog.isShowing())
        {
            signupActivity.progressDialog.dismiss();
        }

        if (errorDialogShown)
        {
            if ((signupActivity.errorDialog != null))
                signupActivity.errorDialog.show();
        }
    }

    @Override
    protected final void onPreExecute()
    {
        signupActivity.progressDialog.setMessage("Creating your account...");
        signupActivity.progressDialog.show();

        username = signupActivity.loginField.getText().toString();
        password = signupActivity.passwordField.getText().toString();
        
        // The email comes from the free-text field when it is visible, and otherwise from the
        // spinner's current selection.
        if (signupActivity.emailEntryShown)
        	email = signupActivity.emailField.getText().toString();
        else
        	email = signupActivity.emailSpinner.getSelectedItem().toString();
    }
}
