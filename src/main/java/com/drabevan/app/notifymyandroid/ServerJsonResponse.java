package com.drabevan.app.notifymyandroid;

import android.util.Log;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public final class ServerJsonResponse {

	private int statusCode;		// HTTP status code
	private String body;		// full HTTP response body
	private JSONObject json;
	private ByteArrayOutputStream bodyStream;
	
	private int	apiStatus;		// "status" value of the JSON body
	
	public final boolean httpError;	// whether a HTTP error occurred
	public final boolean apiError;	// whether a API call exception occurred
	
	public ServerJsonResponse()
	{
		statusCode 	= -1;
		body 		= null;
		json		= null;
		bodyStream	= null;
		
		apiStatus	= -1;

		httpError 	= true;	// default case (response not received)
		apiError 	= true;	// default case (response not received)
	}

	public ServerJsonResponse(HttpResponse httpResponse)
	{
		statusCode 	= -1;
		body 		= null;
		json		= null;
		bodyStream	= null;
		
		apiStatus	= -1;

		boolean httpFailed 	= false;	// init
		boolean apiFailed 	= true;		// default case (response not received)
		
		statusCode = httpResponse.getStatusLine().getStatusCode();
		
		try
		{
			if (statusCode == 200)
			{
				bodyStream = new ByteArrayOutputStream();
				httpResponse.getEntity().writeTo(bodyStream);
				body = bodyStream.toString();
				
				json = new JSONObject(body);
				
				// extract api call status-code from JSON
				apiStatus = json.getInt("status");
				
				if (apiStatus == 200)
				{
					// API call was a success!
					apiFailed = false;
				}
			}
			else
				httpFailed = true;
		}
		catch (Exception e)
		{
			Log.e("ServerJsonResponse", e.getMessage() + " while reading body/parsing JSON");
			httpFailed = true;
		}
		
		apiError = apiFailed;
		httpError = httpFailed;
	}
	
	// *****************************
	
	public final String getBody() {
		return body;
	}

	public final JSONObject getJson() {
		return json;
	}
	
	public final int getApiStatus() {
		return apiStatus;
	}
}
