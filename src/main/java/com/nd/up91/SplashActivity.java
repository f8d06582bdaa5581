/*
 * Runs the startup sequence: it records the network type, checks for an update in the background,
 * and then decides where to go next. When the check finds an update, needUpdate asks the user;
 * every answer, and a plain check result, posts LOAD_COMPLETED to the handler. The handler
 * compares the version code saved under "ver" in "SysInfo" with the installed one. A lower saved
 * value first shows HelpGuideActivity, whose positive result stores the new version and continues.
 * navigateToLogin then opens either the login screen or automatic login with the saved
 * credentials, and finishes the splash screen.
 */
package com.nd.up91;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mobclick.android.MobclickAgent;
import com.nd.up91.bus.UPApp;
import com.nd.up91.bus.Updater;
import com.nd.up91.bus.User;
import com.nd.up91.p14.R;
import com.nd.up91.web.NetUtil;

/**
 * 启动页
 *
 */
public class SplashActivity extends Activity {

    /**
     * Message code the handler treats as "update step finished, continue startup".
     */
    final static int LOAD_COMPLETED = 1;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
        
		NetUtil.setCurrAPNType(getApplicationContext());//获取网络类型
		NetUtil.setCurrConnectionType(getApplicationContext());//获取联网方式
		Updater updater = new Updater();
		CheckUpdateTask task = new CheckUpdateTask(updater);
		task.execute(updater);
		
		//友盟
		MobclickAgent.onEvent(this, "1000");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//旧版本第一次启动到最新版本
		if(resultCode > 0){
			try {
				SharedPreferences sp = this.getSharedPreferences("SysInfo", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("ver", this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode);
				editor.commit();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			navigateToLogin();
		}
	}
	
	//////////////web check update//////////////////
	class CheckUpdateTask extends AsyncTask<Updater, Integer, Boolean> {
		
		private Updater updater = null;
        public CheckUpdateTask(Updater updater) {
			super();
			this.updater = updater;
		}

		@Override 
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A true result stops here; the dialog buttons post LOAD_COMPLETED later instead.
            if(result){
            	needUpdate(updater);
            	return;
            }
            handler.sendEmptyMessage(LOAD_COMPLETED);
        }

		@Override
		protected Boolean doInBackground(Updater... params) {
			return this.updater.checkUpdate((UPApp)getApplication());
		}
    }
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			
			case LOAD_COMPLETED:
				Intent intent = null;
				try {
					//第一次启动
					SharedPreferences sp = SplashActivity.this.getSharedPreferences("SysInfo", MODE_PRIVATE);
					// A fresh install has no stored "ver", so 0 is read and the guide is shown
					// once.
					int vc = sp.getInt("ver", 0);
					int ver = SplashActivity.this.getPackageManager().getPackageInfo(SplashActivity.this.getPackageName(), 0).versionCode;
					if( vc < ver){
						intent = new Intent(SplashActivity.this, HelpGuideActivity.class);
						SplashActivity.this.startActivityForResult(intent, 1);
						return;
				    }
					navigateToLogin();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
	/**
	 * 询问是否更新到新版本
	 * @param updater
	 */
	private void needUpdate(final Updater updater) {
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage("检查到新版本，是否更新？").setNeutralButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The update call runs on the UI thread, and startup continues right after
						// it returns.
						updater.update((UPApp)getApplication());
						handler.sendEmptyMessage(LOAD_COMPLETED);
					}
		}).setNegativeButton("否", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.sendEmptyMessage(LOAD_COMPLETED);
					}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Back dismisses the dialog as "否" does, and the start goes on.
					@Override
					public void onCancel(DialogInterface dialog) {
						handler.sendEmptyMessage(LOAD_COMPLETED);
					}
		}).create();
		dialog.show();
	}

	private void navigateToLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		
		try {
			//判断是否本地自动登陆
			User.UserInfo user = User.read(this);
			// A saved user with auto-login set sends username and password to LoadLoginActivity;
			// otherwise, or if reading the user throws, the plain LoginActivity is opened.
			if(user != null && user.isAutoLogin()) {
				intent = new Intent(this, LoadLoginActivity.class);
				intent.putExtra("username", user.UserName);
				intent.putExtra("password", user.Password);
				intent.putExtra("autoLogin", true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		startActivity(intent);
		finish();
	}
}
