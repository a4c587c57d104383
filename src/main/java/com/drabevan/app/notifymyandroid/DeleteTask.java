/*
 * Sends the activity's selected notification ids to the server's delete endpoint on a background
 * thread and, when the XML reply's first element is success, removes the same ids from the local
 * store. deleteNotifications runs inside doInBackground and leaves its outcome only in
 * errorMessage and accessDenied, which onPostExecute reads on the UI thread to show an error, log
 * out, or report the count and refresh the list. Every caught exception cancels the task, so that
 * path ends in resetUi, which removes the progress view and clears the syncing flag
 * DeleteController set.
 */
package com.drabevan.app.notifymyandroid;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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

/**
 * Raw AsyncTask: params and result are untyped, and the background work always yields null, so the
 * callbacks ignore their result argument.
 */
final class DeleteTask extends AsyncTask {

  /**
   * The activity is reached through owner.notifications for the selection, credentials, store and
   * UI.
   */
  final DeleteController owner;
  /**
   * One client and one POST per task instance; AsyncTask runs an instance once, and the client's
   * connection manager is shut down after the request.
   */
  private final HttpClient client = new DefaultHttpClient();
  private final HttpPost deleteRequest = new HttpPost(
      ServerUtilities.serverUrl() + "/privateapi/deleteMsg");
  private String summary;
  /**
   * Null means success; set by a non-200 status, a server error element, an unexpected reply or
   * any caught exception.
   */
  private String errorMessage;
  /**
   * Set only when the server's error element carries code 403; onPostExecute then logs the user
   * out.
   */
  boolean accessDenied;

  private DeleteTask(DeleteController controller) {
    summary = "";
    errorMessage = null;
    accessDenied = false;
    owner = controller;
  }

  /**
   * Entry point used by DeleteController; the byte value is not read.
   */
  DeleteTask(DeleteController controller, byte unused) {
    this(controller);
  }

  private Void deleteNotifications() {
    try {
      // A task cancelled before its work begins sends nothing and returns before the
      // connection-manager shutdown below.
      if (isCancelled()) {
        return null;
      }
      StringBuffer stringbuffer = new StringBuffer();
      int count = 0;
      // Sized to the selection so each id has a slot; the array is reused after the reply so
      // exactly the ids sent are deleted locally.
      int ids[] = new int[owner.notifications.selectedIds.size()];
      Iterator iterator = owner.notifications.selectedIds.iterator();
      // Empty selection: no request is made and errorMessage stays null, so onPostExecute reports
      // "0 notification(s) deleted." and refreshes.
      if (!iterator.hasNext()) {
        return null;
      }
      for (; iterator.hasNext(); count++) {
        NotificationId notificationid = (NotificationId) iterator.next();
        // Each id sent is the NotificationId hashCode, and the same values go to deleteByRealId on
        // success. Example: hashes 5, 9 and 12 become "5,9,12".
        ids[count] = notificationid.hashCode();
        // The first id gets no leading comma, so the list has commas only between ids.
        if (count == 0) {
          stringbuffer.append(ids[count]);
        } else {
          stringbuffer.append(",").append(ids[count]);
        }
      }

      // The three fields are URL-encoded into the POST body; the UrlEncodedFormEntity constructor
      // can throw UnsupportedEncodingException, handled below.
      List urlParams = new ArrayList(2);
      urlParams.add(new BasicNameValuePair("user", owner.notifications.username));
      urlParams.add(new BasicNameValuePair("pwd", owner.notifications.password));
      urlParams.add(new BasicNameValuePair("notification_id", stringbuffer.toString()));
      deleteRequest.setEntity(new UrlEncodedFormEntity(urlParams));

      // Blocking network call, which is why this work runs in doInBackground rather than on the UI
      // thread.
      HttpResponse response = client.execute(deleteRequest);
      StatusLine statusLine = response.getStatusLine();
      // Any status other than 200 is a failure and leaves the store untouched; a 500 reply, for
      // example, sets a message ending in "(500)".
      if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
        Log.d("DeleteAction",
            "HTTP error, invalid server status code: " + response.getStatusLine());
        errorMessage = "Communication problem, please try again. (" + statusLine.getStatusCode()
            + ")";
      } else {
        Header header = response.getFirstHeader("Content-Encoding");
        String responseBody = null;
        // The body goes through a gunzipping stream only when the response declares gzip;
        // otherwise EntityUtils reads it as plain text.
        if ((header != null) && (header.getValue().equalsIgnoreCase("gzip")))
          responseBody = Utils.readStream(
              AndroidHttpClient.getUngzippedContent(response.getEntity()));
        else {
          responseBody = EntityUtils.toString(response.getEntity());
        }
        // Parses the whole body into a DOM; malformed XML throws SAXException, caught below.
        DocumentBuilder documentbuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        InputSource inputsource = new InputSource();
        inputsource.setCharacterStream(new StringReader(responseBody));
        Document document = documentbuilder.parse(inputsource);
        Element element = document.getDocumentElement();
        // Only the root's first child decides the outcome; whitespace before it makes that child a
        // text node named "#text", which falls to the invalid-data branch, and an empty root gives
        // null and a NullPointerException caught as GENE.
        Node firstChild = element.getFirstChild();
        String nodeName = firstChild.getNodeName();
        // On success one deleteByRealId call is made per id sent, in the order the selection
        // iterated.
        if (nodeName.equalsIgnoreCase("success"))
          for (int i = 0; i < ids.length; i++) {
            owner.notifications.store.deleteByRealId(ids[i]);
          }

        else if (nodeName.equalsIgnoreCase("error")) {
          // The error element needs a code attribute and text content; if either is missing
          // getNamedItem or getFirstChild yields null and the generic handler takes over. For
          // example, <error code="403">Denied</error> gives "Denied (403)".
          NamedNodeMap namednodemap = firstChild.getAttributes();
          String code = namednodemap.getNamedItem("code").getNodeValue();
          errorMessage = firstChild.getFirstChild().getNodeValue().toString() + " ("
              + code + ")";

          // Only the exact string "403" marks access denied; other codes just show the message.
          if (code.equals("403")) {
            accessDenied = true;
          }
          Log.w("NMA_ViewNotifications",
              "Error on DeleteAction(doInBackground) : " + code);
        } else {
          Log.w("NMA_ViewNotifications",
              "Error on DeleteAction(doInBackground) : " + nodeName);
          errorMessage = "Invalid data received. Please try again.";
        }
      }
    } catch (UnsupportedEncodingException unsupportedencodingexception) {
      // Each handler sets a coded message and cancels, so AsyncTask calls onCancelled instead of
      // onPostExecute. ClientProtocolException and UnsupportedEncodingException both extend
      // IOException, so they must be caught before it.
      errorMessage = "Unrecoverable error. Please try again and contact us if the problem persists. (Code: UEE)";
      Log.w(
          "DeleteAction",
          "Exception on SyncAction(doInBackground) : " + unsupportedencodingexception);
      cancel(true);
    } catch (ClientProtocolException clientprotocolexception) {
      errorMessage = "Unrecoverable error. Please try again and contact us if the problem persists. (Code: CPE)";
      Log.w(
          "DeleteAction",
          "Exception on SyncAction(doInBackground) : " + clientprotocolexception);
      cancel(true);
    } catch (IOException ioexception) {
      errorMessage = "Communication problem. Please try again and contact us if the problem persists. (Code: IOE)";
      Log.w(
          "DeleteAction",
          "Exception on SyncAction(doInBackground) : " + ioexception);
      cancel(true);
    } catch (ParserConfigurationException parserconfigurationexception) {
      errorMessage = "Error while processing data. Please try again and contact us if the problem persists. (Code: PCE)";
      Log.w(
          "DeleteAction",
          "Exception on SyncAction(doInBackground) : " + parserconfigurationexception);
      cancel(true);
    } catch (SAXException saxexception) {
      errorMessage = "Error while processing data. Please try again and contact us if the problem persists. (Code: SAXE)";
      Log.w(
          "DeleteAction",
          "Exception on SyncAction(doInBackground) : " + saxexception);
      cancel(true);
    } catch (Exception e) {
      // Catches everything else, including NullPointerException from missing nodes or attributes
      // and runtime failures from the store.
      errorMessage = "Communication problem. Please try again and contact us if the problem persists. (Code: GENE)";
      Log.w(
          "DeleteAction",
          "Exception on SyncAction(doInBackground) : " + e);
      cancel(true);
    }
    // Reached after the request path and every handler, but not after the two early returns above.
    if (client != null) {
      client.getConnectionManager().shutdown();
    }
    if (summary == null) {
      summary = "";
    }
    return null;
  }

  /**
   * Cancelled-path cleanup: removes the progress view, shows any error and clears syncing so a new
   * delete or sync may start; any exception is only logged because this runs on the UI thread.
   */
  private void resetUi() {
    try {
      owner.notifications.refreshItem.setActionView(null);
      if (errorMessage != null) {
        Utils.showError(errorMessage, owner.notifications.context);
      }
      owner.notifications.syncing = false;
    } catch (Exception ee) {
      Log.w(
          "NMA_ViewNotifications",
          "Exception on DeleteAction(onCancelled) : " + ee);
    }
  }

  protected final Object doInBackground(Object[] params) {
    return deleteNotifications();
  }

  /**
   * AsyncTask calls this instead of onPostExecute when cancel was called during doInBackground.
   */
  protected final void onCancelled(Object result) {
    resetUi();
  }

  protected final void onPostExecute(Object result) {
    try {
      // The request event is logged before the outcome is known, so every completion counts one
      // request.
      owner.notifications.analytics.logEvent("api_call", "delete", "request");
      // A second route to resetUi in case the task reports itself cancelled here.
      if (isCancelled()) {
        resetUi();
      } else {
        // Server error elements and non-200 statuses arrive here, since they set errorMessage
        // without cancelling.
        if (errorMessage != null) {
          owner.notifications.analytics.logEvent("api_call", "delete", "fail");
          Utils.showError(errorMessage, owner.notifications.context);
          if(accessDenied) {
            owner.notifications.logout();
          }
        } else {
          owner.notifications.analytics.logEvent("api_call", "delete", "success");
          // The count is read before the selection is cleared, so three selected items give "3
          // notification(s) deleted.".
          Utils.showMessage(
              owner.notifications.selectedIds.size() + " notification(s) deleted.",
              owner.notifications.context);
          owner.notifications.selectedIds.clear();
          owner.notifications.updateSelectionItems();
          owner.notifications.refreshList();
        }
        // Both branches end by removing the progress view and clearing syncing, which lets
        // DeleteController.startDelete run again.
        owner.notifications.refreshItem.setActionView(null);
        owner.notifications.syncing = false;
      }
    } catch (Exception ee) {
      Log.w(
          "NMA_ViewNotifications",
          "Exception on DeleteAction(onPostExecute) : " + ee);
    }
  }

  /**
   * Runs on the UI thread before doInBackground; the syncing flag was already set by
   * DeleteController.
   */
  protected final void onPreExecute() {
    owner.notifications.refreshItem.setActionView(owner.notifications.progressView);
    Utils.showMessage("Deleting items...", owner.notifications.context);
  }
}
