/*
 * Feedback screen where the user types advice text and a contact, sees a live count of characters
 * left out of 200, and submits. Submitting blank text only shows a toast. Otherwise a loading
 * dialog opens and CommitTask sends the trimmed text and contact in the background through
 * AdviceHelper.add. The task's boolean result picks commitSuccess or commitFail; both close the
 * dialog that commitAsync opened, and success also clears the advice field. The home button just
 * finishes the activity.
 */
package com.nd.up91;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.up91.bus.AdviceHelper;
import com.nd.up91.bus.UPApp;
import com.nd.up91.p14.R;
import com.nd.up91.tool.SoundPlayer;

public class AdviceActivity extends Activity {

	// 内容
	private EditText txtAdvice;
	// 手机QQ
	private EditText txtContact;
	// 剩余字数
	private TextView txtCharLeft;
	// 提交按钮
	private Button btnCommit;

	private Button btnHome;

	private AlertDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advice_layout);
		txtAdvice = (EditText) findViewById(R.id.txtAdvice);
		txtContact = (EditText) findViewById(R.id.txtQQ);
		txtCharLeft = (TextView) findViewById(R.id.txtContentSize);
		btnCommit = (Button) findViewById(R.id.btnCommit);
		btnHome = (Button) findViewById(R.id.btnHome);
		txtAdvice.addTextChangedListener(txtAdviceTextChanged);
		btnCommit.setOnClickListener(commitClickListener);
		btnHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AdviceActivity.this.finish();
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {        
            SoundPlayer.getInstance(this).playEffect(R.raw.switch_sound);
        } 
	}

	/**
	 * 意见内容输入框文本变化
	 */
	TextWatcher txtAdviceTextChanged = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The text is trimmed before counting, so leading and trailing spaces are not counted:
			// 15 characters plus 3 trailing spaces gives 200 - 15 = 185 shown.
			int inputLenth = txtAdvice.getText().toString().trim().length();
			int left = 200 - inputLenth;
			txtCharLeft.setText(String.valueOf(left));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * 点击提交按钮
	 */
	View.OnClickListener commitClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Whitespace-only input counts as empty and never starts a request.
			if (txtAdvice.getText().toString().trim().equals("")) {
				Toast.makeText(AdviceActivity.this, "请输入建议内容", Toast.LENGTH_SHORT).show();
			} else {
				commitAsync();
			}

		}
	};

	/**
	 * 提交建议
	 */
	private void commitAsync() {
		// The dialog is stored before the task starts, so it is already set when commitSuccess or
		// commitFail later runs on the UI thread.
		loadingDialog = Loading.show(this, "提交中...");
		String content = txtAdvice.getText().toString().trim();
		String contact = txtContact.getText().toString().trim();
		CommitTask task = new CommitTask();
		task.execute(content, contact);
	}

	class CommitTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// params[0] is the content and params[1] the contact, matching the order passed to
			// execute in commitAsync.
			return AdviceHelper.add((UPApp) getApplication(), params[0],
					params[1]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result == true) {
				commitSuccess();
			} else {
				commitFail();
			}
		}
	}

	private void commitSuccess() {
		if (loadingDialog.isShowing()) {
			loadingDialog.cancel();
		}
		Toast.makeText(this, "您的建议已经提交，谢谢！", Toast.LENGTH_SHORT).show();
		txtAdvice.setText("");
	}

	private void commitFail() {
		if (loadingDialog.isShowing()) {
			loadingDialog.cancel();
		}
		Toast.makeText(this, "对不起，提交失败", Toast.LENGTH_SHORT).show();
	}

}
