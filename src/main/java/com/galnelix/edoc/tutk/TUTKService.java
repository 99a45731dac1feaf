/*
 * Runs the same P2P tunnel flow as the Cordova plugin, but as an Android Service started by an
 * Intent that carries a "UDID" extra. onCreate builds the tunnel API with this service as the
 * listener. onStartCommand then reads the UDID and, based on the static connState, queues a start
 * or a stop and start on the serial AsyncTask executor. Results go to
 * TUTK.cordovaPluginCallbackContext. Unlike the plugin, it initializes the agent for 4
 * connections, maps only local port 10000, reports success as text, and restarts silently on
 * tunnel status changes.
 */
package com.galnelix.edoc.tutk;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.tutk.IOTC.P2PTunnelAPIs;
import com.tutk.IOTC.sP2PTunnelSessionInfo;

public class TUTKService extends Service implements P2PTunnelAPIs.IP2PTunnelCallback {
    /**
     * Taken from the "UDID" extra on each start command.
     */
    private String UDID;
    private String TAG = "TUTKService";

    public static final int CONNSTATE_DISCONNECTED  = 0;
    public static final int CONNSTATE_CONNECTING    = 1;
    public static final int CONNSTATE_CONNECTED     = 2;

    private P2PTunnelAPIs m_commApis;
    /**
     * Port mapping index, negative on failure. _stopConn passes it to StopPortMapping.
     */
    private int m_nMapIndex;
    private int nSID;

    /**
     * Static and separate from TUTK.connState, so each class tracks its own tunnel state.
     */
    public static int connState = CONNSTATE_DISCONNECTED;

    /**
     * Runs on an AsyncTask thread. The credential padding, session setup and failure handling
     * match the plugin, but only one local port is tried.
     */
    private void _startConn(Boolean needCallback) {
        this.connState = CONNSTATE_CONNECTING;
        Log.v(TAG, "CONNSTATE_CONNECTING");
        try {
            // pad Username and Password with '\0' to a length of 64
            String username = "Tutk.com";
            String password = "P2P Platform";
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
            int[] pnErrFromDeviceCB = new int[1];
            this.nSID = m_commApis.P2PTunnelAgent_Connect(UDID, baAuthData, baAuthData.length, pnErrFromDeviceCB);
            Log.d(TAG, "P2PTunnelAgent_Connect return nSID: " + this.nSID);
            if (this.nSID >= 0) {
                // P2PTunnel_SetBufSize
                int nLocalPort = 10000;
                int size = 52428800;
                m_commApis.P2PTunnel_SetBufSize( this.nSID, size );

                // Start Port Mapping Service, and if success, we can get a port mapping index
                m_nMapIndex = m_commApis.P2PTunnelAgent_PortMapping(this.nSID, nLocalPort, 80);
                // Without a mapping index the session is closed so it does not stay open without a
                // port.
                if(m_nMapIndex < 0) {
                    m_commApis.P2PTunnelAgent_Disconnect(this.nSID);
                    this.connState = CONNSTATE_DISCONNECTED;
                    Log.v(TAG, "CONNSTATE_DISCONNECTED");
                    if(needCallback) TUTK.cordovaPluginCallbackContext.error("TUTK port mapping fail with code "+ m_nMapIndex);
                } else {
                    this.connState = CONNSTATE_CONNECTED;
                    Log.v(TAG, "CONNSTATE_CONNECTED");
                    // Success is reported as fixed text rather than a port number.
                    if(needCallback) TUTK.cordovaPluginCallbackContext.success("TUTK conn success");
                }
            } else {
                if(needCallback) TUTK.cordovaPluginCallbackContext.error("TUTK conn fail with code "+ nSID);
                this.connState = CONNSTATE_DISCONNECTED;
                Log.v(TAG, "CONNSTATE_DISCONNECTED");
            }
        } catch (Exception e) {
            if(needCallback) TUTK.cordovaPluginCallbackContext.error("TUTK conn fail with Exception ");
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
            _stopConn();
            return null;
        }
    }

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
            _fullStop();
            return null;
        }
    }

    /**
     * Always ends in DISCONNECTED and never sends a callback.
     */
    private void _stopConn() {
        // Stop point to point connect, and stop port mapping service
        m_commApis.P2PTunnelAgent_StopPortMapping(this.m_nMapIndex);
        Log.v(TAG, "P2PTunnelAgent_StopPortMapping");
        m_commApis.P2PTunnelAgent_Disconnect(this.nSID);
        Log.v(TAG, "P2PTunnelAgent_Disconnect");
        this.connState = CONNSTATE_DISCONNECTED;
        Log.v(TAG, "CONNSTATE_DISCONNECTED");
    }

    private void _fullStart(Boolean needCallback) {
        // Initialize the P2P Tunnel agent with the maximum connection number
        m_commApis.P2PTunnelAgentInitialize( 4 );
        Log.v(TAG, "P2PTunnelAgentInitialize");
        _startConn(needCallback);
    }

    private void _fullStop() {
        _stopConn();
        m_commApis.P2PTunnelAgentDeInitialize();
        Log.v(TAG, "P2PTunnelAgentDeInitialize");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand");

        // Without an intent there is no UDID, so nothing starts and the Cordova caller gets an
        // error.
        if (intent == null) {
            Log.e(TAG, "get fucking null intent~");
            TUTK.cordovaPluginCallbackContext.error("get null intent");
        } else {
            Log.v(TAG, "connState = " + connState);
            this.UDID = intent.getExtras().getString("UDID");
            Log.v(TAG, "UDID = " + UDID);

            // Same choice as the plugin: skip while connecting, rebuild while connected, start
            // while disconnected.
            switch(connState) {
                case CONNSTATE_CONNECTING:
                    break;
                case CONNSTATE_CONNECTED:
                    new FullStopTask().execute(false);
                    new FullStartTask().execute(true);
                    break;
                case CONNSTATE_DISCONNECTED:
                    new FullStartTask().execute(true);
                    break;
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed, unless
        // a new start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        // onCreate runs before any onStartCommand, so the API exists before a task uses it.
        m_commApis = new P2PTunnelAPIs(this);
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "onBind");
        return null;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        // The stop runs in the background after onDestroy returns. FullStopTask ignores its
        // argument here.
        new FullStopTask().execute(true);
        super.onDestroy();
    }

    @Override
    public void onTunnelStatusChanged(int nErrCode, int nSID) {
        Log.d(TAG, "onTunnelStatusChanged nErrCode" + nErrCode);
        Log.d(TAG, "onTunnelStatusChanged nSID" + nSID);
        new FullStopTask().execute(false);
        new FullStartTask().execute(false);
    }

    @Override
    public void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo info) {
        Log.d(TAG, "onTunnelSessionInfoChanged sP2PTunnelSessionInfo" + info);
    }
}
