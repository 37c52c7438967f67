/*
 * Loads one account's login data (user name, UID, decoded access token and stay-logged-in flag)
 * from that account's connection preferences in the constructor; save() writes the fields back,
 * encoding the token, and commits the editor.
 */
package com.android.tcplugins.FileSystem;

import android.content.ContextWrapper;
import android.content.SharedPreferences;

public class ConnectSettings 
{
	String username = "";
	String UID;
	String accessToken;
	String accountName;
	boolean stayLoggedIn = true;
	ContextWrapper context;
	
	public ConnectSettings(ContextWrapper con, String accountname)
	{
		this.context = con;
		this.accountName = accountname;
		SharedPreferences prefs = MultiServer.getConnectionPrefs(this.context, accountName);
		username = MultiServer.getStringPref(prefs, "username");
		UID = MultiServer.getStringPref(prefs, "UID");
		accessToken = MultiServer.getStringPref(prefs, "ACCESSTOKEN");
		accessToken = Utilities.decodeString(accessToken);
		// Only a stored "0" turns the flag off, which matches save(): it writes "0" when false and
		// removes the key when true.
		stayLoggedIn = !MultiServer.getStringPref(prefs, "stayLoggedIn").equals("0");
	}
	
	public void save()
	{
		// Without an account name there is no preference set to write to, so nothing is saved.
		if (accountName == null || accountName.length() == 0) return;
		SharedPreferences.Editor editor = MultiServer.putConnectionSetting(this.context, accountName, username);
		if (editor != null)
		{
			MultiServer.putStringOrRemove(editor, "username", username);
			// a token that is just a tab is stored without encoding
			MultiServer.putStringOrRemove(editor, "ACCESSTOKEN", accessToken.equals("\t") ? accessToken : Utilities.encodeString(accessToken));
			MultiServer.putStringOrRemove(editor, "UID", UID);
			MultiServer.putStringOrRemove(editor, "stayLoggedIn", stayLoggedIn ? null : "0");
			MultiServer.commitEditor(editor);
		}
	}
}
