/*
 * Stand-in for Dropbox's web log-in, a sign-in service that can't be had here. It launches the
 * HelpActivity intent that the plug-in started and hands the activity's WebViewClient the
 * redirect back to the app with the token set here; with no token, the user leaves the page.
 */
package standin;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.tcplugins.FileSystem.HelpActivity;
import com.ghisler.tcplugins.totaldrip.R;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

public class SignIn {
    public volatile String token = null;
    public int logins = 0;

    public void serve(Intent intent) {
        logins++;
        HelpActivity page = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        if (token != null)
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                    "db-YOUR_APP_KEY://1/connect?oauth_token=oauth2:&oauth_token_secret=" + token + "&uid=1");
        else
            shadowOf(page).clickMenuItem(R.id.exit);
    }
}
