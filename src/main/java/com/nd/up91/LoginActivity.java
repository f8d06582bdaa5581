/*
 * Collects an account name and password and hands them to LoadLoginActivity, which does the actual
 * sign-in; this screen never contacts the server itself. The fields are pre-filled from intent
 * extras when present, otherwise from the locally saved user, and a registration started from here
 * can fill them again when it returns.
 */
package com.nd.up91;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.nd.up91.bus.User;
import com.nd.up91.p14.R;

/**
 * 登录界面
 * 
 */
public class LoginActivity extends Activity {
	private EditText txtUserName;
	private EditText txtPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		txtUserName = (EditText) findViewById(R.id.txtUserName);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		Button btnRegister = (Button) findViewById(R.id.btnRegister);

		// 登录失败返回时带回帐号和密码，否则填入本地保存的帐号
		String userName = getIntent().getStringExtra("username");
		String password = getIntent().getStringExtra("password");
		// Only a missing user name triggers the fallback; an intent that carries a name but no
		// password does not consult the saved account, even for the password.
		if (userName == null) {
			User.UserInfo user = User.read(this);
			if (user != null) {
				userName = user.UserName;
				password = user.Password;
			}
		}
		txtUserName.setText(userName);
		txtPassword.setText(password);

		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});
		btnRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Request code 0 is not checked in onActivityResult; only the result code decides
				// whether the fields are replaced.
				startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class), 0);
			}
		});
	}

	/**
	 * Both fields are trimmed before checking, so input of only spaces counts as empty; the name
	 * is checked first, so at most one toast appears per attempt.
	 */
	private void login() {
		String userName = txtUserName.getText().toString().trim();
		String password = txtPassword.getText().toString().trim();
		if (TextUtils.isEmpty(userName)) {
			Toast.makeText(this, "帐号不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(this, LoadLoginActivity.class);
			intent.putExtra("username", userName);
			intent.putExtra("password", password);
			startActivity(intent);
			// Finishing here removes the form from the back stack, so showing it again means
			// starting a new LoginActivity; that is why onCreate reads the username and password
			// extras.
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 注册成功（10）带回新帐号
		if (resultCode == 10 && data != null) {
			txtUserName.setText(data.getStringExtra("username"));
			txtPassword.setText(data.getStringExtra("password"));
		}
	}
}
