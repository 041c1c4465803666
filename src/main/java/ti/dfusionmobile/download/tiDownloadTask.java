/*
 * A thread that performs one HTTP or HTTPS request and streams the response to the tiInterface
 * singleton in chunks of up to 4096 bytes. The constructor copies the request description. run
 * opens the connection, applies timeouts, headers and the GET or POST setup, and then reports
 * three things in order: a start with the announced content length, each chunk as it arrives, and
 * either a finish or a failure carrying the bytes forwarded so far. tiDownloadManager creates,
 * starts and waits on these threads.
 */
package ti.dfusionmobile.download;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import ti.dfusionmobile.tiInterface;

public class tiDownloadTask extends Thread
{
    private static final String LOGTAG = tiDownloadTask.class.getName();
    
    /**
     * Hostname verifier for https connections, delegating to the platform's default verifier
     */
    public static HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
        // Fetches HttpsURLConnection's default verifier on every check, so a default changed after
        // this object was built is still used.
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
    
    
    /**
     * _totalLength counts bytes already forwarded and is reported with both the finish and the
     * failure notification.
     */
    private int _dataID,_totalLength;
    private String _url,_referer;
    private boolean _post;
    private String[] _headers; 
    private byte[] _data;
    
    /**
     * 30 s to connect and 90 s per blocking read, applied in run.
     */
    private int _connection_timeout = 30000, 
                _read_response_timeout = 90000;
    
    public tiDownloadTask(
            int pDataID,
            String pUrl,
            boolean pPost,
            String[] pHeaders,
            byte[] pData,
            String pReferer
            )
    {
        _dataID=pDataID;
        _url=pUrl;
        _post=pPost;
        // Both arrays are copied so later changes by the caller do not affect this task; a null
        // one stays null.
        _headers=pHeaders==null?null:pHeaders.clone();
        _data=pData==null?null:pData.clone();
        
        _referer=pReferer;
    }
    
    public void run()
    {
        // A system property is process-wide, so this affects every later URL connection in the
        // process, not just this task.
        System.setProperty("http.keepAlive", "false");
        URLConnection connection = null;
        try {
            URL url = new URL(Uri.encode(_url,"?=:/+&%"));
            Log.i(LOGTAG,"url :"+url.toString());
            
            connection = url.openConnection();
            // Bypasses any response cache, so each task fetches from the server.
            connection.setUseCaches(false);
 
            connection.setConnectTimeout(_connection_timeout);
            connection.setReadTimeout(_read_response_timeout);
            // ssl stuff
            
            if (url.getProtocol().toLowerCase(Locale.ENGLISH).equals("https")) {
                ((HttpsURLConnection) connection)
                        .setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER); 
            } //endif
            
            
            if(_headers!=null)
            {
                for(int i=0;i<_headers.length;i++)
                {
                    int separator_idx=-1;
                    
                    // Uses the same split as downloadSynchronously: the name is the text before
                    // the first colon, and the value starts two characters after it, clamped to
                    // the string length.
                    if((separator_idx=_headers[i].indexOf(":"))!=-1)
                    {
                        //attrib
                        String key = _headers[i].substring(0,separator_idx);
                        
                        //value
                        String value = _headers[i].substring(Math.min(separator_idx+2,_headers[i].length()),_headers[i].length());
                        // failures while setting a header are only logged
                        try
                        {
                            // IllegalStateException (raised once already connected) and
                            // NullPointerException are only logged and that header is skipped, so
                            // one bad header does not abort the download.
                            connection.addRequestProperty(key, value);
                        }
                        catch(IllegalStateException e)
                        {
                            Log.i(LOGTAG,"IllegalStateException intercepted when setting the request headers... : "+e.getMessage());
                        }
                        catch(NullPointerException e)
                        {
                            Log.i(LOGTAG,"NullPointerException intercepted when setting the request headers... : "+e.getMessage());
                        }
                    }
                } //end-for
            } //end-if
            
            if(_post==true)
            {
                // The POST setter is reached through a cast matching the protocol, so a URL that
                // is neither HTTP nor HTTPS fails here with a ClassCastException, which this
                // method does not catch.
                Log.i(LOGTAG,"POST method used");
                
                // ssl stuff
                if (url.getProtocol().toLowerCase(Locale.ENGLISH).equals("https")) {
                    ((HttpsURLConnection) connection).setRequestMethod("POST");
                } else {
                    ((HttpURLConnection) connection).setRequestMethod("POST");
                }
                
                connection.setAllowUserInteraction(false);
                connection.setDoOutput(true);
                connection.setRequestProperty( "Connection", "Keep-Alive" );
                connection.connect();
                
                // The body is sent only after connect, and only when _data is non-null.
                if(_data!=null)
                {
                    OutputStream out = connection.getOutputStream();
                    out.write(_data);
                    out.flush();
                    out.close();
                    
                    Log.v(LOGTAG,"posted data : "+(_data.length/1024.0)+" kbytes");
                }
            } //end-if
            else
            {
                // For GET requests, chunk length 0 selects the default chunk size.
                connection.setDoOutput(false);
                
                // ssl stuff
                if (url.getProtocol().toLowerCase(Locale.ENGLISH).equals("https")) {
                    
                    ((HttpsURLConnection)connection).setChunkedStreamingMode(0);
                    
                } else {
                    ((HttpURLConnection)connection).setChunkedStreamingMode(0);
                }
                
                
                connection.connect();
            } //end-if-else

            final int BLOCK_SIZE=4096;
            
            byte[] downloadBuffer = new byte[BLOCK_SIZE];

            
            InputStream inputStream = connection.getInputStream();
            // getContentLength gives -1 when the server states no length, and that -1 is passed on
            // unchanged.
            tiInterface.getInstance().SDK_instanceNotifyStartedDownload(_dataID,connection.getContentLength());
            
            int length=0;

            // Read to the end of the stream
            while (length!=-1) 
            {
                length = inputStream.read(downloadBuffer, 0, BLOCK_SIZE);
                if(length!=-1)
                {
                    // The same buffer is passed on every call and overwritten by the next read, so
                    // only its first length bytes are valid for this chunk.
                    tiInterface.getInstance().SDK_instanceSendDataToDownloadManager(_dataID,downloadBuffer,length);
                    
                    Log.v(LOGTAG,"read : "+length+" bytes");
                    
                    _totalLength+=length;
                }
            } //end-while
            
           //Close the input stream
            inputStream.close();
            
            Log.i(LOGTAG,"read : finished with "+_totalLength+" bytes");
            
            // Sent only after the stream has been read to its end and closed.
            tiInterface.getInstance().SDK_instanceNotifyFinishedDownload(_dataID,_totalLength);
        }
        catch (MalformedURLException e)
        {
            // MalformedURLException extends IOException and must stay caught first; it occurs
            // before any read, so the reported total here is 0.
            tiInterface.getInstance().SDK_instanceNotifyFailedDownload(_dataID,_totalLength);
            
            Log.e(LOGTAG,"Malformed url : "+e.getMessage());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            
            // Covers connect and read timeouts as well as errors mid-stream; _totalLength then
            // counts the chunks already forwarded.
            tiInterface.getInstance().SDK_instanceNotifyFailedDownload(_dataID,_totalLength);
            
            Log.e(LOGTAG,"Error :"+e.getMessage());
        }
        finally
        {
            // Also closes the input stream when a read failed.
            if(connection instanceof HttpURLConnection)
                ((HttpURLConnection)connection).disconnect();
        }
    } //end-function
    
} //end-class
