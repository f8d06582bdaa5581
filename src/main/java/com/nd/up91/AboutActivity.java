/*
 * Shows a fixed about screen: the app name as title and the about message as body, both from
 * string resources, with one button that closes the screen by finishing the activity.
 */
package com.nd.up91;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nd.up91.p14.R;

/**
 * 关于
 * 
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		((TextView) findViewById(R.id.txtTitle_about)).setText(R.string.app_name);
		((TextView) findViewById(R.id.txtContent_about)).setText(R.string.dlg_AboutMessage);
		Button btnSure = (Button) findViewById(R.id.btnSure_about);
		btnSure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
