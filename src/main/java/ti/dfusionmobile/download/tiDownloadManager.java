/*
 * Runs asynchronous downloads as tiDownloadTask threads tracked by data ID, and also offers a
 * blocking static download that returns the whole body as a byte array. register stores the view
 * and hands this manager to the tiInterface singleton along with a class path string.
 * startDownloadTask adds a thread to _taskMap and starts it; waitForEndOfDownloadTask polls until
 * that thread ends and then removes it; stopAllTasks interrupts every tracked thread.
 * downloadSynchronously uses neither the map nor the singleton.
 */
package ti.dfusionmobile.download;

import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import ti.dfusionmobile.tiInterface;

public class tiDownloadManager 
{
    private static final String LOGTAG = tiDownloadManager.class.getName();        
    /**
     * Keyed by data ID. A second task with the same ID replaces the earlier entry, after which
     * only the newer thread is waited on or interrupted.
     */
    private Map<Integer,tiDownloadTask> _taskMap=new HashMap<Integer,tiDownloadTask>();

    public void register(View pView)
    {
        _view=pView;
        
        tiInterface.getInstance().SDK_instanceRegisterDownloadManager(this,"ti/dfusionmobile/download/tiDownloadManager");
    }
    
    /**
     * Bytes read per call in downloadSynchronously.
     */
    public static final int BLOCK_SIZE = 4*1024;
    
    private View _view;
    
    public void startDownloadTask(int pDataID,
            String pUrl,
            boolean pPost,
            String[] pHeaders,
            byte[] pData,
            String pReferer
            )
    {
        Log.i(LOGTAG,"dataID "+pDataID+" URL:"+pUrl);
        
        tiDownloadTask task=new tiDownloadTask(pDataID, pUrl, pPost, pHeaders, pData, pReferer);
        
        _taskMap.put(pDataID, task);
        
        // Returns at once; the task delivers its data through its own calls to tiInterface.
        task.start();
    }
    
    /**
     * Blocks, checking every 5 ms, until the thread for pDataID has ended, then removes it from
     * the map. Returns true immediately for an unknown ID, and false if the waiting thread is
     * interrupted, in which case the entry stays.
     */
    public boolean waitForEndOfDownloadTask(int pDataID)
    {
        boolean res=true;
        
        if(_taskMap.containsKey(pDataID)==true)
        {
            try 
            {
                while(true)
                {
                    if(_taskMap.get(pDataID).isAlive()==true)
                    {
                        Thread.sleep(5);
                    }
                    else
                    {
                        _taskMap.remove(pDataID);
                        break;
                    }
                } //end-while
            } catch (InterruptedException e) 
            {
                e.printStackTrace();res=false;
            }
        } //end-if
        
        return res;
    } //end-function
    
    /**
     * Performs the request on the calling thread and returns the full response body, or null after
     * any caught exception. An empty body gives an empty array, not null.
     */
    public static byte[] downloadSynchronously(     String pURLString, 
                                        boolean pIsPost, 
                                        String[] pHeaders, 
                                        byte[] pData,
                                        String pReferer
                                        )
    {
        boolean success=true;

        URLConnection connection = null;
        URL url=null;
        
        ByteArrayOutputStream buf=new ByteArrayOutputStream();
        
        try{
            // Characters outside "?=:/+&%" are percent-escaped, e.g. a space becomes %20, as in
            // tiDownloadTask.
            url = new URL(Uri.encode(pURLString, "?=:/+&%"));
            Log.e("tiDownloadManager","url :"+url.toString());
            
            connection = url.openConnection();

            // Allows 30 s to connect and 90 s per blocking read.
            final int NETWORK_CONNECTION_TIMEOUT_MILLIS=30000,
                    NETWORK_READ_RESPONSE_TIMEOUT_MILLIS = 90000;
            
            connection.setConnectTimeout(NETWORK_CONNECTION_TIMEOUT_MILLIS);
            connection.setReadTimeout(NETWORK_READ_RESPONSE_TIMEOUT_MILLIS);

            if(pHeaders!=null)
            {
                for(int i=0;i<pHeaders.length;i++)
                {
                    int separator_idx=-1;
                    
                    if((separator_idx=pHeaders[i].indexOf(":"))!=-1)
                    {
                        // Splits at the first colon and skips two characters after it, so "Accept:
                        // text/html" gives name "Accept" and value "text/html". Math.min keeps
                        // "X:" from overrunning (index 3 clamps to length 2) and yields an empty
                        // value. Entries without a colon are dropped.
                        connection.addRequestProperty(pHeaders[i].substring(0,separator_idx),pHeaders[i].substring(Math.min(separator_idx+2,pHeaders[i].length()),pHeaders[i].length()));
                    }
                } //end-for
            } //end-if
            
            // The cast works only for HTTP(S) URLs; for other schemes the ClassCastException falls
            // to the generic catch and null is returned.
            if(pIsPost==true)
            {
                ((HttpURLConnection)connection).setRequestMethod("POST");
                connection.setAllowUserInteraction(false);
              //Tell system we will be sending some data
                connection.setDoOutput(true);
                connection.connect();
                
                if(pData!=null)
                {
                    //Write the data to stream here
                    OutputStream out = connection.getOutputStream();
                    // The body is written only after connect; a null pData sends a POST with no
                    // body.
                    out.write(pData);
                    out.flush();
                    out.close();
                }
                
            } //end-if
            else
            {
                connection.connect();
            } //end-if-else
            
            
            byte[] downloadBuffer = new byte[BLOCK_SIZE];
             
            InputStream inputStream = connection.getInputStream();
            
            int contentLength=-1;
            if((contentLength=connection.getContentLength())==-1)
            {
                //buf is initialized by default
            }
            else
            {
                // When the server states a length, the buffer is presized to it; otherwise it
                // grows from its default size.
                buf=new ByteArrayOutputStream(contentLength);
            } //end-if-else
            
            
            int length=0;
            Log.i(LOGTAG,"started download");

            
            // Read to the end of the stream
            while (length!=-1) 
            {
                // read returns -1 at end of stream, which ends the loop; any other count,
                // including 0, is appended.
                length = inputStream.read(downloadBuffer, 0, BLOCK_SIZE);
                if(length!=-1)
                {
                    buf.write(downloadBuffer, 0, length);
                }
            } //end-while
            
           //Close the input stream
            inputStream.close();
        }
        catch (MalformedURLException e)
        {
            // MalformedURLException extends IOException, so this catch must stay before the
            // IOException one, or it would be unreachable and fail to compile.
            Log.e(LOGTAG,"Malformed url : "+e.getMessage());success=false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.e(LOGTAG,"IO Error :"+e.getMessage());success=false;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.e(LOGTAG,"Error :"+e.getMessage());success=false;
        }
        finally
        {
            // Also closes the input stream when a read failed.
            if(connection instanceof HttpURLConnection)
                ((HttpURLConnection)connection).disconnect();
        }
        
        byte[] res=null;
        // success is cleared by every catch, so partial data read before an error is discarded.
        if(success==true)
        {
            res=buf.toByteArray();
        }
        
        return res;
    } //end-function
    
    /**
     * Interrupts every tracked thread without removing it from the map; entries leave only through
     * waitForEndOfDownloadTask.
     */
    public void stopAllTasks()
    {
        for (Map.Entry<Integer, tiDownloadTask> entry : _taskMap.entrySet()) 
        {
            entry.getValue().interrupt();
        } //end-for
    }
    
} //end-class
