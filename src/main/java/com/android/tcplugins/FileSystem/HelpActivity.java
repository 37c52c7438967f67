/*
 * Shows a login page in a WebView and captures the redirect that carries the token. onCreate loads
 * the URI from the starting Intent. The WebViewClient fills in a known e-mail address after each
 * page. On the app-scheme redirect it stores the token secret in the PluginService and its
 * ConnectSettings, then closes. Failed setup, the redirect, the Exit menu item and pausing all set
 * pluginService.helpActivityClosed.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ghisler.tcplugins.totaldrip.R;

public class HelpActivity extends Activity 
{	
	private WebView webView;
	private PluginService pluginService;
	
	private CookieManager cookieManager;
	private boolean active = true;
	private String baseUrl = null;
	
	private void clearSession()
	{

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) 
	{	
		pluginService = PluginService.getInstance();
		// PluginService is a shared instance; the page callbacks below read its connectSettings
		// and post to its handler.
		pluginService.registerActivity(this);
		super.onCreate(savedInstanceState);
		// If the WebView cannot be created, for example when memory runs out, the activity marks
		// itself closed and finishes at once.
		try {
			webView = new WebView(this);
			webView.getSettings().setJavaScriptEnabled(true);
			setContentView(webView);
		} catch (OutOfMemoryError e) {
			pluginService.helpActivityClosed = true;
			finish();
			return;			
		} catch (Throwable t1) {
			pluginService.helpActivityClosed = true;
			finish();
			return;
		}

		// Without an Intent or a data URI there is nothing to load, so the activity closes.
		Intent intent = getIntent();
		if (intent == null) {
			pluginService.helpActivityClosed = true;
			finish();
			return;			
		}
		Uri uri = intent.getData();
		if (uri == null) {
			pluginService.helpActivityClosed = true;
			finish();
			return;			
		}
		String oauthUrl = uri.toString();
		setTitle(oauthUrl);
		baseUrl = oauthUrl;
		if (oauthUrl.length() > 9)
		{
			int idx = oauthUrl.indexOf('/', 9);
			if (idx > 0)
				baseUrl = baseUrl.substring(0, idx);
		}
		
		try {
			cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
		} catch (Throwable t2) {}
        // An empty stored address, or missing connect settings, also clears all cookies.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pluginService);
        String lastEmail = prefs.getString("lastemail","");
        // drop cookies of a different login
        if (lastEmail.length() == 0 || pluginService.connectSettings == null || !lastEmail.equals(pluginService.connectSettings.username))
        	cookieManager.removeAllCookie();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}
			
			@Override 
			public void onPageFinished(WebView view,String url) {
				super.onPageFinished(view,url);
				// Only http(s) pages set the title from the page; other schemes keep the previous
				// title.
				if (url.toLowerCase().startsWith("http"))
					setTitle(view.getTitle());
				if (pluginService.connectSettings != null) {
					// The user name is used as login if it contains '@'; otherwise the account
					// name is tried the same way.
					String login = null;
					if (pluginService.connectSettings.username != null && pluginService.connectSettings.username.contains("@"))
						login = pluginService.connectSettings.username;
					else
						if (pluginService.connectSettings.accountName != null && 
								pluginService.connectSettings.accountName.contains("@"))
							login = pluginService.connectSettings.accountName;
					if (login != null && login.length() > 0) {
						// escaped for use inside a single-quoted JavaScript string
						final String loginEmail = login.replace("\\", "\\\\").replace("'", "\\'");
						// fill the login form with the known e-mail address
						pluginService.handler.postDelayed(new Runnable() {
							 @Override
							 public void run() {
								 // The script targets the login_email field of the page's first
								 // form; the 200 ms delay runs it after onPageFinished has
								 // returned.
								 view.loadUrl("javascript:var el=document.forms[0]['login_email'];el.focus();document.execCommand('insertText', false, '" + loginEmail + "');");
							 }
						}, 200);
					}
				}
			}
		
			@Override
			@SuppressWarnings("deprecation")
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any other URL is left to the WebView to load, except the empty string, for which
				// true is returned.
				boolean result;
				// the redirect back to the app carries the token
				if (url.startsWith("db-YOUR_APP_KEY://")) 
				{
					// The oauth_token_secret query parameter becomes the connection's accessToken,
					// and save() encodes it into the preferences.
					pluginService.tokenSecret = Uri.parse(url).getQueryParameter("oauth_token_secret");
					if (pluginService.connectSettings != null) {
						pluginService.connectSettings.accessToken = pluginService.tokenSecret;
						pluginService.connectSettings.save();
					}
					clearSession();
					pluginService.helpActivityClosed = true;
					finish();
					// Returning true stops the WebView from loading the app-scheme URL itself.
					result = true;

				} 
				else
					result = url.equals("");
				return result;
			}
		});
		webView.loadUrl(oauthUrl);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		boolean result = false;
		MenuInflater inflater = getMenuInflater();
		try {
			inflater.inflate(R.menu.helpmenu, menu);
			result = true;
		}
		catch (Throwable t) {
		}
		return result;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Check if the key event was the Back button and if there's history
		if (event != null && webView != null
				&& (keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
		} else
			result = super.onKeyDown(keyCode, event);
		return result;		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean result = true;
		switch (id) {
		// Reload re-fetches only http(s) pages; for any other current URL it jumps back to the
		// first history entry, e.g. from index 3 it moves -3 steps.
		case R.id.menu_reload:
			if (webView != null) {
				String url = webView.getUrl();
				if (url != null && url.toLowerCase().startsWith("http"))
					webView.reload();
				else {
					// go back to the first page of the history
					WebBackForwardList wl = webView.copyBackForwardList();
					int istart = wl.getCurrentIndex();
					if (istart> 0) {
						webView.goBackOrForward(-istart);
					}
				}
			}
			
			break;
		
		case R.id.exit:
			pluginService.helpActivityClosed = true;
			finish();
			break;
			
		default:
			result = false;
			break;
		}
		return result;
	}

	@Override 
	protected void onPause() {
		// Errors from super.onPause() are swallowed so that helpActivityClosed is still set;
		// pausing counts as closing.
		try {
			super.onPause();
		}
		catch (Throwable t1_) {
		}
		pluginService.helpActivityClosed = true;
	}

}
