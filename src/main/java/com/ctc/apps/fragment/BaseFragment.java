/*
 * Ties a broadcast receiver to the fragment's lifetime. onCreate asks the subclass for an
 * IntentFilter and, only if it is non-null, registers the receiver on the host activity. Every
 * broadcast it receives is passed to handleReceive. onDestroy unregisters it under the same null
 * check.
 */
package com.ctc.apps.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment
{
    IntentFilter filter;
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            handleReceive(context, intent);
        }
    };

    public abstract IntentFilter getIntentFilter();

    protected abstract void handleReceive(Context context, Intent intent);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The filter is kept in a field so that onDestroy unregisters only when onCreate
        // registered, because unregistering a receiver that was never registered throws.
        filter = getIntentFilter();
        if (filter != null)
            getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (filter != null)
            getActivity().unregisterReceiver(receiver);
    }
}
