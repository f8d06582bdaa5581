/*
 * Collects an account name, password and nickname, checks them on the UI thread, then registers
 * through User.Register in an AsyncTask. Checking stops at the first failing rule and shows one
 * toast for it. On success the user is stored on the application. When that user has a name and
 * password, both are returned to the caller with result code 10 and the screen closes. On failure
 * the task's errorMessage, or a generic message, is shown; RegisterFail reads it through the task
 * field, which each submission reassigns.
 */
package com.nd.up91;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.up91.bus.UPApp;
import com.nd.up91.bus.User;
import com.nd.up91.common.Util;
import com.nd.up91.exception.ServerException;
import com.nd.up91.p14.R;

public class RegisterActivity extends Activity {
	private EditText txtUseName;
	private EditText txtPassword;
	private EditText txtNickName;
	private ArrayAdapter spinnerAdapter;
	private Button btnRegister;
	private Button btnReturn;
	private AlertDialog loadingDialog;
	private RegisterTask task;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.register_layout);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		init();
	}
	
	private void init(){
		initViews();
	}
	
	private void initViews() {
		btnRegister = (Button)findViewById(R.id.btnRegister);
		btnReturn = (Button)findViewById(R.id.btnReturn);
		txtUseName = (EditText)findViewById(R.id.txtUserName);
		txtPassword = (EditText)findViewById(R.id.txtPassword);
		txtNickName = (EditText)findViewById(R.id.txtNickName);
		spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.province, android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		btnRegister.setOnClickListener(registerClickListener);
		btnReturn.setOnClickListener(returnClickListener);
	}
	
	View.OnClickListener  registerClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			register();
		}
	};
	
	View.OnClickListener returnClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			RegisterActivity.this.finish();
		}
	};
	
	/**
	 * Trims all three fields first, so the checks and the server both see trimmed values. A failed
	 * check returns without opening a dialog or starting a task.
	 */
	private void register() {
		String userName = txtUseName.getText().toString().trim();
		String password = txtPassword.getText().toString().trim();
		String nickName = txtNickName.getText().toString().trim();
		
		if(check(userName, password, nickName)) {
			loadingDialog = Loading.show(this);
			task = new RegisterTask();
			task.execute(userName, password, nickName);
		}
	}
	
	/**
	 * Applies the rules in a fixed order: empty checks for all three fields, then lengths, then
	 * email format, then the confirmation match. Only the first problem is reported. For example,
	 * a 5-character password passes its empty check but fails the 7 to 12 range, so the nickname
	 * length is never checked.
	 */
	private boolean check(String username, String password, String nickName){
		boolean isPass = false;
		
		if(!check(username, "帐号不能为空")){
			
		} else if(!check(password, "密码不能为空")){
			
		} else if(!check(nickName, "昵称不能为空")){
			
		} else if(!check(username, "帐号长度应该在3～30位之间", 3, 30)){
			
		} else if(!check(password, "密码长度应该在7~12位之间", 7, 12)){
			
		} else if(!check(nickName, "昵称长度应该在3～10位之间", 3, 10)){
			
		} else if(!Util.checkEmail(username)){
			// A badly formed account name stops the registration like the checks above.
			Toast.makeText(this, "帐号格式有误，请检查", Toast.LENGTH_LONG).show();
		} else {
			TextView txtEnsurePassword = (TextView) findViewById(R.id.txtEnsurePassword);
			// The confirmation is trimmed like the password before the two are compared.
			if(!txtEnsurePassword.getText().toString().trim().equals(password)) {
				Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
			} else {
				isPass = true;
			}
		}
		return isPass;
	}
	
	/**
	 * 验证是否合法
	 */
	private boolean check(String chkContent,String tip) {
		// TextUtils.isEmpty treats null and a zero-length string alike, and the tip is shown only
		// in that case.
		boolean result = false;
		
		if(TextUtils.isEmpty(chkContent)){
			Toast.makeText(this, tip, Toast.LENGTH_LONG).show();
		} else {
			result = true;
		}
		return result;
	}
	
	/**
	 * 验证是否合法
	 */
	private boolean check(String chkContent, String tip, int min, int max) {
		boolean result = false;
		
		// Both bounds are inclusive. With min 3 and max 30, lengths 3 and 30 pass, while 2 and 31
		// fail. Length counts UTF-16 chars, so each Chinese character counts as one.
		if((chkContent.length() < min || chkContent.length() > max)) {
			Toast.makeText(this, tip,	Toast.LENGTH_LONG).show();
		} else {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * The user is stored on the application before the dialog closes. The result and finish happen
	 * only when both the name and the password are non-empty; otherwise the activity stays open
	 * with the dialog closed.
	 */
	private void RegisterSuccess(User user) {
		UPApp application = (UPApp)this.getApplication();
		application.setUser(user);
		loadingDialog.cancel();
		String userName = user.getUserName();
		String password = user.getPassword();
		
		if(!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
			Intent intent = new Intent();
			intent.putExtra("username", userName);
			intent.putExtra("password", password);
			setResult(10, intent);
			this.finish();
		}
	}
	
	private void RegisterFail(){
		loadingDialog.cancel();
		if(!TextUtils.isEmpty(task.errorMessage)) {
			Toast.makeText(this, task.errorMessage, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "注册失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	class RegisterTask extends AsyncTask<String, Integer, User> {
		/**
		 * Written on the background thread and read on the UI thread in RegisterFail after
		 * onPostExecute. It stays null when Register returns null without throwing, which leads to
		 * the generic failure message.
		 */
		public String errorMessage;
		
		@Override
		protected User doInBackground(String... params) {
			ConnectivityManager manager = (ConnectivityManager)RegisterActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkinfo = manager.getActiveNetworkInfo();
			User user = null;
			// With no active or available network the server is not contacted, and a network error
			// message is set instead.
			if(networkinfo != null && networkinfo.isAvailable()) {
				String userName = params[0];
				String password = params[1];
				String nickName = params[2];
				try {
					user = User.Register((UPApp)RegisterActivity.this.getApplication(), userName, password, nickName);
				} catch (ServerException e) {
					errorMessage = e.getMessage();
				}
			} else {
				errorMessage = "当前网络不可用";
			}
			
			return user;
		}
		
		@Override
		protected void onPostExecute(User result) {
			super.onPostExecute(result);
			// A null user covers both a caught ServerException and the no-network case.
			if(result != null) {
				RegisterSuccess(result);
			} else {
				RegisterFail();
			}
		}
	}
}
