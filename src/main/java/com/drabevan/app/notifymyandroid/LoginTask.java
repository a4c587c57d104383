/*
 * Runs one login attempt against the push-relay server off the UI thread. onPreExecute validates
 * the username and password fields and records either the typed credentials or an error message.
 * authenticate then posts the credentials and parses the XML reply into the success, error and
 * license fields. onPostExecute (or onCancelled after an exception) reads those fields on the UI
 * thread to update the screen and the stored user preferences. Those fields are the only channel
 * between the phases, so each instance serves a single execution.
 */
package com.drabevan.app.notifymyandroid;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

final class LoginTask extends AsyncTask {

	/**
	 * Owning activity: the source of the input fields, buttons, progress dialog, tracker and
	 * preferences that every phase reads or writes.
	 */
	final NotifyMyAndroid mainActivity;
	
      /**
       * A non-null value marks the attempt as failed. It is set either by validation in
       * onPreExecute or by authenticate, and it takes precedence over authenticated in
       * onPostExecute.
       */
      private String errorMessage;
      private String successMessage;
      private String username;
      private String password;
      /**
       * Set only by onPreExecute; when true, authenticate skips the network request entirely.
       */
      private boolean validationFailed;
      private boolean authenticated;
      /**
       * Taken from the success node's "license" attribute; it stays 0 when that value is not an
       * integer.
       */
      private int license;

    private LoginTask(NotifyMyAndroid activity) {
    	
        mainActivity = activity;

        // inits
        errorMessage = null;
        successMessage = null;
        
        username = null;
        password = null;

        validationFailed = false;
        authenticated = false;
        license = 0;
    }

    /**
     * The byte argument is ignored; this only delegates to the private constructor.
     */
    LoginTask(NotifyMyAndroid activity, byte unused) {
        this(activity);
    }

	
    /**
     * Always returns null. Results travel through the instance fields rather than the return
     * value, because onPostExecute reads them directly.
     */
    private Void authenticate() {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(ServerUtilities.serverUrl() + "/privateapi/auth");
         
        // A validation failure or an earlier cancellation skips the request, but the client
        // shutdown below still runs.
        if (!validationFailed && !isCancelled())
        {
        	// everything ok
      	  
      	  try {
      		  
      		  // setup post-variables
 
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	            nameValuePairs.add(new BasicNameValuePair("user", username));
	            nameValuePairs.add(new BasicNameValuePair("pwd", password));
	            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	             
	    		// execute POST (client contacts server)
	    		HttpResponse httpResponse = httpClient.execute(httpPost);
	    		
	    		// inspect HTTP status code
	    	    StatusLine status = httpResponse.getStatusLine();
	    	    	
	    	    // Any non-200 HTTP status counts as a failure and sets the message; the body is
	    	    // not parsed.
	    	    if (status.getStatusCode() != 200) {
	        		errorMessage = "Problem contacting NMA servers...\n"
	        				+ " If this message persists, please contact us at support@push-relay.example.\n"
	        				+ " ErrorCode: " + status.getStatusCode();
	    	    }
	    	    else {
	    	    	
	    	    	// parse XML response
	    	    	String response = EntityUtils.toString(httpResponse.getEntity());
	    	    	DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	    	        InputSource is = new InputSource();
	    	        is.setCharacterStream(new StringReader(response));
	    	        Document doc = db.parse(is);
	    	        Element element = doc.getDocumentElement();
	    	        
	    	        // If the root element is not "nma", no field is set. onPostExecute then takes
	    	        // neither the error nor the success branch and just clears the initialized
	    	        // flag.
	    	        if (element.getTagName().equals("nma"))
	    	        {
	    	        	Node childNode = element.getFirstChild();
	    	            // The first child of the root decides the outcome: "success"
	    	            // authenticates, and any other node's text content becomes the error
	    	            // message.
	    	            if (childNode.getNodeName().equals("success"))
	    	            {
	    	           		// authentication succeeded!
	        	        	authenticated = true;
	        	            NamedNodeMap attributes = childNode.getAttributes();
	        	            
	        	            // A missing "license" attribute throws a NullPointerException rather
	        	            // than a NumberFormatException. It is caught by the final catch, after
	        	            // authenticated was already set, and the task is cancelled.
	        	            try {
	        	            	license = Integer.parseInt(
	        	            			attributes.getNamedItem("license").getNodeValue());
	        	            }
	        	            catch (NumberFormatException nfe) {
	        	            	license = 0;
	        	            }
	        	            
	        	            successMessage = "Authentication Successful!";        	           
	    	            } 
	    	            else 
	    	            {
	    	            	// authentication failed!
	  	    		  		errorMessage = childNode.getFirstChild().getNodeValue();
	    	    			Log.w("NMA_NotifyMyAndroid", "Authentication Failed : " + childNode.getFirstChild().getNodeValue());
	    	            }
	    	        }
	    	     }
  	
      	  } catch (ClientProtocolException cpe) {
	    		  // usually an HTTP POST error
	    		  errorMessage = "Authentication failed due to a communication problem. Please try again.";
  				  Log.w("NMA_NotifyMyAndroid","ClientProtocolException on doLoginAction(doInBackground) : " + cpe.getMessage() );
		    	  // Cancelling makes AsyncTask deliver onCancelled instead of onPostExecute, so
		    	  // resetLoginUi shows the message and the stored preferences are left untouched.
		    	  cancel(true);
  	  } catch (IOException ioe) {
	    		  errorMessage = "Authentication failed due to a communication problem. Please try again.";
  				  Log.w("NMA_NotifyMyAndroid","IOException on doLoginAction(doInBackground) : " + ioe.getMessage() );
		    	  cancel(true);
	  	  } catch (ParserConfigurationException pce) {
	    		  // unable to create the XML parser
	    		  errorMessage = "Invalid response from server. Please try again.";
					Log.w("NMA_NotifyMyAndroid","ParserConfigurationException on doLoginAction(doInBackground) : " + pce.getMessage() );
		    	  cancel(true);
	  	  } catch (SAXException saxe) {
	    		  // unable to parse server XML response
	    		  errorMessage = "Failed to parse server response. Please try again.";
					Log.w("NMA_NotifyMyAndroid","SAXException on doLoginAction(doInBackground) : " + saxe.getMessage() );
		    	  cancel(true);
	  	  } catch (Exception e) {
	    		  errorMessage = "Invalid response from server. Please try again.";
					Log.w("NMA_NotifyMyAndroid","Exception on doLoginAction(doInBackground) : " + e.toString() );
		    	  cancel(true);
	    	  }
        }
        // No catch block returns early, so the connection manager is shut down on every path,
        // including when validation failed.
        httpClient.getConnectionManager().shutdown();

      return null;
    }

    /**
     * Restores the login screen after a cancelled or failed attempt. It dismisses the dialog,
     * shows any error, re-enables the inputs and clears the initialized flag, but never changes
     * the stored preferences.
     */
    private void resetLoginUi() {
      try {

          if (mainActivity.progressDialog.isShowing())
          {
              mainActivity.progressDialog.dismiss();
          }
          
          if (null != errorMessage)
          {
          	Utils.showMessage(errorMessage, mainActivity.appContext);
          }
          
          mainActivity.usernameField.setEnabled(true);
          mainActivity.passwordField.setEnabled(true);

          mainActivity.loginButton.setEnabled(true);
          mainActivity.registerButton.setEnabled(true);
          
          mainActivity.initialized = false;
      }
      catch (Exception e)
      {
    	  Log.w("NMA_NotifyMyAndroid","Exception on doLoginAction(onCancelled) : " + e.toString() );
      }
    }
    
    /**
     * The params argument is ignored; the credentials were captured earlier in onPreExecute.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      return authenticate();
    }

    @Override
    protected final void onCancelled(Object result)
    {
      resetLoginUi();
    }

    @Override
    protected final void onPostExecute(Object result)
    {

      try
      {
          boolean loggedIn = false;

          mainActivity.analyticsTracker.logEvent("api_call", "auth", "request");
          // Routes a cancelled task to the same UI reset that onCancelled uses.
          if (isCancelled())
          {
              resetLoginUi();
          }
          else
          {
              if (mainActivity.progressDialog.isShowing())
              {
                  mainActivity.progressDialog.dismiss();
              }

              // This branch also covers validation failures, since their messages are set in
              // onPreExecute. Any failed attempt wipes all stored login state, so a previously
              // saved account is forgotten.
              if (null != errorMessage)
              {
            	  mainActivity.analyticsTracker.logEvent("api_call", "auth", "fail");
              	Utils.showMessage(errorMessage, mainActivity.appContext);

              	SharedPreferences.Editor userPrefsEditor = mainActivity.userPrefs.edit();
              	userPrefsEditor.remove("username");
              	userPrefsEditor.remove("password");
              	userPrefsEditor.remove("authenticated");
              	userPrefsEditor.remove("license");
              	userPrefsEditor.remove("synced");
              	userPrefsEditor.commit();
              	
              }
              else if (authenticated)
              {
            	  mainActivity.analyticsTracker.logEvent("api_call", "auth", "success");
            	  mainActivity.analyticsTracker.logEvent("app_flow", "action", "login");
            	  
            	  Utils.showMessage(successMessage, mainActivity.appContext);
              	// loggedIn stays false on every other path, so the notifications view opens only
              	// after a real success.
              	loggedIn = true;

				// Called before the editor below commits, so it runs before the new credentials
				// are written to the preferences.
				mainActivity.registerDeviceWithNma2LA();
              	
              	SharedPreferences.Editor userPrefsEditor = mainActivity.userPrefs.edit();
              	userPrefsEditor.putString("username", username);
				userPrefsEditor.putString("password", password);
              	userPrefsEditor.putBoolean("authenticated", true);
              	userPrefsEditor.putInt("license", license);
              	// Resetting the sync timestamp to 0 means the new account starts with no synced
              	// state.
              	userPrefsEditor.putLong("synced", 0);
              	userPrefsEditor.commit();
              }

              if (isCancelled())
              {
                  resetLoginUi();
              }
              else
              {
                  if (loggedIn)
                  {
                	  mainActivity.analyticsTracker.logEvent("app_flow", "view_change", "view_notifications");
                      mainActivity.openViewNotifications();
                  }

                  // Clears the flag that onPreExecute set, marking that no login is in progress.
                  mainActivity.initialized = false;
              }
          }
      }
      catch (Exception e)
      {
		  Log.w("NMA_NotifyMyAndroid","Exception on doLoginAction(onPostExecute) : " + e.toString() );
      }
    }

    @Override
    protected final void onPreExecute()
    {
        // The flag and the progress dialog are set before validation, so even an invalid form runs
        // through the later phases, which dismiss the dialog.
        mainActivity.initialized = true;
        mainActivity.progressDialog.setMessage("Authenticating...");
        mainActivity.progressDialog.show();

		// Checks run in order and only the first failure is recorded. For example, a 33-character
		// username with an empty password reports only the length error.
		if (mainActivity.usernameField.length() > 32)
		{
		    errorMessage = "Username cannot have more than 32 characters";
		    validationFailed = true;
		} else if (mainActivity.usernameField.length() == 0)
		{
		    errorMessage = "Invalid username";
		    validationFailed = true;
		} else if (mainActivity.passwordField.length() == 0)
		{
		    errorMessage = "Invalid password";
		    validationFailed = true;
		} else
		{
		    // Credentials are captured only when every check passes; otherwise username and
		    // password stay null.
		    username = mainActivity.usernameField.getText().toString();
			password = mainActivity.passwordField.getText().toString();
		}
    }
  }
