/*
 * Runs Updater.checkUpdate off the UI thread. Back on the UI thread, it either asks the user
 * whether to update or, when enabled, says they already have the newest version.
 */
package com.nd.up91;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.nd.up91.bus.UPApp;
import com.nd.up91.bus.Updater;

/**
 * 检查更新任务
 *
 */
public class CheckUpdateTask extends AsyncTask<Integer, Integer, Boolean> {

	private Activity activity;
	private UPApp app;
	private Updater updater;
	private boolean toastNew = true;
	
	/**
	 * toastNew controls whether the "already the newest version" toast appears when no update is
	 * found. The activity that starts the check shows the update dialog.
	 */
	public CheckUpdateTask(Activity activity, Updater updater, boolean toastNew) {
		this.activity = activity;
		// The application is fetched here on the calling thread and reused by both the background
		// check and the update click.
		this.app=(UPApp)activity.getApplication();
		this.updater = updater;
		this.toastNew = toastNew;
	}
	@Override
	protected Boolean doInBackground(Integer... params) {
		return this.updater.checkUpdate(app);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (result == true) {
			AlertDialog dialog = new AlertDialog.Builder(activity)
					.setMessage("检查到新版本，是否更新？")
					.setNeutralButton("是",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									updater.update(app);
								}
							})
					.setNegativeButton("否",null).create();
			dialog.show();

		} else {
			if(toastNew){
				// Uses the application context, so the toast is not tied to the activity.
				Toast.makeText(app.getApplicationContext(), "您使用的已经是最新版本了", Toast.LENGTH_SHORT).show();
			}
		}
	} 
	
	
}
