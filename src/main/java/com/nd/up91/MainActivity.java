/*
 * Builds the main tab screen: a home tab whose view is built in code, and two tabs that host
 * AdviceActivity and MoreActivity. Home offers quick practice, the mistake-folder list and a
 * notice fetched on demand. Two AsyncTasks keep network work off the UI thread: one fills the
 * mistake-folder cache once when the activity is created, the other loads a notification and shows
 * it in a dialog.
 */
package com.nd.up91;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.up91.bus.Course;
import com.nd.up91.bus.MistakeCategory;
import com.nd.up91.bus.Notification;
import com.nd.up91.bus.UPApp;
import com.nd.up91.p14.R;

/**
 * 主界面：首页、意见反馈、更多三个标签页。
 * 
 */
public class MainActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_layout);
		TabHost tabHost = getTabHost();
		// The home tab uses a content factory rather than an intent, so its menu view belongs to
		// this activity and its listeners can start activities directly.
		tabHost.addTab(tabHost.newTabSpec("home").setIndicator(createIndicator("首页", R.drawable.btn_home))
				.setContent(new TabHost.TabContentFactory() {
					public View createTabContent(String tag) {
						return createMainMenu();
					}
				}));
		tabHost.addTab(tabHost.newTabSpec("advice").setIndicator(createIndicator("意见反馈", R.drawable.btn_feedback))
				.setContent(new Intent(this, AdviceActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("more").setIndicator(createIndicator("更多", R.drawable.btn_more))
				.setContent(new Intent(this, MoreActivity.class)));

		// 启动时加载错题文件夹，做题时只从缓存判断收藏和错题
		new LoadMistakeCategoryTask().execute();
	}

	/**
	 * Each call inflates a fresh tab_view with the given icon and label; inflating with a null
	 * parent means layout params from the XML root are not applied.
	 */
	private View createIndicator(String label, int iconId) {
		View view = LayoutInflater.from(this).inflate(R.layout.tab_view, null);
		((ImageView) view.findViewById(R.id.imgIcon)).setImageResource(iconId);
		((TextView) view.findViewById(R.id.title)).setText(label);
		return view;
	}

	/**
	 * The title is read when the home tab's content is created, so it shows whichever course is
	 * current at that moment and does not follow later changes.
	 */
	private View createMainMenu() {
		View view = LayoutInflater.from(this).inflate(R.layout.main_menu, null);
		((TextView) view.findViewById(R.id.txtTitle)).setText(Course.getCurrentCourseName());
		view.findViewById(R.id.btnQuickPractice).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, SubjectActivity.class));
			}
		});
		view.findViewById(R.id.btnQuestionCollection).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, MistakeCategoryActivity.class));
			}
		});
		view.findViewById(R.id.btnNotify).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each tap starts a new task, so repeated taps can issue several requests and show
				// several dialogs.
				new LoadNotificationTask().execute();
			}
		});
		return view;
	}

	class LoadMistakeCategoryTask extends AsyncTask<Object, Integer, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			UPApp app = (UPApp) getApplication();
			// Both overloads are called in turn and nothing is returned or done on the UI thread
			// afterward; the value of this task is what the loads leave cached for later question
			// screens.
			MistakeCategory.load(app);
			MistakeCategory.load(app, false);
			return null;
		}
	}

	class LoadNotificationTask extends AsyncTask<Object, Integer, Notification> {
		@Override
		protected Notification doInBackground(Object... params) {
			// Runs on a worker thread; a null result tells onPostExecute that the load failed.
			return Notification.load((UPApp) getApplication());
		}

		@Override
		protected void onPostExecute(Notification result) {
			super.onPostExecute(result);
			// A failed load only shows a toast; there is no retry.
			if (result == null) {
				Toast.makeText(MainActivity.this, "获取通知失败", Toast.LENGTH_SHORT).show();
				return;
			}
			// The dialog shows the message inside system_message_layout; its OK button has a null
			// listener, which simply dismisses the dialog.
			View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.system_message_layout, null);
			((TextView) view.findViewById(R.id.txtMessage)).setText(result.getMessage());
			new AlertDialog.Builder(MainActivity.this).setView(view).setPositiveButton("确定", null).show();
		}
	}
}
