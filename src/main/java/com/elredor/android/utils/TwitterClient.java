/*
 * Sends one authenticated HTTPS GET to an account endpoint on a background thread and reports the
 * outcome to an optional listener. The constructor picks the request from the command code and
 * sets the timeouts. run registers basic credentials for the host on port 443, signals that the
 * request started, executes it, and signals that it finished, passing the response, or null after
 * a protocol or I/O failure. The listener is read inside run, so a listener set after start() may
 * miss callbacks.
 */
package com.elredor.android.utils;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TwitterClient extends Thread {
	
	public static final String END_SESSION_URL = "https://twitter.com/account/end_session.xml";
	public static final String VERIFY_CREDENTIALS_URL = "https://twitter.com/account/verify_credentials.xml";
	public static final String TWITTER_HOST = "twitter.com";

	public static final int VERIFY_CREDENTIALS = 1;
	public static final int END_SESSION = 2;
	
	/**
	 * Milliseconds, applied both to opening the connection and to waiting for data on the socket.
	 */
	private static int CONNECTION_TIMEOUT = 10000;

	private final DefaultHttpClient client;
	private HttpRequestBase request;
	private HttpResponse response;
	private String username, password;
	private TwitterRequestListener listener;

	public TwitterClient(int command, String username, String password) {

		this.username = username;
		this.password = password;

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT);

		client = new DefaultHttpClient(params);
		
		switch (command) {
	    	case VERIFY_CREDENTIALS: {
	    		request = new HttpGet(VERIFY_CREDENTIALS_URL);
	    		break;
	    	}
	    	case END_SESSION: {
	    		request = new HttpGet(END_SESSION_URL);
	    		break;
	    	}
	    	// Any other command leaves request null.
	    	default: {
	    		request = null;
	    		break;		    	
	    	}
		}
	}
	
	@Override
	public void run() {
				
		try {
			// This exception is not caught by the handlers below, so finally still notifies the
			// listener with whatever response holds (null on a first run), and then the exception
			// ends the thread.
			if (username == null || password == null)
				throw new RuntimeException("Username or password cannot be null");

            Credentials credentials = new UsernamePasswordCredentials(username, password);
            // The credentials apply only to the host on port 443 in any realm, which matches the
            // HttpHost used for the request below.
            client.getCredentialsProvider().setCredentials(new AuthScope(TWITTER_HOST, 443, AuthScope.ANY_REALM), credentials);
           
            if (listener != null)
            	listener.onRequestStarted();
			
            HttpHost host = new HttpHost(TWITTER_HOST, 443, "https");
			response = client.execute(host, request);
			           
		} 
		catch (ClientProtocolException e) {
			response = null;
			e.printStackTrace();
		} 
		catch (IOException e) {
			response = null;
			e.printStackTrace();
		}
		finally {
			if (listener != null)
				listener.onRequestFinished(response);
		}
	}
	
	/**
	 * A null argument is ignored, so once a listener is set it cannot be cleared.
	 */
	public void setListener(TwitterRequestListener listener) {
		if (listener != null)
			this.listener = listener;
	}
	
    /**
     * Both callbacks are called from inside run, so they execute on whichever thread runs it,
     * normally this worker thread after start().
     */
    public interface TwitterRequestListener{
    	
    	public void onRequestStarted();
    	public void onRequestFinished(HttpResponse response);
    }
}
