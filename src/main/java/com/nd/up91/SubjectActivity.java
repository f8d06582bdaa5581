/*
 * Shows the subjects of the current course for one chosen question bank, and opens a subject's
 * sections when it is tapped. onCreate shows a loading dialog and starts QueryQuestionTypeTask.
 * Its result picks a spinner (more than three banks) or up to three radio buttons. Each selection
 * stores the bank code under the "Bank" cache key and starts QuerySubjectTask. That task's result
 * fills the list through SubjectAdapter, which reads the shared subjects field, and closes the
 * dialog. A failed bank or subject load shows a toast and closes the screen. The resume button
 * reopens the last answered question from a saved checkpoint.
 */
package com.nd.up91;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.up91.bus.CacheHelper;
import com.nd.up91.bus.CheckPoint;
import com.nd.up91.bus.Course;
import com.nd.up91.bus.QuestionType;
import com.nd.up91.bus.Subject;
import com.nd.up91.bus.UPApp;
import com.nd.up91.p14.R;

import java.util.List;

public class SubjectActivity extends BaseActivity {
	private ListView lstSubjects;
	private AlertDialog loadingDialog;
	private RadioGroup qtGroup;
	private QuestionTypeAdapter qtAdapter;
	/**
	 * One listener instance serves both the spinner and the radio buttons, so either control ends
	 * in the same setQuestionType path.
	 */
	private QuestionTypeSelectionChanged qtSelectionChanged = new QuestionTypeSelectionChanged();
	private SubjectAdapter adapter;
	/**
	 * Shared with SubjectAdapter. It is null until the first subject load succeeds, and it is set
	 * back to null on a failed load.
	 */
	private List<Subject> subjects;
	private RadioButton rbLeft;
	private RadioButton rbMiddle;
	private RadioButton rbRight;
	private Spinner spinnerQT;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_layout);

		this.lstSubjects = (ListView) findViewById(R.id.lstCategory);
		spinnerQT = (Spinner)this.findViewById(R.id.spinnerQType);
		this.qtGroup = (RadioGroup) findViewById(R.id.questionTypeGroup);
		rbLeft = (RadioButton)this.findViewById(R.id.rbLeft);
		rbMiddle = (RadioButton)this.findViewById(R.id.rbMiddle);
		rbRight = (RadioButton)this.findViewById(R.id.rbRight);
		Button btnReturn = (Button)this.findViewById(R.id.btnReturn);
		Button btnHome = (Button)this.findViewById(R.id.btnHome);
		Button btnResume = (Button)this.findViewById(R.id.btnResume);
		TextView txtTitle = (TextView)this.findViewById(R.id.txtTitle);
		
		// Hidden until the bank count is known; loadQTSuccess then shows either this group or the
		// spinner.
		this.qtGroup.setVisibility(View.GONE);
		txtTitle.setText(Course.getCurrentCourseName());
		lstSubjects.setOnItemClickListener(itemClickListener);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		btnHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		btnResume.setOnClickListener(btnResumeClickListener);
		// Stays open across both loads, and is closed once subjects arrive or a load fails.
		loadingDialog = Loading.show(SubjectActivity.this);
		QueryQuestionTypeTask task = new QueryQuestionTypeTask();
		task.execute();	
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.item_about).setVisible(false);
		menu.findItem(R.id.item_shutdown).setVisible(false);
		return true;
	}
	

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child started for result that returns code 99 closes this screen as well, so one close
		// can pass up through screens started this way.
		if(resultCode == 99) {
			finish();
		}
	}
	
	private void loadQTSuccess() {
		qtAdapter = new QuestionTypeAdapter();
		// Used only to split the radio row into equal widths.
		int screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		
		// More than three banks go into the spinner, while one to three use the radio row. An
		// empty list never reaches here, because onPostExecute sends it to loadQTFail.
		if(this.qtAdapter.getCount() > 3) {
			this.spinnerQT.setAdapter(this.qtAdapter);
			// Restores the last chosen bank. A negative cached value skips the search, and a code
			// not in the list also leaves the spinner on its first entry.
			int qt = CacheHelper.getInteger(SubjectActivity.this, "Bank");
			if(qt >= 0) {
				for(int i = 0; i < this.qtAdapter.getCount(); i++) {
					QuestionType qType = (QuestionType)this.qtAdapter.getItem(i);
					if(qType.getCode() == qt) {
						this.spinnerQT.setSelection(i);
						break;
					}
				}				
			}
			this.spinnerQT.setVisibility(View.VISIBLE);
			// This branch leaves the loading dialog open; loadSuccess or loadFail closes it after
			// a selection has started the subject query.
			this.spinnerQT.setOnItemSelectedListener(this.qtSelectionChanged);
		} else {
			qtGroup.setVisibility(View.VISIBLE);
			if(this.qtAdapter.getCount() == 1) {
				QuestionType qt = (QuestionType)this.qtAdapter.getItem(0);
				rbLeft.setVisibility(View.GONE);
				rbRight.setVisibility(View.GONE);
				this.rbMiddle.setText(qt.getName());
				this.rbMiddle.setTag(qt);
				this.rbMiddle.setChecked(true);
				// setChecked ran before any listener was attached, so the handler is called by
				// hand to load subjects for the preselected bank once. The listener then covers
				// later taps.
				qtSelectionChanged.onCheckedChanged(rbMiddle, true);
				rbMiddle.setOnCheckedChangeListener(qtSelectionChanged);
			} else if(qtAdapter.getCount() == 2) {
				QuestionType qt0 = (QuestionType)this.qtAdapter.getItem(0);
				QuestionType qt1 = (QuestionType)this.qtAdapter.getItem(1);
				this.rbMiddle.setVisibility(View.GONE);	
				
				rbLeft.setText(qt0.getName());
				rbLeft.setTag(qt0);
				// One params object is shared by both buttons; on a 720-pixel-wide screen each
				// button gets 360 pixels.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT); 
				rbLeft.setLayoutParams(lp);
				rbRight.setText(qt1.getName());
				rbRight.setTag(qt1);
				rbRight.setLayoutParams(lp);
				rbLeft.setChecked(true);
				qtSelectionChanged.onCheckedChanged(rbLeft, true);
				rbLeft.setOnCheckedChangeListener(qtSelectionChanged);
				rbRight.setOnCheckedChangeListener(qtSelectionChanged);
			} else {
				QuestionType qt0 = (QuestionType)this.qtAdapter.getItem(0);
				QuestionType qt1 = (QuestionType)this.qtAdapter.getItem(1);
				QuestionType qt2 = (QuestionType)this.qtAdapter.getItem(2);
				// Each of the three buttons gets a third of the width, for example 240 pixels on a
				// 720-pixel-wide screen.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
				rbLeft.setText(qt0.getName());
				rbLeft.setTag(qt0);
				rbLeft.setLayoutParams(lp);
				rbMiddle.setText(qt1.getName());
				rbMiddle.setTag(qt1);
				rbMiddle.setLayoutParams(lp);
				rbRight.setText(qt2.getName());
				rbRight.setTag(qt2);
				rbRight.setLayoutParams(lp);
				rbLeft.setChecked(true);
				qtSelectionChanged.onCheckedChanged(rbLeft, true);				
				rbLeft.setOnCheckedChangeListener(qtSelectionChanged);
				rbMiddle.setOnCheckedChangeListener(qtSelectionChanged);
				rbRight.setOnCheckedChangeListener(qtSelectionChanged);
			}
			// In the radio branch the dialog closes here, while the subject query started above
			// may still be running.
			Loading.closeLoading(this.loadingDialog);
		}
	}
	
	private void loadQTFail() {
		Loading.closeLoading(this.loadingDialog);
		Toast.makeText(this, "加载题库类型失败", Toast.LENGTH_SHORT).show();
		// Without a bank no subject can be queried, so the screen closes instead of staying empty.
		this.finish();
	}
	
	private void loadSuccess(List<Subject> subjects) {
		// Assigned before the adapter is created or notified, because SubjectAdapter reads this
		// field for its count and rows.
		this.subjects = subjects;
		// The adapter is created once; later bank changes reuse it and only notify it of the new
		// list.
		if(adapter == null) {
			adapter = new SubjectAdapter();
			lstSubjects.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		Loading.closeLoading(loadingDialog);				
	}
	
	private void loadFail() {
		Loading.closeLoading(loadingDialog);
		subjects = null;
		// Detached because subjects is now null and SubjectAdapter reads that field for its count.
		this.lstSubjects.setAdapter(null);
		Toast.makeText(this, "加载分类失败", Toast.LENGTH_SHORT).show();
		this.finish();
	}	
	
	/**
	 * Runs Subject.load off the main thread. onPostExecute runs on the main thread, where
	 * loadSuccess and loadFail touch the views, and a null result counts as failure.
	 */
	class QuerySubjectTask extends AsyncTask<Object, Integer, List<Subject>> {
	
		@Override
		protected List<Subject> doInBackground(Object... params) {
			return Subject.load((UPApp)getApplication());
		}		
		
		protected void onPostExecute(List<Subject> result) {
			super.onPostExecute(result);
			if(result != null)
				loadSuccess(result);
			else
				loadFail();
		}		
	}
	
	/**
	 * Loads the question banks off the main thread; the list itself is read again later through
	 * QuestionTypeAdapter, not passed on.
	 */
	class QueryQuestionTypeTask extends AsyncTask<Object, Integer, List<QuestionType>> {
		
		@Override
		protected List<QuestionType> doInBackground(Object... params) {
			return QuestionType.load((UPApp)getApplication());
		}		
		
		protected void onPostExecute(List<QuestionType> result) {
			super.onPostExecute(result);
			// With no bank in the course there is nothing to practise, as when the load fails.
			if(result != null && !result.isEmpty())
				loadQTSuccess();
			else
				loadQTFail();
		}		
	}
	
	class QuestionTypeSelectionChanged implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Spinner positions match adapter positions, so pos indexes the bank list directly.
			QuestionType qt = (QuestionType)qtAdapter.getItem(pos);
			this.setQuestionType(qt);
		}

		public void onNothingSelected(AdapterView<?> parent) {			
		}
		
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// A radio group also fires this for the button being unchecked, so only the newly
			// checked button triggers a load. Its tag holds the QuestionType set in loadQTSuccess.
			if(isChecked) {
				QuestionType qt = (QuestionType)buttonView.getTag();
				this.setQuestionType(qt);
			}
		}
		
		private void setQuestionType(QuestionType qt) {			
			// The code is stored before querying, so on the next visit the spinner branch can
			// restore it.
			CacheHelper.cacheInteger(SubjectActivity.this, "Bank", qt.getCode());
			QuerySubjectTask qst = new QuerySubjectTask();
			qst.execute();			
		}
	}
	
	/**
	 * Each count, item and view call fetches the banks through QuestionType.load instead of
	 * holding a list of its own.
	 */
	class QuestionTypeAdapter extends BaseAdapter {
		private List<QuestionType> getQT() {
			return QuestionType.load((UPApp)getApplication());
		}
		
		@Override
		public int getCount() {
			return getQT().size();
		}

		@Override
		public Object getItem(int position) {
			return getQT().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call; convertView is not reused.
			View view = LayoutInflater.from(SubjectActivity.this).inflate(R.layout.qt_item_view, null);
			TextView txtTitle = (TextView)view.findViewById(R.id.txtQTName);
			TextView txtDesc = (TextView)view.findViewById(R.id.txtDesc);
			QuestionType qt = (QuestionType)this.getItem(position);
			txtTitle.setText(qt.getName());
			txtDesc.setText(qt.getDescription());
			// Spinner rows show only the name, while other parents also show the description.
			if(parent instanceof Spinner) {
				txtDesc.setVisibility(View.GONE);
			}
			return view;
		}
		
	}
		
	/**
	 * Reads the outer subjects field, so it must only be attached once that field is non-null, as
	 * loadSuccess ensures.
	 */
	class SubjectAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return subjects.size();
		}

		@Override
		public Object getItem(int position) {
			return subjects.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = LayoutInflater.from(SubjectActivity.this).inflate(R.layout.subject_item_view, null);
			TextView txtSubjectName = (TextView) itemView.findViewById(R.id.txtCategoryName);

			Subject subject = (Subject)getItem(position);
			// Numbers rows from one: position 0 with name "X" becomes "1、X".
			txtSubjectName.setText(String.format("%1$d、%2$s", position + 1, subject.getName()));
			return itemView;
		}
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Subject selectedSubject = (Subject)adapter.getItem(position);		
			Intent intent = new Intent(SubjectActivity.this, SectionActivity.class);			
			// Only the subject's key is passed. The result returns to onActivityResult, which acts
			// only on code 99.
			intent.putExtra("Subject", selectedSubject.getKey());
			startActivityForResult(intent, 0);
		}
	};
	
	private View.OnClickListener btnResumeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// A null checkpoint means there is nothing to resume, so a toast is shown instead.
			CheckPoint cp = CheckPoint.read(SubjectActivity.this);
			if(cp != null) {
				Intent intent = new Intent(SubjectActivity.this, TestActivity.class);
				intent.putExtra("fromCheckPoint", true);
				// The test screen gets the checkpoint flag and the question id. It is started
				// without a result, so its result code never reaches onActivityResult.
				intent.putExtra("Question", cp.getQuestionId());				
				startActivity(intent);
			} else {
				Toast.makeText(SubjectActivity.this, "找不到上次作答的记录", Toast.LENGTH_SHORT).show();
			}
		}		
	};	
}
