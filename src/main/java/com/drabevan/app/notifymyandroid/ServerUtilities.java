package com.drabevan.app.notifymyandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class ServerUtilities {

	private static final Random random = new Random();

	/**
	 * Scheme and host of the push-relay server: the system property "server.url", read on each
	 * request.
	 */
	static String serverUrl() {
		return System.getProperty("server.url", "https://push-relay.example");
	}

	/**
	 * Issue a POST request to the server.
	 * 
	 * @param path 	POST path
	 * @param params 		Request parameters
	 * @param appContext	Application Context object
	 */
	public static final ServerJsonResponse postForJsonResponse(String path, Map<String, String> params, Context appContext)
	{
		ServerJsonResponse jsonResponse;
		
		try
		{
			// create a new HttpClient and Post Header
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(serverUrl() + path);
	
			Iterator iterator = params.entrySet().iterator();
			List list = new ArrayList(params.size());
				
			while (iterator.hasNext())
			{
				Map.Entry entry = (Map.Entry)iterator.next();
				list.add(new BasicNameValuePair((String)entry.getKey(), (String)entry.getValue()));
			}
		
			// set header and post parameters
			httpPost.setHeader("X-Pushfy-App", Utils.getAppInfo(appContext));
			httpPost.setEntity(new UrlEncodedFormEntity(list));
	  
			// execute HTTP post request
			HttpResponse httpResponse = httpClient.execute(httpPost);
			jsonResponse = new ServerJsonResponse(httpResponse);
		}
		catch (Exception e)
		{
			Log.d(ServerUtilities.class.getSimpleName(), "Exception trying to post data. Reason: " + e.getMessage());
			jsonResponse = new ServerJsonResponse();
		}
		
		return jsonResponse;
	}
	
	
	/**
	 * Issue a POST request to the server, and ignore any response.
	 * 
	 * @param path 	POST path
	 * @param params 		Request parameters
	 * @param appContext	Application Context object
	 */
	public static final void postWithoutResponse(String path, Map params, Context appContext)
	{
		try
		{
			// create a new HttpClient and Post Header
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(serverUrl() + path);
				
			Iterator iterator = params.entrySet().iterator();
			List list = new ArrayList(params.size());
			
			while (iterator.hasNext())
			{
				Map.Entry entry = (Map.Entry)iterator.next();
				list.add(new BasicNameValuePair((String)entry.getKey(), (String)entry.getValue()));
			}

			httpPost.setHeader("X-Pushfy-App", Utils.getAppInfo(appContext));
			httpPost.setEntity(new UrlEncodedFormEntity(list));
		  
			httpClient.execute(httpPost);
			httpClient.getConnectionManager().shutdown();
		}
		catch (Exception e)
		{
			Log.d(ServerUtilities.class.getSimpleName(), "Exception trying to post data. Reason: " + e.getMessage());
		}
	}
	
	
	/**
	 * Issue a POST request to the server.
	 * 
	 * @param path 	POST path
	 * @param params 		Request parameters
	 * @param appContext	Application Context object
	 */
	public static final ServerXmlResponse postForResponse(String path, Map params, Context appContext)
	{
		ServerXmlResponse xmlResponse;
		
		try
		{
			// create a new HttpClient and Post Header
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(serverUrl() + path);
	
			Iterator iterator = params.entrySet().iterator();
			List list = new ArrayList(params.size());
				
			while (iterator.hasNext())
			{
				Map.Entry entry = (Map.Entry)iterator.next();
				list.add(new BasicNameValuePair((String)entry.getKey(), (String)entry.getValue()));
			}
		
			// set header and post parameters
			httpPost.setHeader("X-Pushfy-App", Utils.getAppInfo(appContext));
			httpPost.setEntity(new UrlEncodedFormEntity(list));
	  
			// execute HTTP post request
			HttpResponse httpResponse = httpClient.execute(httpPost);
			xmlResponse = new ServerXmlResponse(httpResponse);
		}
		catch (Exception e)
		{
			Log.d(ServerUtilities.class.getSimpleName(), "Exception trying to post data. Reason: " + e.getMessage());
			xmlResponse = new ServerXmlResponse();
		}
		
		return xmlResponse;
	}
	
	
	
	// ********************************
	// **************************************************** GCM *********************************
	
	/**
	 * Register this account/device pair within the server.
	 *
	 * @param context application's context.
	 * @param regId The GCM registration ID for this device.
	 *
	 */
	public static boolean registerDevice(Context context, String regId) {

		SharedPreferences userPrefs = context.getSharedPreferences("UserInfoFile", Context.MODE_PRIVATE);

		String username = userPrefs.getString("username", null);
		String password = userPrefs.getString("password", null);

		Log.i("ServerUtilities", "Registering device (regId = " + regId + ")");

		Map<String, String> params = new HashMap<String, String>();
		params.put("user", username);
		params.put("pwd", password);
		params.put("device_gid", regId);

		long backoff = (2000 + random.nextInt(1000));

		for (int i = 1; i <= 15; i++) {

			Log.d("ServerUtilities", "Attempt #" + i + " to register");
			
			try {
				boolean registered =
						postForSuccess(serverUrl() + "/privateapi/registerGCMDevice", params);
				
				if (registered) {
					
					// mark the device as registered on the server
					GCMRegistrar.setRegisteredOnServer(context, true);

					// store version number
					SharedPreferences.Editor prefsEditor = userPrefs.edit();
					
					int versionCode = 0;
					try {
						PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);			
						
						versionCode = packageInfo.versionCode;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					
					prefsEditor.putInt("versioncode", versionCode);

					// store GCM regid
					prefsEditor.putString("regid", regId);
					
					prefsEditor.apply();

					Log.d("ServerUtilities", "Registration successful!");

					return true;
				} else {
					Log.d("ServerUtilities", "Failed to register device!");
					// the server answered, so no retry
					break;
				}
				
			} catch (IOException e) {
				// retry on any error

				Log.e("ServerUtilities", "Failed to register on attempt " + i, e);
				if (i == 15) {
					// 15 retries done!
					break;
				}
				try {
					Log.d("ServerUtilities", "Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// interrupted - exit.
					Log.d("ServerUtilities", "Thread interrupted: abort remaining retries!");
					Thread.currentThread().interrupt();
					return false;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		
		return false;
	}


	/**
	 * Unregister this account/device pair within the server.
	 *
	 * @param appContext application's context.
	 * @param regId The GCM registration ID for this device.
	 */
	public static final void unregisterDevice(Context appContext, String regId)
	{
		SharedPreferences userPrefs =
				appContext.getSharedPreferences("UserInfoFile", Context.MODE_PRIVATE);

		Log.i("ServerUtilities", "Unregistering device (regId = " + regId + ")");
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("device_gid", regId);

		try {
			// a refused request leaves the device registered locally
			if (!postForSuccess(serverUrl() + "/privateapi/unregisterGCMDevice", params))
				return;

			// mark the device as no longer registered on the server
			GCMRegistrar.setRegisteredOnServer(appContext, false);

			// perform actions after de-registration
			SharedPreferences.Editor prefsEditor = userPrefs.edit();

			// clear stored version number
			prefsEditor.remove("versioncode");

			// clear stored GCM regid
			prefsEditor.remove("regid");

			prefsEditor.apply();

			Log.d("ServerUtilities", "Unregistration successful!");
		} catch (IOException e) {
			// failures are ignored
		}
	}
	

	private static boolean postForSuccess(String url, Map<String, String> params) throws IOException
	{
		try
		{
			// create a new HttpClient and Post Header
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
	
			Iterator iterator = params.entrySet().iterator();
			List list = new ArrayList(params.size());
				
			while (iterator.hasNext())
			{
				Map.Entry entry = (Map.Entry)iterator.next();
				list.add(new BasicNameValuePair((String)entry.getKey(), (String)entry.getValue()));
			}
		
			// set post parameters
			httpPost.setEntity(new UrlEncodedFormEntity(list));
	  
			// execute HTTP post request
			HttpResponse httpResponse = httpClient.execute(httpPost);
      
			// inspect HTTP status code
			if (httpResponse.getStatusLine().getStatusCode() != 200)
			{
				throw new IOException("Post failed with error code " + httpResponse.getStatusLine().getStatusCode());
			}
			else
			{
				String response = EntityUtils.toString(httpResponse.getEntity());
				DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				
				InputSource inputSource = new InputSource();
				inputSource.setCharacterStream(new StringReader(response));
				
				Node childNode = documentBuilder.parse(inputSource).getDocumentElement().getFirstChild();
				String nodeName = childNode.getNodeName();
				
				if (nodeName.equalsIgnoreCase("error"))
				{
					String errorCode = childNode.getAttributes().getNamedItem("code").getNodeValue();
					String message = childNode.getFirstChild().getNodeValue() + " (" + errorCode + ")";
					
					// codes 400 and 403 are reported as a plain failure
					if (errorCode.equals("400") || errorCode.equals("403"))
						return false;
					
					throw new IOException("Response error : " + message);
				}
				else if (nodeName.equalsIgnoreCase("success"))
				{
					// post was successful
					return true;
				}
				else
				{
					// unexpected response node
					return false;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			// wrap exception, keeping its message and cause
			IOException wrapped = new IOException("Unrecoverable Exception: " + e.getMessage());
			wrapped.initCause(e);
			throw wrapped;
		}
	}
}
