package com.drabevan.app.notifymyandroid;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class ServerXmlResponse {

	private int statusCode;		// HTTP status code
	private String body;		// full HTTP response body
	private ByteArrayOutputStream bodyStream;
	private Document document;
	private Node responseNode; 	// first child of the document element
	
	private int	status;			// 200, or the code of an error response

	public final boolean httpError;
	public final boolean xmlError;
	
	public ServerXmlResponse()
	{
		statusCode 	= -1;
		body 		= null;
		bodyStream	= null;
		document	= null;
		responseNode= null;
		
		status		= -1;

		httpError = true;	// default case (response not received)
		xmlError = true;	// default case (response not received)
	}
	
	public ServerXmlResponse(HttpResponse httpResponse)
	{
		statusCode 	= -1;
		body 		= null;
		bodyStream	= null;
		document	= null;
		responseNode= null;
		
		status		= -1;

		boolean httpFailed 	= false;	// init
		boolean xmlFailed 	= true;		// default case (response not received)
		
		statusCode = httpResponse.getStatusLine().getStatusCode();
		
		try
		{
			if (statusCode == 200)
			{
				bodyStream = new ByteArrayOutputStream();
				httpResponse.getEntity().writeTo(bodyStream);
				body = bodyStream.toString();
				
				DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		        InputSource is = new InputSource();
		        is.setCharacterStream(new StringReader(body));
		        
		        document = db.parse(is);
		        
		        // get first child (response node)
		        responseNode = document.getDocumentElement().getFirstChild();
		        
		        if (responseNode.getNodeName().equalsIgnoreCase("error")) 
		        {
			          NamedNodeMap attributes = responseNode.getAttributes();
			          // error code reported by the server
			          status = Integer.parseInt( attributes.getNamedItem("code").getNodeValue() );
		        }
		        else
		        {
		        	// not an error message
		        	xmlFailed = false;
		        	status = 200;
		        }
			}
			else
				httpFailed = true;
		}
		catch (Exception e)
		{
			Log.e("ServerResponse", e.getMessage() + " while reading body/parsing XML");
			httpFailed = true;
		}
		
		xmlError = xmlFailed;
		httpError = httpFailed;
	}
	
	// *****************************
	
	public final Node getNode() {
		return responseNode;
	}

	public final int getStatus() {
		return status;
	}
}
