package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class PermissionRequestActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Default result is cancelled.
		this.setResult(RESULT_CANCELED);

		// Simple layout with a title and a single button.
		setTitle("TotalDrip");
		LinearLayout root = new LinearLayout(this);
		root.setGravity(Gravity.CENTER);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams wrapContent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Add a Cancel button.
		Button cancel = new Button(this);
		cancel.setText("Cancel");
		root.addView(cancel, wrapContent);
		this.setContentView(root);

		// Add listeners to buttons.
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// Now launch necessary permission request.
		if(Utilities.getSdkVersion() >= Build.VERSION_CODES.TIRAMISU)
		{
			if(!AndroidMFunctions.hasNotificationPermission(this))
				AndroidMFunctions.requestNotificationPermission(this);
		}
		else
		{
			AndroidMFunctions.requestStoragePermissions(this);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// If request is cancelled, the result arrays are empty.
		if (requestCode == 1)
		{
			try
			{
				// Record whether the first requested permission was granted.
				Utilities.permissionResult = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ? 1 : -1;
				finish();
			}
			catch(Throwable e) {}
		}
	}

	// Leaving without a result counts as denied.
	@Override
	protected void onStop()
	{
		if(Utilities.permissionResult == 0)
			Utilities.permissionResult = -1;
		super.onStop();
	}
}
