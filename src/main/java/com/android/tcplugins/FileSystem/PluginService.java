package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Locale;

/**
 * The service the file manager binds; it hands out the plugin functions and
 * passes the OAuth result from HelpActivity on to the waiting connection.
 */
public class PluginService extends Service {

	private static PluginService instance = null;
	public Handler handler = null;
	private PluginFunctions functions = null;

	ConnectSettings connectSettings = null;	// the connection that waits for a token
	volatile String tokenSecret = null;			// set by HelpActivity
	volatile boolean helpActivityClosed = false;
	volatile String oauthToken = null;
	volatile boolean oauthFinished = false;

	public Locale locale = null;
	public Locale defaultLocale = null;
	public int themeType = 0;

	public static PluginService getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		handler = new Handler(Looper.getMainLooper());
		defaultLocale = Locale.getDefault();
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (functions == null)
			functions = new PluginFunctions(this);
		return functions;
	}

	/**
	 * Called by HelpActivity when it starts: once it closes, its token ends the login wait.
	 */
	void registerActivity(Activity activity) {
		tokenSecret = null;
		helpActivityClosed = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!helpActivityClosed) {
					handler.postDelayed(this, 100);
					return;
				}
				oauthToken = tokenSecret;
				oauthFinished = true;
			}
		});
	}

	/**
	 * Applies the theme chosen by the file manager (themeType 1: light).
	 */
	void initActivity(Activity activity) {
		activity.setTheme(themeType == 1 ? android.R.style.Theme_Material_Light : android.R.style.Theme_Material);
	}
}
