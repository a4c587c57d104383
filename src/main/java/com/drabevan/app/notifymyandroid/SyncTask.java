/*
 * Downloads notification changes from the server's sync endpoint on a background thread and
 * applies them to the local store. syncNotifications sends the latest stored real id, the full
 * list of stored real ids and the credentials, then walks the XML reply, inserting add entries
 * that are not yet stored, deleting del entries and reading a license level. Results stay in
 * fields (errorMessage, summary, licenseLevel, accessDenied) that onPostExecute reads on the UI
 * thread to record the sync time, update the license, show the summary and refresh the list.
 * onPreExecute sets the activity's syncing flag; resetUi or onPostExecute clears it.
 */
package com.drabevan.app.notifymyandroid;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Raw AsyncTask: params and result are untyped, and the background work always yields null.
 */
final class SyncTask extends AsyncTask {

  final ViewNotifications notifications;
  private final HttpClient client = new DefaultHttpClient();
  private final HttpPost syncRequest = new HttpPost(
      ServerUtilities.serverUrl() + "/privateapi/retrieveSync");
  private String summary;
  private String errorMessage;
  /**
   * Stays 0 unless a license element appears; onPostExecute compares it with the activity's
   * license, so a reply without one pushes level 0 when the activity holds another level.
   */
  private int licenseLevel;
  /**
   * Set only when the error element's code is "403"; onPostExecute then logs the user out.
   */
  boolean accessDenied;

  private SyncTask(ViewNotifications activity) {
    summary = "";
    errorMessage = null;
    licenseLevel = 0;
    accessDenied = false;
    notifications = activity;
  }

  /**
   * Public entry point; the byte value is not read.
   */
  SyncTask(ViewNotifications activity, byte unused) {
    this(activity);
  }

  private Void syncNotifications() {
    try {
      // A task cancelled before its work begins returns here, before the request and before the
      // connection-manager shutdown.
      if (isCancelled()) {
        return null;
      }
      // lastId is the realid in the first row getLatestRealId returns, or 0 when that cursor is
      // empty; startManagingCursor hands the cursor's lifecycle to the activity.
      Cursor notificationIds = notifications.store.getLatestRealId();
      notifications.startManagingCursor(notificationIds);
      notificationIds.moveToFirst();
      long lastId = 0L;
      if (notificationIds.getCount() > 0) {
        lastId = notificationIds.getLong(notificationIds.getColumnIndex("realid"));
      }
      // The variable is reused for the second cursor; the activity manages both, so neither is
      // closed here.
      notificationIds = notifications.store.getAllRealIds();
      notifications.startManagingCursor(notificationIds);
      StringBuilder knownIds = new StringBuilder();
      // Builds a comma-separated list of every stored realid, such as "4,7,9" for three rows; an
      // empty store sends an empty string.
      if (notificationIds.moveToFirst()) {
        knownIds.append(notificationIds.getLong(notificationIds.getColumnIndex("realid")));
        while (notificationIds.moveToNext()) {
          knownIds.append(',');
          knownIds.append(notificationIds.getLong(notificationIds.getColumnIndex("realid")));
        }
      }
      // Four form fields, plus an Accept-Encoding gzip header, which is why the reply may come
      // back compressed and is checked below.
      List urlParams = new ArrayList(4);
      urlParams.add(new BasicNameValuePair("lastid", Long.toString(lastId)));
      urlParams.add(new BasicNameValuePair("knownmsgs", knownIds.toString()));
      urlParams.add(new BasicNameValuePair("user", notifications.username));
      urlParams.add(new BasicNameValuePair("pwd", notifications.password));
      syncRequest.setEntity(new UrlEncodedFormEntity(urlParams));
      syncRequest.setHeader("Accept-Encoding", "gzip");
      HttpResponse response = client.execute(syncRequest);
      StatusLine statusLine = response.getStatusLine();
      // Any status other than 200 leaves the store untouched; a 503 reply, for example, gives a
      // message ending in "(503)".
      if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
        Log.d("SyncAction",
            "HTTP error, invalid server status code: " + response.getStatusLine());
        errorMessage = "Communication failure while contacting our server. Please try again. ("
            + statusLine.getStatusCode() + ")";
      } else {
        Header header = response.getFirstHeader("Content-Encoding");
        String responseBody = null;
        if ((header != null) && (header.getValue().equalsIgnoreCase("gzip")))
          responseBody = Utils.readStream(
              AndroidHttpClient.getUngzippedContent(response.getEntity()));
        else {
          responseBody = EntityUtils.toString(response.getEntity());
        }
        DocumentBuilder documentbuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        InputSource inputsource = new InputSource();
        inputsource.setCharacterStream(new StringReader(responseBody));
        Document document = documentbuilder.parse(inputsource);
        Element element = document.getDocumentElement();
        // markAllRead runs only after the body has parsed, so a parse failure reaches no store call.
        notifications.store.markAllRead();
        // Only the root's first child decides the outcome: a whitespace text node is named "#text"
        // and goes to the invalid-data branch, and an empty root gives null and a
        // NullPointerException caught as GENE.
        Node firstChild = element.getFirstChild();
        String nodeName = firstChild.getNodeName();
        // Counts add elements only, including ones already stored; del and license elements add
        // nothing.
        int count = 0;
        if (nodeName.equalsIgnoreCase("notifications")) {
          NodeList children = firstChild.getChildNodes();
          // Children with other names, such as whitespace text nodes between elements, match no
          // branch and are skipped.
          for (int j = 0; j < children.getLength(); j++) {
            Node child = children.item(j);
            if (child.getNodeName().equalsIgnoreCase("add")) {
              // Each add needs id, date, priority, app, event and url attributes; a missing one
              // gives a NullPointerException and a non-numeric number gives a
              // NumberFormatException, both caught as GENE after earlier children were already
              // written to the store.
              long realId = Long.parseLong(child.getAttributes().getNamedItem("id")
                  .getNodeValue());
              long realDate = Long.parseLong(child.getAttributes().getNamedItem("date")
                  .getNodeValue());
              int priority = Integer.parseInt(child.getAttributes().getNamedItem("priority")
                  .getNodeValue());
              String appName = child.getAttributes().getNamedItem("app").getNodeValue();
              String eventName = child.getAttributes().getNamedItem("event").getNodeValue();
              Node textNode = child.getFirstChild();
              // The description is the element's first child's value; an empty add element gets an
              // empty description.
              String description = textNode == null ? "" : textNode.getNodeValue();
              String url = child.getAttributes().getNamedItem("url").getNodeValue();

              ++count;
              // Inserts only when no stored row has this realid, so an id sent again is not
              // duplicated; a null cursor counts as not found.
              Cursor record = notifications.store.findByRealId(realId);
              if ((record == null) || (record.getCount() == 0)) {
                notifications.store.insert(realId, appName, eventName, description, realDate, priority, url);
              }
              // This cursor is not managed by the activity, so it is closed here.
              if (record != null) {
                record.close();
              }
            } else if (child.getNodeName().equalsIgnoreCase("del")) {
              long id = Long.parseLong(
                  child.getAttributes().getNamedItem("id").getNodeValue());
              // Deletes locally whatever the server marks as deleted, by realid.
              notifications.store.deleteByRealId(id);
            } else if (child.getNodeName().equalsIgnoreCase("license")) {
              int level;
              // A non-numeric level becomes 0; a missing level attribute is not covered here and
              // ends in the generic handler.
              try {
                level = Integer.parseInt(child.getAttributes().getNamedItem("level")
                    .getNodeValue());
              } catch (NumberFormatException nfe) {
                level = 0;
              }
              licenseLevel = level;
            }
          }
        } else if (nodeName.equalsIgnoreCase("error")) {
          // Same format as the delete reply: a code attribute plus text, such as "Denied (403)"; a
          // missing part ends in the generic handler.
          NamedNodeMap namednodemap = firstChild.getAttributes();
          String code = namednodemap.getNamedItem("code").getNodeValue();
          errorMessage = firstChild.getFirstChild().getNodeValue().toString() + " ("
              + code + ")";
          if (code.equals("403")) {
            accessDenied = true;
          }
          Log.w("NMA_ViewNotifications",
              "Error on SyncAction(doInBackground) : " + code);
        } else {
          // Any other first element is treated as an invalid reply.
          Log.w("NMA_ViewNotifications",
              "Error on SyncAction(doInBackground) : " + nodeName);
          errorMessage = "Invalid data received. Please try again.";
        }
        // Computed for every parsed 200 reply, including the error branches where count stays 0,
        // but shown only when errorMessage is null; three add elements give "You have 3 new
        // notifications.".
        if (count == 0) {
          summary = "You don't have any new notifications.";
        } else if (count == 1) {
          summary = "You have " + count + " new notification.";
        } else if (count > 1) {
          summary = "You have " + count + " new notifications.";
        }
      }
    } catch (UnsupportedEncodingException unsupportedencodingexception) {
      // Each handler sets a coded message and cancels, so AsyncTask calls onCancelled, which shows
      // it through resetUi; the IOException subclasses must be caught before IOException.
      errorMessage = "Unrecoverable error. Please try again and contact us if the problem persists. (Code: UEE)";
      Log.w(
          "SyncAction",
          "Exception on SyncAction(doInBackground) : " + unsupportedencodingexception);
      cancel(true);
    } catch (ClientProtocolException clientprotocolexception) {
      errorMessage = "Unrecoverable error. Please try again and contact us if the problem persists. (Code: CPE)";
      Log.w(
          "SyncAction",
          "Exception on SyncAction(doInBackground) : " + clientprotocolexception);
      cancel(true);
    } catch (IOException ioexception) {
      errorMessage = "Communication problem. Please try again and contact us if the problem persists. (Code: IOE)";
      Log.w(
          "SyncAction",
          "Exception on SyncAction(doInBackground) : " + ioexception);
      cancel(true);
    } catch (ParserConfigurationException parserconfigurationexception) {
      errorMessage = "Error while processing data. Please try again and contact us if the problem persists. (Code: PCE)";
      Log.w(
          "SyncAction",
          "Exception on SyncAction(doInBackground) : " + parserconfigurationexception);
      cancel(true);
    } catch (SAXException saxexception) {
      errorMessage = "Error while processing data. Please try again and contact us if the problem persists. (Code: SAXE)";
      Log.w(
          "SyncAction",
          "Exception on SyncAction(doInBackground) : " + saxexception);
      cancel(true);
    } catch (Exception e) {
      // Catches everything else, including NullPointerException and NumberFormatException from
      // malformed add or del elements.
      errorMessage = "Communication problem. Please try again and contact us if the problem persists. (Code: GENE)";
      Log.w(
          "SyncAction",
          "Exception on SyncAction(doInBackground) : " + e);
      cancel(true);
    }
    // Reached after the request path and every handler, but not after the early return.
    if (client != null) {
      client.getConnectionManager().shutdown();
    }
    if (summary == null) {
      summary = "";
    }
    return null;
  }

  /**
   * Cancelled-path cleanup; refreshItem may be null here, so it is checked before use, and any
   * exception is only logged.
   */
  private void resetUi() {
    try {
      if (notifications.refreshItem != null) {
        notifications.refreshItem.setActionView(null);
      }
      if (errorMessage != null) {
        Utils.showError(errorMessage, notifications.context);
      }
      notifications.syncing = false;
    } catch (Exception ee) {
      Log.w(
          "NMA_ViewNotifications",
          "Exception on SyncAction(onCancelled) : " + ee);
    }
  }

  protected final Object doInBackground(Object[] params) {
    return syncNotifications();
  }

  /**
   * AsyncTask calls this instead of onPostExecute when cancel was called during doInBackground.
   */
  protected final void onCancelled(Object result) {
    resetUi();
  }

  protected final void onPostExecute(Object result) {
    try {
      // Logged before the outcome is checked, so every completion counts one request.
      notifications.analytics.logEvent("api_call", "sync", "request");
      if (isCancelled()) {
        resetUi();
      } else {
        // Server error elements and non-200 statuses arrive here, since they set errorMessage
        // without cancelling.
        if (errorMessage != null) {
          notifications.analytics.logEvent("api_call", "sync", "fail");
          Utils.showError(errorMessage, notifications.context);
          if(accessDenied) {
            notifications.logout();
          }
        } else {
          notifications.analytics.logEvent("api_call", "sync", "success");
          // Stores the success time in milliseconds under "synced"; apply saves it asynchronously.
          SharedPreferences.Editor edit = notifications.prefs.edit();
          edit.putLong("synced", System.currentTimeMillis());
          edit.apply();
          // Updates the activity only when the level differs from its current license.
          if (notifications.license != licenseLevel) {
            notifications.setLicenseLevel(licenseLevel);
          }
          Utils.showMessage(summary, notifications.context);
          notifications.cancelNotification();
          notifications.refreshList();
        }
        // Both branches end by removing the progress view and clearing syncing.
        if (notifications.refreshItem != null) {
          notifications.refreshItem.setActionView(null);
        }
        notifications.syncing = false;
      }
    } catch (Exception ee) {
      Log.w(
          "NMA_ViewNotifications",
          "Exception on SyncAction(onPostExecute) : " + ee);
    }
  }

  /**
   * Unlike deletes, where DeleteController sets the flag, the sync sets it here on the UI thread
   * before doInBackground.
   */
  protected final void onPreExecute() {
    notifications.syncing = true;
    if (notifications.refreshItem != null) {
      notifications.refreshItem.setActionView(notifications.progressView);
    }
  }
}
