/*
 * Keeps one process-wide list of live HKTWebConnectorItem transfers and tells a single callback
 * when to switch the idle timer off and back on. Init must run before getInstance returns
 * anything. setCallback must run before the first item is created, because mCallback is
 * dereferenced without a null check. Adding the first item sends false, and removing the last
 * sends true; items remove themselves when they finish, fail or are cancelled.
 */
package com.mibevo.hktgeneral;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class HKTWebConnector {

    private static HKTWebConnector mInstance = null;
    /**
     * Held weakly, so the callback object must be kept alive elsewhere; once it is collected,
     * notifications are skipped.
     */
    WeakReference<HKTWebConnectorCallback> mCallback;

    private ArrayList<HKTWebConnectorItem> mItems = new ArrayList<HKTWebConnectorItem>();
    /**
     * Tracks the last state sent, so the callback fires only on a real change between no items and
     * some items.
     */
    private Boolean mIdleTimerDisable=false;

    /**
     * Calling it again replaces the instance, dropping the old item list and callback.
     */
    public static void Init(){
        mInstance = new HKTWebConnector();
    }
    public static HKTWebConnector getInstance(){
        return mInstance;
    }
    private HKTWebConnector(){
        super();
    }

    public void setCallback(HKTWebConnectorCallback callback){
        mCallback = new WeakReference<HKTWebConnectorCallback>(callback);
    }


    /**
     * Synchronized with removal, so adding an item and flipping the flag cannot interleave with
     * the last item leaving.
     */
    public synchronized HKTWebConnectorItem createWebConnector(String url, int connectId, HKTWebConnectorItem.HKTWebConnectorItemCallback callback){
        HKTWebConnectorItem item = new HKTWebConnectorItem(url, connectId, callback);
        mItems.add(item);
        if(!mIdleTimerDisable) {
            mIdleTimerDisable = true;
            if(mCallback.get() != null) {
                mCallback.get().onWebConnectorSetIdleTimer(false);
            }
        }
        
        return item;
    }

    /**
     * Returns the first item with a matching id; ids are not checked for uniqueness, and null
     * means none.
     */
    public HKTWebConnectorItem getWebConnectorItem(int connectId) {
        HKTWebConnectorItem item;
        Iterator<HKTWebConnectorItem> iterator = mItems.iterator();
        while(iterator.hasNext()) {
            item = iterator.next();
            if(item.getConnectId() == connectId) {
                return item;
            }
        }

        return null;
    }
    /**
     * Removing the same item twice does nothing more, since the flag is already false.
     */
    public synchronized void removeWebConnectorItem(HKTWebConnectorItem item) {
        mItems.remove(item);
        if(mItems.size() == 0 && mIdleTimerDisable){
            mIdleTimerDisable = false;
            if(mCallback.get() != null) {
                mCallback.get().onWebConnectorSetIdleTimer(true);
            }
        }
    }

    /**
     * Uses ConnectivityManager, which needs the network-state permission in the manifest.
     */
    public Boolean hasInternetConnection(Context context){
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    public interface HKTWebConnectorCallback{
        /**
         * Receives false when transfers begin and true when the last one ends.
         */
        void onWebConnectorSetIdleTimer(Boolean state);
    }
}
