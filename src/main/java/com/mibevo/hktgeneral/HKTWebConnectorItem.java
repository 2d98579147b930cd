/*
 * Runs one HTTP transfer on its own background thread. It either reads the response as text into
 * memory or streams it into a file, and reports progress, finish and errors from that thread to a
 * weakly held callback. After each final outcome the item removes itself from the HKTWebConnector
 * singleton, so Init must have run. In file mode it checks the result against a Content-MD5 header
 * when one is sent. After a failure or a mismatch it starts again, up to kMAXRETRIES times, and
 * can resume by adding the received byte count as a query parameter.
 */
package com.mibevo.hktgeneral;

import android.annotation.SuppressLint;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

public class HKTWebConnectorItem {
    public interface HKTWebConnectorItemCallback{
        // File upload
        void onWebConnectorItemUpdateUpload(HKTWebConnectorItem item);
        // Data receive callback
        void onWebConnectorItemUpdateDownload(HKTWebConnectorItem item);

        void onWebConnectorItemError(HKTWebConnectorItem item);

        void onWebConnectorItemFinish(HKTWebConnectorItem item);
    }

    public interface HKTWebConnectorItemState{
        int HKTWebConnectorItemStateNone = 0;
        int HKTWebConnectorItemStateUploading = 1;
        int HKTWebConnectorItemStateDownloading = 2;
        int HKTWebConnectorItemStateFinished= 3;
        int HKTWebConnectorItemStateError= 4;
    }

    private WeakReference<HKTWebConnectorItemCallback> mCallback;
    /**
     * Error retries and MD5 retries share one counter that is never reset, so an item makes at
     * most 31 attempts in all.
     */
    private static final int kMAXRETRIES = 30;

    /**
     * Set from Content-Length, which URLConnection reports as -1 when unknown.
     */
    private int mLength;
    /**
     * In text mode this counts characters without line terminators; in file mode it counts bytes
     * written.
     */
    private int mPartialLength;
    private long mStartTime;
    
    private String mData;
    private URL    mURL;
    private File   mSaveToFile;
    private int    mConnectId;
    private int    mConnectState;
    
    /**
     * Set to false as each attempt begins reading. Only the file loop reads it, checking once
     * after each chunk.
     */
    private Boolean mCancel;
    /**
     * Name of the query parameter used to ask the server for the rest of a file; null turns
     * resuming off.
     */
    private String  mResumeOption;

    private int mRetryCount;
    private String mMD5;
    /**
     * When true, the next attempt appends to the file and keeps the length and MD5 from the first
     * response.
     */
    private Boolean mResume;

    public HKTWebConnectorItem(String urlStr, int connectId, HKTWebConnectorItemCallback callback){
        mCallback = new WeakReference<HKTWebConnectorItemCallback>(callback);
        mConnectState = HKTWebConnectorItemState.HKTWebConnectorItemStateNone;
        mConnectId = connectId;
        mData = null;
        mSaveToFile = null;
        mLength = 0;
        mPartialLength = 0;
        mMD5 = null;
        mRetryCount = 0;
        mResume = false;
        
        // The URL is split and rebuilt through the multi-argument URI constructor, which quotes
        // characters not allowed in each part, such as a space in the path becoming %20. On
        // failure mURL is null and every attempt throws: text mode reports an error at once, and
        // file mode uses up its retries first.
        try {
            URL urlEncoder = new URL(urlStr);
            URI uri = new URI(urlEncoder.getProtocol(), urlEncoder.getUserInfo(), urlEncoder.getHost(), urlEncoder.getPort(), urlEncoder.getPath(), urlEncoder.getQuery(), urlEncoder.getRef());
            mURL = uri.toURL();
        }catch (Exception ex){
            mURL = null;
        }
    }

    /**
     * Must be called before start to switch it into file mode. Deleting any existing file makes
     * the first attempt write into an empty file.
     */
    public Boolean saveToFile(File toFile, String resumeOption){
        if (toFile.exists())
            toFile.delete();

        mSaveToFile = toFile;
        if(mSaveToFile.exists())
            mSaveToFile.delete();

        mResumeOption = resumeOption;
        return true;
    }
    
    /**
     * Each call starts a new thread. Retries call start from inside the running thread, which then
     * returns, so one attempt runs at a time unless a caller starts the item twice.
     */
    @SuppressLint("DefaultLocale")
    public void start(){
        
        new Thread(new Runnable(){
            @Override
            public void run() {
                if(mSaveToFile == null){
                    BufferedReader in = null;
                    try{
                        URLConnection connection = mURL.openConnection();
                        connection.connect();
                        // Taken after connect, so getDownloadRate does not count connection setup.
                        mStartTime = SystemClock.elapsedRealtime();
                        mCancel = false;
                        mLength = connection.getContentLength();
                        mPartialLength = 0;
                        in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder strbuilder = new StringBuilder();
                        // readLine drops line terminators and the lines are joined without them,
                        // so "a\nb" becomes "ab". The update callback fires after each line.
                        String decodeString = in.readLine();
                        while (decodeString != null) { 
                            mPartialLength += decodeString.length();
                            strbuilder.append(decodeString);
                            decodeString = in.readLine();
                            if(mCallback.get() != null) {
                                mCallback.get().onWebConnectorItemUpdateDownload(HKTWebConnectorItem.this);
                            }
                        }
                        in.close();
                        mData = strbuilder.toString();
                        mConnectState = HKTWebConnectorItemState.HKTWebConnectorItemStateFinished;
                        if(mCallback.get() != null) {
                            mCallback.get().onWebConnectorItemFinish(HKTWebConnectorItem.this);
                        }
                        // Removing the item after the finish callback lets the registry restore
                        // the idle timer when this was the last transfer.
                        HKTWebConnector.getInstance().removeWebConnectorItem(HKTWebConnectorItem.this);

                    }catch (Exception ex){
                        closeQuietly(in);
                        mData = null;
                        mConnectState = HKTWebConnectorItemState.HKTWebConnectorItemStateError;
                        if(mCallback.get() != null) {
                            mCallback.get().onWebConnectorItemError(HKTWebConnectorItem.this);
                        }
                        HKTWebConnector.getInstance().removeWebConnectorItem(HKTWebConnectorItem.this);
                    }
                }else{                
                    InputStream input = null;
                    FileOutputStream output = null;
                    try {
                        URLConnection connection = mURL.openConnection();
                        connection.connect();
                        
                        // Keeping the first response's totals on a resumed attempt lets getPercent
                        // run across the whole file, and the final MD5 check covers the whole
                        // file.
                        if(!mResume){
                            mLength = connection.getContentLength();
                            mPartialLength = 0;
                            mMD5 = connection.getHeaderField ("Content-MD5");                           
                        }
                        
                        input = new BufferedInputStream(connection.getInputStream(), 8192);
                        
                        // Opens in append mode when resuming, so new bytes follow the ones already
                        // saved.
                        output = new FileOutputStream(mSaveToFile, mResume);

                        mStartTime = SystemClock.elapsedRealtime();
                        mCancel = false;
                        
                        byte data[] = new byte[8192];
                        int count = 0;                        
                        do{
                            count = input.read(data);
                            if(count == -1) {
                                // Both streams are closed before hashing so the file on disk is
                                // complete.
                                output.close();
                                input.close();
                                
                                // The check runs only if the server sent Content-MD5 and a hash
                                // was computed; compareTo needs an exact, case-sensitive match.
                                if(mMD5 != null){
                                    String saveToFileMD5 = HKTCalculateMD5.fileMD5(mSaveToFile);
                                   if(saveToFileMD5 != null){
                                       if(saveToFileMD5.compareTo(mMD5) != 0){
                                           mConnectState = HKTWebConnectorItemState.HKTWebConnectorItemStateError;

                                           if(mSaveToFile.exists())
                                               mSaveToFile.delete();
                                           // A mismatch restarts from byte zero: the file was just
                                           // deleted and mResume is cleared.
                                           if(mRetryCount < kMAXRETRIES) {
                                               // Repeat
                                               mConnectState = HKTWebConnectorItemState.HKTWebConnectorItemStateDownloading;                                                                                          
                                               mResume = false;
                                               mRetryCount++;                                               
                                               start();                                               
                                               return;
                                           }

                                           mConnectState = HKTWebConnectorItemState.HKTWebConnectorItemStateError;
                                           if(mCallback.get() != null) {
                                               mCallback.get().onWebConnectorItemError(HKTWebConnectorItem.this);
                                           }
                                           HKTWebConnector.getInstance().removeWebConnectorItem(HKTWebConnectorItem.this);
                                           
                                           return;
                                       }
                                   }
                                }
                                mConnectState = HKTWebConnectorItemState.HKTWebConnectorItemStateFinished;
                                if(mCallback.get() != null) {
                                    mCallback.get().onWebConnectorItemFinish(HKTWebConnectorItem.this);
                                }
                                HKTWebConnector.getInstance().removeWebConnectorItem(HKTWebConnectorItem.this);
                                
                                return;
                            }
                            output.write(data, 0, count);
                            // Flushing each chunk keeps the file in step with mPartialLength,
                            // which a resumed request uses as its offset.
                            output.flush();
                            
                            mPartialLength += count;
                            if(mCallback.get() != null) {
                                mCallback.get().onWebConnectorItemUpdateDownload(HKTWebConnectorItem.this);
                            }
                            
                        }while(!mCancel);
                        
                        // Reached only after cancel. The partial file is deleted and no callback
                        // fires; cancel has already removed the item from the registry.
                        mConnectState = HKTWebConnectorItemState.HKTWebConnectorItemStateNone;                                  
                        output.close();
                        input.close();

                        if(mSaveToFile.exists()){
                            mSaveToFile.delete();
                        }

                    }catch (Exception ex){
                        closeQuietly(output);
                        closeQuietly(input);
                        // Retry up to kMAXRETRIES times, resuming from the received length when a resume option is set
                        if(mRetryCount < kMAXRETRIES){
                            // With no resume option, or no URL to add it to, the partial file
                            // is discarded and the download restarts from zero.
                            if(mResumeOption == null || mURL == null){
                                mConnectState = HKTWebConnectorItemState.HKTWebConnectorItemStateDownloading;

                                if(mSaveToFile.exists()){                                
                                    mSaveToFile.delete();                                
                                }
                                
                                mResume = false;
                                mRetryCount++;
                                start();
                            }else{
                                mConnectState = HKTWebConnectorItemState.HKTWebConnectorItemStateDownloading;
                                
                                String urlString = String.format("%s&%s=%d", mURL.toString(), mResumeOption, mPartialLength);
                                try {
                                    // If the new string is malformed, the old URL is kept and the
                                    // attempt still appends.
                                    mURL = new URL(urlString);
                                } catch (MalformedURLException e) {                                              
                                }
                                
                                mResume = true;
                                mRetryCount++;
                                start();
                            }
                        }else {
                            // With retries used up, the partial file is removed before the error
                            // is reported.
                            if(mSaveToFile.exists()){
                                mSaveToFile.delete();
                            }

                            mConnectState = HKTWebConnectorItemState.HKTWebConnectorItemStateError;
                            if(mCallback.get() != null) {
                                mCallback.get().onWebConnectorItemError(HKTWebConnectorItem.this);
                            }
                            HKTWebConnector.getInstance().removeWebConnectorItem(HKTWebConnectorItem.this);
                        }
                    }                           
                }               
            }
        }).start();
    }
    
    
    /**
     * Accepts null and ignores IOException, so cleanup in the catch blocks cannot hide the first
     * failure.
     */
    private static void closeQuietly(Closeable closeable){
        try {
            if(closeable != null)
                closeable.close();
        } catch (IOException e) {
        }
    }

    /**
     * Only file mode stops on this flag; a text-mode attempt runs on and still reports finish or
     * error.
     */
    public void cancel(){
        mCancel = true;
        HKTWebConnector.getInstance().removeWebConnectorItem(this);
    }

    public int getConnectId(){
        return mConnectId;
    }
    
    public int getConnectState(){
        return mConnectState;
    }
    
    public String getData(){
        return mData;
    }

    /**
     * For example 50000 of 200000 bytes gives 25.0. An unknown or zero length gives 0.
     */
    public float getPercent(){
        if(mLength > 0) {
            return (100.0f * mPartialLength) / mLength;
        }else{
            return 0.0f;
        }
    }

    /**
     * Kilobytes per second since the current attempt began reading, so 512000 bytes over 4000 ms
     * gives 125.0. Before start, mStartTime is 0, so time is measured from boot.
     */
    public float getDownloadRate(){
        long totalMilliSeconds = SystemClock.elapsedRealtime();
        float totalSeconds = ((totalMilliSeconds-mStartTime)/1000.0f);
        if(totalSeconds != 0) {
            return (mPartialLength / 1024.0f) / totalSeconds;
        }else{
            return 0.0f;
        }
    }

    public int getRetryCount(){
        return mRetryCount;
    }
}
