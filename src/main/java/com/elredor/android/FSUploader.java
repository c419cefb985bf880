/*
 * Uploads one file with a message to a server as a multipart POST on a background thread, while a
 * second thread polls a progress URL and turns the reported percentages into byte counts for a
 * listener. startUpload or startUploadAndPost must be called first: they create the client and the
 * progress helper that run and cancelUpload use, and they share one random id between the upload
 * form and the polling URL. After the POST, a body returned with HTTP 200 is read as XML into the
 * media, status and error fields that the getters expose. The listener hears started, then
 * progress, then finished or canceled, all from the worker threads.
 */
package com.elredor.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class FSUploader implements Runnable
{
    private static final String TAG = "FSUploader";
    
	private String username;
    private String password;
    private String message;
    private InputStream fileStream;
    private String fileName;
    private long fileSize;
    /**
     * Created anew by each startUpload call; run and cancelUpload dereference it, so neither works
     * before a start.
     */
    FSHttpMultipartClient client;
    private Context context;
    private String mediaId;
    private String mediaUrl;
    private String userId;
    private String statusId;
    private String errCode;
    private String errMsg;
    private String status;
    /**
     * Stays 0 until a response arrives, and is set back to 0 when the reply cannot be parsed, so
     * callers can treat 0 as an unknown error.
     */
    private int responseCode = 0;
    private String responseMessage;
    FSUploadProgressHelper progressHelper;
    /**
     * The same id is sent as a form field and appended to the polling URL, so the server and the
     * helper refer to one upload.
     */
    private int progressRand = 0;
    
    
    
    private FSUploaderListener statusListener;
    
    
	/**
	 * Credentials are read from the preferences once, here, so a later login does not change what
	 * this instance sends; fileSize sets the file part length and also scales progress.
	 */
	public FSUploader(Context context, InputStream fileStream, String fileName,long fileSize, String message)
	{
	    this.context = context;
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileStream = fileStream;
		this.message = message;
		
		SharedPreferences settings = context.getSharedPreferences(FSLogin.PREFS_NAME, Context.MODE_PRIVATE);
		this.username = settings.getString("username", null);
		this.password = settings.getString("password", null);
	}
	
	public void run()
	{
	    notifyStarted();
        try
        {
            // Every header and field must be added before send; the progress id goes in ahead of
            // the file, so it comes before the file data in the request body.
            client.setRequestMethod("POST");
            client.addHeader("Connection","close");
            client.addHeader("Cache-Control","no-cache");
            client.addHeader("User-Agent","FileSocialClient 1.0");
            client.addHeader("Charset","UTF-8");
            client.addField("username", this.username);
            client.addField("password", this.password);
            client.addField("message", this.message);
            client.addField("APC_UPLOAD_PROGRESS", Integer.toString(progressRand));
            client.addFile(this.fileName,this.fileStream,(int) this.fileSize);
            // The listener gets an explicit zero before any polled value arrives.
            notifyProgress(0);
            client.send();
            responseCode = client.getResponseCode();
            responseMessage = client.getResponseMessage();
            // Only a 200 reply is parsed; any other code leaves the result fields null, and
            // callers tell the cases apart through getResponseCode.
            if(responseCode == 200)
            {
                Log.i(TAG, client.getResponseBody());
                responseParser(client.getResponseBody());
            }
            notifyFinished();
        }
        catch(IOException e)
        {
            // An IOException, which includes a send broken off by cancelUpload, is reported as a
            // cancel rather than a finish.
            notifyCanceled();
            e.printStackTrace();
        }
        catch(Exception e)
        {
            // An unreadable reply is an unknown error, not an upload with its fields missing.
            responseCode = 0;
            notifyFinished();
            e.printStackTrace();
        }
        finally
        {
            // Polling stops whatever the outcome, so the helper thread does not outlive the
            // upload.
            progressHelper.finish();
            if(client != null)
            {
                try
                {
                    client.disconnect();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
	}
	
	/**
	 * Walks the pull events once, remembering the most recent start tag so that the text which
	 * follows it can be routed to the matching field.
	 */
	private void responseParser(String responseBody) throws Exception
	{
	    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    factory.setNamespaceAware(true);
	    XmlPullParser xpp = factory.newPullParser();
	    String tagName = null;
	    xpp.setInput(new StringReader (responseBody));
	    int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            if(eventType == XmlPullParser.START_DOCUMENT)
            {
                if (Log.isLoggable(TAG, Log.DEBUG))
                    Log.d(TAG, "Document start");
            } 
            else if(eventType == XmlPullParser.END_DOCUMENT)
            {
                if (Log.isLoggable(TAG, Log.DEBUG))
                    Log.d(TAG, "Document end");
            }
            else if(eventType == XmlPullParser.START_TAG)
            {
                tagName = xpp.getName();
                if (Log.isLoggable(TAG, Log.DEBUG))
                    Log.d(TAG, "Start of tag " + tagName);
                // Status comes from the first attribute by position, whatever its name, so the
                // attribute order in the reply matters.
                if(tagName.equals("rsp"))
                {
                    if (Log.isLoggable(TAG, Log.DEBUG))
                        Log.d(TAG, "rsp tag " + tagName + " found");
                    status = xpp.getAttributeValue(0);
                }
                else if(tagName.equals("err"))
                {
                    // Error details are recorded whatever the status, so they can be read even
                    // when the upload succeeded.
                    errCode = xpp.getAttributeValue(xpp.getNamespace(),"code");
                    errMsg = xpp.getAttributeValue(xpp.getNamespace(),"msg");
                    if (Log.isLoggable(TAG, Log.DEBUG))
                    {
                        Log.d(TAG, "err tag " + tagName + " found");
                        Log.d(TAG, "errCode = "+errCode);
                        Log.d(TAG, "errMsg = "+errMsg);
                    }
                }
            }
            else if(eventType == XmlPullParser.END_TAG)
            {
                if (Log.isLoggable(TAG, Log.DEBUG))
                    Log.d(TAG, "End of tag " + xpp.getName());
                // Text after a closed tag, such as the whitespace between elements, is no value.
                tagName = null;
            } 
            else if(eventType == XmlPullParser.TEXT)
            {
                String txt = xpp.getText();
                if (Log.isLoggable(TAG, Log.DEBUG))
                    Log.d(TAG, "Text = " + txt);
                // Text is kept only after status reads "ok" and only under mediaid, mediaurl,
                // statusid or userid; text under other tags is ignored.
                if(status.equals("ok") && tagName != null)
                {
                    if(tagName.equals("mediaid"))
                        mediaId = txt;
                    else if(tagName.equals("mediaurl"))
                        mediaUrl = txt;
                    else if(tagName.equals("statusid"))
                        statusId = txt;
                    else if(tagName.equals("userid"))
                        userId=txt;
                }
            }
            
            // Advancing here at the loop's end, including after ignored events, is what ends the
            // loop at END_DOCUMENT.
            eventType = xpp.next();
        }
	}
	
	/**
     * Starts the uploading task in a new thread
     */
	public void startUpload()
	{
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "Starting upload of file " + fileName + " in a new thread");
        startUpload(context.getString(R.string.upload_path));
	}
	
	/**
     * Starts the uploading and posting task in a new thread
     */
    public void startUploadAndPost()
    {
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "Starting upload and post of file " + fileName + " in a new thread");
        startUpload(context.getString(R.string.upload_and_post_path));
    }
    
    /**
     * Starts the upload task
     * @param path upload page location
     */
    private void startUpload(String path)
    {
        // A fresh client on port 80 is built per start, so calling start twice on one instance
        // replaces the client and helper that the first run uses.
        client = new FSHttpMultipartClient(context.getString(R.string.upload_host), path, 80);
        // nextInt with an exclusive bound of Integer.MAX_VALUE gives an id from 0 to 2147483646,
        // never negative, so no minus sign enters the URL.
        progressRand = new Random().nextInt(Integer.MAX_VALUE);
        progressHelper = new FSUploadProgressHelper(context.getString(R.string.progress_url), progressRand);
        (new Thread(progressHelper)).start();
        (new Thread(this)).start();
    }
	

    /**
     * Cancels the upload process
     */
    public void cancelUpload()
    {
        try
        {
            if (Log.isLoggable(TAG, Log.INFO))
                Log.d(TAG, "Upload of file " + fileName + " cancelled");
            // Closing the connection from this thread interrupts the upload thread's work on the
            // same client; run then reports what follows through its catch blocks.
            client.disconnect();
        }
        catch(IOException e)
        {
            if (Log.isLoggable(TAG, Log.INFO))
                Log.d(TAG, "An error occurred closing the socket");
            e.printStackTrace();
        }
        finally
        {
            // Runs even if disconnect throws, so a cancel always stops the polling.
            progressHelper.finish();
        }
    }
    
    public void setStatusListener(FSUploaderListener sl)
    {
        this.statusListener = sl;
    }

    /**
     * All notify methods skip silently when no listener is set; they run on the upload or polling
     * thread, so a listener that updates a UI must hand off to that UI's thread itself.
     */
    public void notifyStarted()
    {
        if(this.statusListener != null)
        {
            if (Log.isLoggable(TAG, Log.INFO))
                Log.d(TAG, "Notifying the begining of the file " + fileName + " upload");
            this.statusListener.onUploadStarted();
        }
    }
    
    public void notifyProgress(int progress)
    {
        if(this.statusListener != null)
        {
            if (Log.isLoggable(TAG, Log.INFO))
                Log.d(TAG, "Notifying the progress " + progress + " update of file " + fileName);
            this.statusListener.onUploadProgress(progress);
        }
    }
    
    public void notifyFinished()
    {
        if(this.statusListener != null)
        {
            if (Log.isLoggable(TAG, Log.INFO))
                Log.d(TAG, "Notifying the end of the file " + fileName + "upload");
            this.statusListener.onUploadFinished();
        }
    }
    
    public void notifyCanceled()
    {
        if(this.statusListener != null)
        {
            if (Log.isLoggable(TAG, Log.INFO))
                Log.d(TAG, "Notifying the cancel of the file " + fileName + "upload");
            this.statusListener.onUploadCanceled();
        }
    }
    
    /**
     * Result getters hold null until run has parsed a 200 reply, so read them after
     * onUploadFinished.
     */
    public String getMediaId()
    {
        return mediaId;
    }
    
    public String getMediaUrl()
    {
        return mediaUrl;
    }
    
    public String getUserId()
    {
        return userId;
    }
    
    public String getStatusId()
    {
        return statusId;
    }
    
    public String getStatus()
    {
        return status;
    }
    
    public String getErrCode()
    {
        return errCode;
    }
    
    public String getErrMsg()
    {
        return errMsg;
    }
    
    public int getResponseCode()
    {
        return responseCode;
    }
    
    public String getResponseMessage()
    {
        return responseMessage;
    }
    
    /**
     * Polls the progress URL over and over, with no pause between requests, until finish is called
     * or a request fails with an IOException.
     */
    private final class FSUploadProgressHelper implements Runnable
    {
        private static final String TAG = "FSUploadProgressHelper";
        private static final int CONNECTION_TIMEOUT = 10000; // 10 seconds

        String progress_url;
        /**
         * Volatile, because finish is called from the upload or caller thread while this flag is
         * read on the polling thread.
         */
        volatile boolean finished = false;
        
        HttpURLConnection getConn;
        
        public FSUploadProgressHelper(String progress_location, int progressId)
        {
            // For a progressId of 12345 the URL becomes the configured progress location followed
            // by "/12345".
            progress_url = progress_location + "/" + progressId;
        }
        
        @Override
        public void run()
        {
            while(!finished)
            {
                try
                {
                    getConn = (HttpURLConnection)(new URL(progress_url).openConnection());
                    getConn.setDoInput(true);
                    getConn.setDoOutput(true);
                    getConn.setUseCaches(false);
                    getConn.setDefaultUseCaches(false);
                    getConn.setRequestMethod("GET");
                    getConn.setRequestProperty("User-Agent", "FileSocialClient 1.0");
                    getConn.setRequestProperty("Connection","Keep-Alive");
                    getConn.setRequestProperty("Charset","UTF-8");
                    getConn.connect();
                    if(getConn.getResponseCode() == HttpURLConnection.HTTP_OK)
                    {
                        /* Get response data. */
                        InputStream getIs = getConn.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(getIs));
                        StringBuilder responseText = new StringBuilder();
                        String line;
                        // readLine drops line breaks, so a reply spread over several lines is
                        // joined into one number string.
                        while ((line = reader.readLine()) != null)
                        {
                            responseText.append(line);
                        }
                        getIs.close();
                        
                        if (Log.isLoggable(TAG, Log.INFO))
                            Log.d(TAG, "Received progress " + responseText + " from server");
                        
                        // An empty reply sends no progress event, and the loop simply polls again.
                        if(responseText.length() > 0)
                        {
                            float f = Float.parseFloat(responseText.toString());
                            // The server's value is read as a percentage and turned into bytes:
                            // fileSize 2000000 and a reply of "25.5" give (int)(2000000 * 25.5 /
                            // 100) = 510000.
                            notifyProgress((int) (fileSize * f / 100f));
                        }
                    }
                    getConn.disconnect();
                }
                catch(ProtocolException e)
                {
                    e.printStackTrace();
                    // Any protocol or I/O failure ends the polling for good; there is no retry.
                    finished = true;
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    finished = true;
                }
            }
        }
        
        /**
         * The flag is checked only at the top of each pass, so a request already under way
         * completes, and may report progress once more, before the thread stops.
         */
        public void finish()
        {
            finished = true;
        }
    }
    
    /**
     * onUploadProgress receives an estimated byte count, not a percentage; onUploadFinished also
     * follows non-200 replies and unreadable bodies, so check getResponseCode there.
     */
    public interface FSUploaderListener
    {
        public void onUploadStarted();
        public void onUploadProgress(int progress);
        public void onUploadFinished();
        public void onUploadCanceled();
    }
}
