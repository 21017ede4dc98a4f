/*
 * Tracks whether an active network is connected and tells registered listeners when that state
 * flips. The last known state is kept in connected, read fresh from ConnectivityManager on
 * construction and whenever a listener is added. onReceive compares a new reading against it, so
 * listeners hear only real changes, and only while this receiver is registered for broadcasts.
 */
package com.cyteria.home.companion.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class NetworkMonitor extends BroadcastReceiver
{
    public interface ConnectivityListener
    {
        void onConnectivityChanged(boolean connected);
    }

    private Context context;
    private List<ConnectivityListener> listeners;
    private boolean connected;

    public NetworkMonitor(Context context)
    {
        this.context = context;
        listeners = new ArrayList<>();

        refreshConnected();
    }

    private void refreshConnected()
    {
        connected = isConnected();
    }

    /**
     * A new listener is told the current state at once. The refresh also updates the shared value,
     * so a change found here is not reported to the other listeners later.
     */
    public void addListener(ConnectivityListener listener)
    {
        listeners.add(listener);
        refreshConnected();

        listener.onConnectivityChanged(connected);
    }

    public boolean isConnected()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public void removeListener(ConnectivityListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Broadcasts with no extras are ignored entirely.
        if (intent == null || intent.getExtras() == null)
            return;

        boolean connState = isConnected();
        if (connState != connected)
        {
            connected = connState;

            for (ConnectivityListener listener : listeners)
                listener.onConnectivityChanged(connected);
        }
    }
}
