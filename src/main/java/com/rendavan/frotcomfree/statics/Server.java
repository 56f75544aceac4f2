/*
 * Keeps one shared record of whether the server link is up and which ICommunicator handles it.
 * initSingleton loads the connection flag from default shared preferences, defaulting to false.
 * updateServerStatus persists each change and broadcasts connected or disconnected locally.
 * initSingleton must run before getInstance.
 */
package com.rendavan.frotcomfree.statics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rendavan.frotcomfree.services.connection_components.ICommunicator;
import com.rendavan.frotcomfree.util.LogHelper;
import com.rendavan.frotcomfree.util.MyBroadcastHelper;

public class Server {
    public static String STATUS_SERVER_CONNECTED = "com.rendavan.frotcomtracking.Server.SERVER_CONNECTED";
    public static String STATUS_SERVER_DISCONNECTED = "com.rendavan.frotcomtracking.Server.SERVER_DISCONNECTED";
    public static String PREF_KEY_SERVER_CONNECTED = "pref_key_server_connected";

    // Singleton
    private static Server _instance = null;
    private SharedPreferences preferences;

    /**
     * initSingleton overwrites this initial true with the stored value, using false as the
     * default.
     */
    private boolean serverConnected = true;
    private ICommunicator communicator = null;

    private LogHelper log = new LogHelper(this.getClass());

    private Server() {
    }

    public static Server getInstance() {
        if(_instance == null) {
            throw new NullPointerException("Singleton Server wasn't initialized.");
        }
        return _instance;
    }

    public static void initSingleton(Context context) {
        _instance = new Server();

        Server.getInstance().preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Server.getInstance().serverConnected = Server.getInstance().preferences.getBoolean(PREF_KEY_SERVER_CONNECTED, false);
    }

    /**
     * Stops the previous communicator's request before swapping, so the old one does not keep
     * running; passing the same object stops its request and keeps it.
     */
    public void setCommunicator(ICommunicator communicator) {
        if(this.communicator != null)
            this.communicator.stopRequest();

        this.communicator = communicator;
    }

    public ICommunicator getCommunicator() {
        return communicator;
    }

    public boolean isServerConnected() {
        return serverConnected;
    }

    /**
     * Does nothing when the flag is unchanged, which avoids duplicate broadcasts; otherwise it
     * commits the value synchronously before broadcasting.
     */
    public void updateServerStatus(Context context, boolean serverConnected) {
        if(this.serverConnected == serverConnected)
            return;

        this.serverConnected = serverConnected;
        Server.getInstance().preferences.edit().putBoolean(PREF_KEY_SERVER_CONNECTED, this.serverConnected).commit();

        MyBroadcastHelper.sendLocalBroadcastIntent(context,
                this.serverConnected ? STATUS_SERVER_CONNECTED : STATUS_SERVER_DISCONNECTED);
    }
}
