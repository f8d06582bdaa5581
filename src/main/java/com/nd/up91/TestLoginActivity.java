/*
 * Logs in with fixed test credentials as soon as the screen is created, with no form. A background
 * task checks for an active network and calls User.login. On success it stores and saves the user,
 * sets the configured course as current and opens MainActivity. On failure it shows the server's
 * last error message, or a default busy message, then restarts this same screen so the attempt
 * repeats. With no network it only shows a toast and stays.
 */
package com.nd.up91;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.nd.up91.bus.Course;
import com.nd.up91.bus.UPApp;
import com.nd.up91.bus.User;

public class TestLoginActivity  extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AsyncTask() {
			private String message = "";
			private String userName = "test_user@mail.example";
			private String password = "PASSWORD_PLACEHOLDER";
			
			@Override
			protected Object doInBackground(Object... objects) {
				boolean loginSuccess;
				User user = null;
				// The network is checked first so no login request is made offline; in that case
				// the screen is not restarted.
				ConnectivityManager manager = (ConnectivityManager) TestLoginActivity.this.getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo networkinfo = manager.getActiveNetworkInfo();
				if (networkinfo != null && networkinfo.isAvailable()) {
					loginSuccess = false;
					user = User.login((UPApp)getApplication(), userName, password);
					if (user != null) {
						((UPApp)getApplication()).setUser(user);
						loginSuccess = true;
					} else if (((UPApp) getApplication()).getServer().getLastException().getError() != null) {
						message = ((UPApp) getApplication()).getServer().getLastException().getMessage();
					}

					//登陆成功
					if (loginSuccess) {
						((UPApp)getApplication()).setUser(user);
						user.save(TestLoginActivity.this);
						// Course id and name come from the app config, not from the login
						// response.
						Course.setCurrentCourse(getApplication(), new Course(
								((UPApp) getApplication()).getConfig().COURSE_ID,
								((UPApp) getApplication()).getConfig().COURSE_NAME));
						Intent intent = new Intent(TestLoginActivity.this, MainActivity.class);
						intent.putExtra("username", userName);
						intent.putExtra("password", password);
						startActivity(intent);
						TestLoginActivity.this.setResult(RESULT_OK);
						TestLoginActivity.this.finish();
					} else {
						if (TextUtils.isEmpty(message)) {
							message = "服务器繁忙，请稍后再试";
						}
						// Toasts need a looper thread
						TestLoginActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(TestLoginActivity.this, message, Toast.LENGTH_LONG).show();
							}
						});
						// Starting a new instance and finishing this one repeats the login once
						// per screen start.
						Intent intent = new Intent(TestLoginActivity.this, TestLoginActivity.class);
						intent.putExtra("username", userName);
						intent.putExtra("password", password);
						startActivity(intent);
						TestLoginActivity.this.finish();
					}

				} else {
					message = "当前网络不可用";
					TestLoginActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(TestLoginActivity.this, message, Toast.LENGTH_LONG).show();
						}
					});
				}
				// The return value is unused, since the task defines no onPostExecute.
				return user ;
			}
		}.execute();
	}
}
