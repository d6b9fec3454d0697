/*
 * Wraps the Cast companion library's DataCastManager in static state so the app can send text
 * messages to a receiver over one custom namespace. initialize must run before sendMessage or
 * getNamespace, because both read the static fields it fills. It stores the context, builds the
 * manager once and creates the channel, whose namespace comes from a string resource. sendMessage
 * sends the text when a device is connected and otherwise shows it as a toast.
 */
package com.calvifen.RawVision.cast;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.calvifen.RawVision.R;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.DataCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.DataCastConsumerImpl;

public class CastManager 
{
    private static DataCastManager mCastMgr = null;
    private static Context mContext = null;
    private static RawvisionChannel channel = null;
    private static final String TAG = "app";
    private static final String APPLICATION_ID = "YOUR_CAST_APP_ID";

    /**
     * Later calls replace the stored context and channel, but keep the first manager, because
     * createCastManager returns the existing one.
     */
    static public void initialize(Context context)
    {
        mContext = context;
        mCastMgr = createCastManager(mContext);
        channel = new RawvisionChannel();
    }

    /**
     * Receives the data-channel callbacks. This code only logs them and uses the channel to supply
     * the namespace for outgoing messages.
     */
    static class RawvisionChannel extends DataCastConsumerImpl 
    {
        /**
         * Reads the resource through the static context, so initialize must have run before this
         * is called.
         */
        public String getNamespace()
        {
            return mContext.getString(R.string.namespace);
        }
        
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace,
                String message)
        {
            Log.d(TAG, "onMessageReceived: " + message);
        }
        
        @Override
        public void onMessageSendFailed(Status status)
        {
            Log.d(TAG, "onMessageSendFailed: " + status);
        }       
    }
    
    /**
     * Builds the manager only when none exists, so the UI counter is incremented once however
     * often initialize runs. Notification actions 1 and 4 are passed to the library as given.
     */
    private static DataCastManager createCastManager(Context context)
    {
        if (mCastMgr == null)
        {
            mCastMgr = DataCastManager.initialize(context,
                    new CastConfiguration.Builder(APPLICATION_ID)
                            .enableAutoReconnect().enableCaptionManagement()
                            .enableDebug().enableLockScreen()
                            .enableWifiReconnection().enableNotification()
                            .addNotificationAction(1, true)
                            .addNotificationAction(4, true)
                            .build());
            mCastMgr.incrementUiCounter();
        }
        return mCastMgr;
    }
    
    

    /**
     * mCastMgr is read without a null check, so initialize must run first. Send failures are
     * logged and not rethrown, so callers never see them.
     */
    public static void sendMessage(String content){
        if (mCastMgr.isConnected())
        {
            try
            {
                mCastMgr.sendDataMessage(content, channel.getNamespace());
            }
            catch (Exception e)
            {
                Log.e(TAG, "Sending message failed", e);
            }
        }else{
            // Without a connection the message is not queued; it is only shown locally as a toast.
            Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show();
        }
    }
}
