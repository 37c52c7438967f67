/*
 * Logs a line, waits about 100 milliseconds and closes itself without setting any content view; an
 * interrupted sleep is ignored.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.os.Bundle;

public class LoadingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utilities.log(this, "Windows Live plugin loading");
        
        try {
            Thread.sleep(100);
        } catch (Throwable e) {
        }

        finish();

    }

}
