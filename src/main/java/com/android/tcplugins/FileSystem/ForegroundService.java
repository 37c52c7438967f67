/*
 * An IntentService that shows, updates and removes one ongoing notification with id 1, and keeps
 * the service in the foreground while PluginService.foregroundRunning is true. A start intent
 * carries "VALUE" (nonzero shows the notification, zero removes it) and "EXTRA" (its text).
 * onHandleIntent applies these and then blocks its single worker thread until the flag is cleared.
 * Because IntentService handles intents one at a time, later start intents wait behind that loop.
 * updateForeground enters the foreground on its first nonzero call, while updateNotification only
 * refreshes an active notification. onDestroy removes the notification and clears the flag, and
 * onTimeout closes every PluginService connection before stopping.
 */
package com.android.tcplugins.FileSystem;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.ghisler.tcplugins.totaldrip.R;

// Foreground service that keeps the plugin's notification in the status bar.
public class ForegroundService extends IntentService
{
	/**
	 * Set after startForeground. It chooses between startForeground and notify, and guards removal
	 * so nothing is cancelled twice.
	 */
	private boolean foregroundActive = false;
	private NotificationManager notificationManager = null;

	/**
	 * Milliseconds at the last startForeground call; zero until the first call.
	 */
	public static long foregroundSince = 0;	

	private static final Class[] booleanParamTypes = new Class[] { boolean.class };
	private static final Class[] notificationParamTypes = new Class[] { int.class, Notification.class };
	private static final Class[] flagParamTypes = new Class[] { boolean.class };

// SERVICE INITIALIZATION /////////////////////////////////////////////////////////////

	private void dispatchExtras(Intent intent)
	{
		// A null intent or an intent with no extras changes nothing.
		if(intent != null)
		{
			Bundle data = intent.getExtras();
			if(data != null)
			{
				// A missing "VALUE" reads as 0, which takes the removal path.
				int flags = data.getInt("VALUE");
				String content = data.getString("EXTRA");
				updateForeground(flags, content);
			}
		}
	}

	/**
	 * A nonzero flags value builds the notification and either starts the foreground or replaces
	 * the existing notification. Zero stops the foreground and cancels id 1 if it was active. Any
	 * failure is printed, not thrown.
	 */
	void updateForeground(int flags, String content)
	{
		try
		{
			String title;

			if(notificationManager == null)
				notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

			if(flags != 0)
			{
				title = getString(R.string.userName);

				Intent ci = new Intent();
				// Tapping the notification opens the launcher activity of another package by its
				// explicit class name.
				ci.setClassName("com.ghisler.android.TotalCommander", "com.ghisler.android.TotalCommander" + ".TotalCommander");
				ci.setAction(Intent.ACTION_MAIN);
				ci.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ci.addCategory(Intent.CATEGORY_LAUNCHER);
				ci.putExtra("tc_fileName", "///totaldrip");
				ci.putExtra("plugin", true);

				// Both PendingIntents use request code 0, but their intents name different
				// components, so they stay distinct. FLAG_IMMUTABLE is added on API 23 and above.
				PendingIntent pci = PendingIntent.getActivity(this, 0, ci,
						PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));

				// create pending intent to disconnect all requests
				Intent intent = new Intent();
				intent.setClass(this, LoadingActivity.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("disconnectAll", true);
				PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));

				Notification notification = Utilities.createNotification(this, null, title, content, pci, pi, R.drawable.notification, true, notificationManager, null);
				// Replaces, rather than adds to, any flags createNotification set, making the
				// notification ongoing and not clearable.
				notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

				if(!foregroundActive)
				{
					// API 33 and above also passes the data-sync foreground type; both branches
					// record foregroundSince first.
					if(Build.VERSION.SDK_INT >= 33)
					{
						foregroundSince = System.currentTimeMillis();
						startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
					}
					else
					{
						foregroundSince = System.currentTimeMillis();
						startForeground(1, notification);
					}
				}
				else
				{
					// Reposting with the same id 1 replaces the visible notification's content.
					notificationManager.notify(1, notification);
				}

				foregroundActive = true;
			}
			else
			{
				if(foregroundActive)
				{
					stopForegroundCompat();
					try { notificationManager.cancel(1); } catch(Throwable e) {}
					foregroundActive = false;
				}
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Builds the same notification as updateForeground but never calls startForeground. When not
	 * yet in the foreground, a nonzero flags value builds the notification and discards it.
	 */
	void updateNotification(int flags, String content)
	{
		try
		{
			String title;

			if(notificationManager == null)
				notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

			if(flags != 0)
			{
				title = getString(R.string.userName);

				Intent ci = new Intent();
				ci.setClassName("com.ghisler.android.TotalCommander", "com.ghisler.android.TotalCommander" + ".TotalCommander");
				ci.setAction(Intent.ACTION_MAIN);
				ci.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ci.addCategory(Intent.CATEGORY_LAUNCHER);
				ci.putExtra("tc_fileName", "///totaldrip");
				ci.putExtra("plugin", true);

				PendingIntent pci = PendingIntent.getActivity(this, 0, ci,
						PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));

				// create pending intent to disconnect all requests
				Intent intent = new Intent();
				intent.setClass(this, LoadingActivity.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("disconnectAll", true);
				PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));

				Notification notification = Utilities.createNotification(this, null, title, content, pci, pi, R.drawable.notification, true, notificationManager, null);
				notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

				if(foregroundActive)
				{
					notificationManager.notify(1, notification);
				}
			}
			else
			{
				if(foregroundActive)
				{
					stopForegroundCompat();
					try { notificationManager.cancel(1); } catch(Throwable e) {}
					foregroundActive = false;
				}
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	// Here we call the newly available one if it exists, otherwise we call the older one.
	void stopForegroundCompat()
	{
		try
		{
			// From API 24 the int overload is used; both calls remove the notification.
			if(Build.VERSION.SDK_INT >= 24)
				stopForeground(STOP_FOREGROUND_REMOVE);
			else
				stopForeground(true);
		}
		catch(Throwable e) {}
	}

	public ForegroundService()
	{
		// Names the worker thread that runs onHandleIntent.
		super("TCPluginForegroundService");
	}

	/**
	 * Lets a client bound in the same process get this instance directly.
	 */
	public class LocalBinder extends Binder
	{
		ForegroundService getService()
		{
			return ForegroundService.this;
		}
	}

	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	} 

	@Override
	public void onDestroy()
	{
		// clear any pending ui
		updateForeground(0, "");

		// service has stopped
		PluginService.foregroundRunning = false;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		dispatchExtras(intent);

		// wait for service to stop
		while(PluginService.foregroundRunning)
		{
			// Polls once a second; an interrupt is ignored, and the loop continues until the flag
			// is false.
			try { Thread.sleep(1000); } catch(Throwable e) {}
		}
	}

	@Override
	public void onTimeout(int startId, int fgsType)
	{
		// The system calls this when the foreground service type's time limit is reached.
		super.onTimeout(startId, fgsType);

		PluginService service = PluginService.getInstance();
		if(service.connectionManager != null && service.connectionNames != null)
		{
			// Counts down from the last index, so if closing removes entries from the list, the
			// lower indices still to be visited stay valid.
			for(int i = service.connectionNames.size()-1; (i >= 0); i--)
			{
				try
				{
					service.connectionManager.closeConnection((String) service.connectionNames.get(i));
				}
				catch(Throwable e) {}
			}
		}

		// Ending the service triggers onDestroy, which removes the notification and clears
		// foregroundRunning.
		this.stopSelf();
	}
}
