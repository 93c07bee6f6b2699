/*
 * Tracks receivers registered with LocalBroadcastManager so they can be unregistered one at a time
 * or all together. getInstance hands out one helper per key, creating it on first request.
 * registerReceiver records the receiver, registers it and returns a Disposable that removes that
 * single receiver, while unregisterAll drains every receiver still recorded. The shared receiver
 * map is guarded by its own lock in all three paths.
 */
package com.nordanix.plugins.ainapppurchase.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class LocalBroadcastManagerUtil
{
	private static final XLogger _log = XLoggerFactory.getXLogger(LocalBroadcastManagerUtil.class);

	/**
	 * Also serves as the lock for sManagers, so lookup and creation in getInstance happen as one
	 * step.
	 */
	private static final Object DEFAULT_KEY = new Object();
	private static final Map<Object, LocalBroadcastManagerUtil> sManagers = new HashMap<Object, LocalBroadcastManagerUtil>();

	private LocalBroadcastManager _lbm;
	/**
	 * Used as a weak set: the value is always null, and a receiver that nothing else references
	 * can drop out of the map.
	 */
	private final Map<BroadcastReceiver, Object> _receivers = new WeakHashMap<BroadcastReceiver, Object>();
	
	private LocalBroadcastManagerUtil()
	{
	}
	
	public static LocalBroadcastManagerUtil getInstance()
	{
		return getInstance(DEFAULT_KEY);
	}
	
	public static LocalBroadcastManagerUtil getInstance(Object key)
	{
		synchronized(DEFAULT_KEY)
		{
			LocalBroadcastManagerUtil ret = sManagers.get(key);
			if (ret == null)
			{
				ret = new LocalBroadcastManagerUtil();
				sManagers.put(key, ret);
			}
			
			return ret;
		}
	}

	/**
	 * Does nothing until registerReceiver has set _lbm at least once.
	 */
	public void unregisterAll()
	{
		if (_lbm != null)
		{
			synchronized(_receivers)
			{
				for (BroadcastReceiver r : _receivers.keySet())
				{
					_log.debug("Unregistering {} - leaked?", r);
					_lbm.unregisterReceiver(r);
				}
				
				_receivers.clear();
			}
		}
	}
	
	public Disposable registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter)
	{
		_lbm = LocalBroadcastManager.getInstance(context);

		synchronized(_receivers)
		{
			// Recorded before registration so unregisterAll on another thread can see it.
			_receivers.put(receiver, null);
		}
		_lbm.registerReceiver(receiver, filter);
		
		return new Disposable(receiver);
	}
	
	public class Disposable
	{
		private BroadcastReceiver _receiver;
		
		private Disposable(BroadcastReceiver receiver)
		{
			_receiver = receiver;
		}
		
		public void dispose()
		{
			// Clearing _receiver below makes a second dispose a no-op.
			if (_receiver != null)
			{
				synchronized(_receivers)
				{
					_receivers.remove(_receiver);
				}
				_lbm.unregisterReceiver(_receiver);
				_receiver = null;
			}
		}
	}
	
}
