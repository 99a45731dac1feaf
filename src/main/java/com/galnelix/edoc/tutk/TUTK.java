/*
 * Keeps one P2P tunnel session to a device identified by a UDID and maps a local port to port 80
 * on that device, on behalf of Cordova calls. execute stores the caller and the UDID, then queues
 * AsyncTasks. _fullStart initializes the agent and calls _startConn, which connects, sets the
 * buffer and walks the local ports. _fullStop stops the mapping, disconnects and deinitializes.
 * Connectivity broadcasts and tunnel status callbacks both restart the tunnel with a stop task
 * followed by a start task. On current Android, AsyncTask.execute runs tasks one after another on
 * a shared serial executor, so each stop completes before the next start begins.
 */
package com.galnelix.edoc.tutk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.tutk.IOTC.P2PTunnelAPIs;
import com.tutk.IOTC.sP2PTunnelSessionInfo;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class TUTK extends CordovaPlugin implements P2PTunnelAPIs.IP2PTunnelCallback {
    /**
     * These connState values are also what isConnected returns, for example 2 while a port is
     * mapped.
     */
    public static final int CONNSTATE_DISCONNECTED  = 0;
    public static final int CONNSTATE_CONNECTING    = 1;
    public static final int CONNSTATE_CONNECTED     = 2;
    /**
     * Static and replaced on every execute call but isConnected, which is answered at once. Results
     * from later background tasks, including automatic reconnects, go to the most recent caller.
     */
    public static CallbackContext cordovaPluginCallbackContext;
    /** The connect UDID. */
    private String UDID;
    /**
     * Log tag.
     */
    private String TAG = "TUTKPlugin";
    /**
     * Index returned by the port mapping call, negative on failure. _stopConn passes it to
     * StopPortMapping.
     */
    private int portMappingIndex;
    /**
     * Session ID from P2PTunnelAgent_Connect, negative on failure. It is used by buffer setup,
     * mapping and disconnect.
     */
    private int nSID;
    private NetworkChangeReceiver networkChangeReceiver;

    /**
     * Built in initialize with this plugin as the listener, so tunnel events arrive at
     * onTunnelStatusChanged.
     */
    private P2PTunnelAPIs m_commApis;
    /**
     * First local port tried by _tryPortMapping.
     */
    private final int INIT_PORT = 10000;
    /** The last local port tried, so that a mapping that keeps failing ends. */
    private final int LAST_PORT = INIT_PORT + 99;
    /**
     * Local port of the last successful mapping. It is reported to the caller on connect.
     */
    private int currentLocalPort = INIT_PORT;
    /**
     * Static, so every plugin instance reads and writes the same state.
     */
    public static int connState = CONNSTATE_DISCONNECTED;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        networkChangeReceiver = new NetworkChangeReceiver();
        webView.getContext().registerReceiver(networkChangeReceiver, intentFilter);
        m_commApis = new P2PTunnelAPIs(this);
        super.initialize(cordova, webView);
    }

    /**
     * Compares the networks seen in successive broadcasts. A broadcast with neither Wi-Fi nor
     * mobile connected leaves both fields unchanged. The first connected broadcast only fills
     * currentUsage, so it causes no restart. A switch from Wi-Fi to mobile differs in type name
     * and restarts the tunnel.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        private NetworkInfo prevUsage;
        private NetworkInfo currentUsage;
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "onReceive");

            // detect connection network change
            ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Wi-Fi wins when both are connected: mobile becomes current only without Wi-Fi, so
            // prevUsage holds the network of the previous broadcast.
            if(mobile != null && mobile.isConnected() && (wifi == null || !wifi.isConnected())) {
                prevUsage = currentUsage;
                currentUsage = mobile;
                Log.d(TAG, "set currentUsage to mobile");
            }
            if(wifi != null && wifi.isConnected()) {
                prevUsage = currentUsage;
                currentUsage = wifi;
                Log.d(TAG, "set currentUsage to wifi");
            }
            if(prevUsage != null && currentUsage != null) {
                // network is unchanged when type, extra info and state all match
                if(prevUsage.getTypeName().equals(currentUsage.getTypeName()) &&
                TextUtils.equals(prevUsage.getExtraInfo(), currentUsage.getExtraInfo()) &&
                prevUsage.getDetailedState().equals(currentUsage.getDetailedState())) {
                    Log.d(TAG, "network not changed.");
                } else {
                    Log.d(TAG, "network changed.");
                    restartService();
                }
            }
        }

        /**
         * The stop runs without a callback and the start runs with one, so the caller hears only
         * the reconnect result. The serial AsyncTask executor keeps the stop ahead of the start.
         */
        private void restartService() {
            new FullStopTask().execute(false);
            new FullStartTask().execute(true);
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if(!action.equals("isConnected")) cordovaPluginCallbackContext = callbackContext;
        // Any action with an argument replaces the stored UDID. Restarts with no arguments, such
        // as the automatic ones, reuse the last UDID.
        if(args.length() > 0) {
            UDID = args.getString(0);
        }

        if (action.equals("startService")) {
            switch(connState) {
                // A connect already in progress is left alone. Because the callback was just
                // replaced, that connect reports to this newer caller.
                case CONNSTATE_CONNECTING:
                    break;
                // A live tunnel is torn down and rebuilt, so a newly given UDID takes effect.
                case CONNSTATE_CONNECTED:
                    new FullStopTask().execute(false);
                    new FullStartTask().execute(true);
                    break;
                case CONNSTATE_DISCONNECTED:
                    new FullStartTask().execute(true);
                    break;
            }
        } else if (action.equals("stopService")) {
            new FullStopTask().execute(true);
        } else if(action.equals("isConnected")) {
            // The callback is not replaced for this action, so a connect in progress still reports
            // to its own caller.
            callbackContext.success(this.connState);
        } else if(action.equals("updateCurrenPort")) {

        } else {
            callbackContext.error("execute fail!");
        }
        // Returns true for every action, including unknown ones that were answered with an error.
        return true;
    }

    /**
     * Tries local ports upward from portNum until the mapping call returns a non-negative index.
     * For example, if 10000 fails, 10001 is tried. Each failed port adds a recursion frame. When
     * LAST_PORT fails too, portMappingIndex keeps the negative result.
     */
    private void _tryPortMapping(int portNum) {
        // Start Port Mapping Service, and if success, we can get a port mapping index
        int _tempPortMappingIndex = m_commApis.P2PTunnelAgent_PortMapping(this.nSID, portNum, 80);

        Log.v(TAG, "try mapping port " + portNum);
        if(_tempPortMappingIndex < 0 && portNum < LAST_PORT){
            _tryPortMapping(portNum + 1);
        } else if(_tempPortMappingIndex < 0) {
            this.portMappingIndex = _tempPortMappingIndex;
        } else {
            Log.v(TAG, "portMappingSuccess, portMappingIndex = " +_tempPortMappingIndex);
            this.portMappingIndex = _tempPortMappingIndex;
            this.currentLocalPort = portNum;
        }
    }

    /**
     * Runs on an AsyncTask thread. needCallback is false for silent restarts. Each path ends in
     * CONNECTED or DISCONNECTED, and any exception is treated as a failed connect.
     */
    private void _startConn(Boolean needCallback) {
        this.connState = CONNSTATE_CONNECTING;
        Log.v(TAG, "CONNSTATE_CONNECTING");
        try {
            // pad Username and Password with '\0' to a length of 64
            String username = "Tutk.com";
            String password = "P2P Platform";
            // Each string is padded with NUL characters to exactly 64. The 8-character username
            // gains 56, and the auth data comes to 128 bytes because these characters each encode
            // to one byte.
            if (username.length() < 64) {
                while (username.length() < 64) {
                    username += (char)0;
                }
            }

            if (password.length() < 64) {
                while (password.length() < 64) {
                    password += (char)0;
                }
            }

            // P2PTunnelAgent_Connect
            byte[] baAuthData = (username + password).getBytes();
            // Out-parameter array for the device error value returned by Connect.
            int[] pnErrFromDeviceCB = new int[4];
            this.nSID = m_commApis.P2PTunnelAgent_Connect(UDID, baAuthData, baAuthData.length, pnErrFromDeviceCB);
            Log.d(TAG, "P2PTunnelAgent_Connect return nSID: " + this.nSID);
            if (this.nSID >= 0) {
                // P2PTunnel_SetBufSize
                int size = 52428800;
                m_commApis.P2PTunnel_SetBufSize( this.nSID, size );

                _tryPortMapping(INIT_PORT);

                // A negative index means every port up to LAST_PORT failed. The session is closed
                // so it does not stay open without a mapping.
                if(this.portMappingIndex < 0) {
                    m_commApis.P2PTunnelAgent_Disconnect(this.nSID);
                    this.connState = CONNSTATE_DISCONNECTED;
                    Log.v(TAG, "CONNSTATE_DISCONNECTED");
                    if(needCallback) cordovaPluginCallbackContext.error("TUTK port mapping fail with code "+ portMappingIndex);
                } else {
                    this.connState = CONNSTATE_CONNECTED;
                    Log.v(TAG, "CONNSTATE_CONNECTED");
                    // Sends the mapped local port, for example 10002 when 10000 and 10001 failed.
                    if(needCallback) cordovaPluginCallbackContext.success(currentLocalPort);
                }
            } else {
                // The negative nSID is reported in the message.
                if(needCallback) cordovaPluginCallbackContext.error("TUTK conn fail with code "+ nSID);
                this.connState = CONNSTATE_DISCONNECTED;
                Log.v(TAG, "CONNSTATE_DISCONNECTED");
            }
        } catch (Exception e) {
            if(needCallback) cordovaPluginCallbackContext.error("TUTK conn fail with Exception ");
            this.connState = CONNSTATE_DISCONNECTED;
            Log.v(TAG, "CONNSTATE_DISCONNECTED");
            e.printStackTrace();
        }
    }

    private class StartConnTask extends AsyncTask<Boolean, Void, Void> {
        @Override
        protected Void doInBackground(Boolean... b) {
            _startConn(b[0]);
            return null;
        }
    }

    private class StopConnTask extends AsyncTask<Boolean, Void, Void> {
        @Override
        protected Void doInBackground(Boolean... b) {
            _stopConn(b[0]);
            return null;
        }
    }

    /**
     * b[0] is the needCallback flag, so execute must be given exactly one Boolean.
     */
    private class FullStartTask extends AsyncTask<Boolean, Void, Void> {
        @Override
        protected Void doInBackground(Boolean... b) {
            _fullStart(b[0]);
            return null;
        }
    }

    private class FullStopTask extends AsyncTask<Boolean, Void, Void> {
        @Override
        protected Void doInBackground(Boolean... b) {
            _fullStop(b[0]);
            return null;
        }
    }

    /**
     * The mapping is stopped before its session is disconnected. The stored index and nSID are
     * used whatever the last connect returned, and the state always ends as DISCONNECTED.
     */
    private void _stopConn(Boolean needCallBack) {
        // Stop point to point connect, and stop port mapping service
        m_commApis.P2PTunnelAgent_StopPortMapping(this.portMappingIndex);
        Log.v(TAG, "P2PTunnelAgent_StopPortMapping " + this.portMappingIndex);
        m_commApis.P2PTunnelAgent_Disconnect(this.nSID);
        Log.v(TAG, "P2PTunnelAgent_Disconnect");
        this.connState = CONNSTATE_DISCONNECTED;
        Log.v(TAG, "CONNSTATE_DISCONNECTED");
        if(needCallBack) cordovaPluginCallbackContext.success("stop conn success");
    }

    /**
     * The agent is initialized for a single connection. Each full start is paired with the
     * deinitialize in _fullStop.
     */
    private void _fullStart(Boolean needCallback) {
        // Initialize the P2P Tunnel agent with the maximum connection number
        m_commApis.P2PTunnelAgentInitialize( 1 );
        Log.v(TAG, "P2PTunnelAgentInitialize");
        _startConn(needCallback);
    }

    /**
     * _stopConn runs silently so the caller gets a single message, "stop service success".
     */
    private void _fullStop(Boolean needCallback) {
        _stopConn(false);
        m_commApis.P2PTunnelAgentDeInitialize();
        Log.v(TAG, "P2PTunnelAgentDeInitialize");

        if(needCallback) cordovaPluginCallbackContext.success("stop service success");
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        // The receiver is unregistered first, so a network change cannot queue a restart during
        // shutdown.
        webView.getContext().unregisterReceiver(networkChangeReceiver);
        new FullStopTask().execute(true);
        super.onDestroy();
    }

    @Override
    public void onTunnelStatusChanged(int nErrCode, int nSID) {
        Log.d(TAG, "onTunnelStatusChanged nErrCode" + nErrCode);
        Log.d(TAG, "onTunnelStatusChanged nSID" + nSID);
        new FullStopTask().execute(false);
        new FullStartTask().execute(true);
    }

    @Override
    public void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo info) {
        Log.d(TAG, "onTunnelSessionInfoChanged sP2PTunnelSessionInfo" + info);
    }
}
