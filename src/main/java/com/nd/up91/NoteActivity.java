/*
 * Shows one question's notes in two tabs: an editor for the user's own note and a list of other
 * users' notes, switched by two radio buttons over a ViewSwitcher. Each tab loads its data through
 * an AsyncTask that calls UserNote with the application object off the UI thread, then hands the
 * result to a handler method on the UI thread. The question id from the launching intent is used
 * by all three tasks. One loadingDialog field holds whichever loading dialog was opened last.
 * Submitting posts the note text and closes the screen on success.
 */
package com.nd.up91;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.nd.up91.bus.UPApp;
import com.nd.up91.bus.UserNote;
import com.nd.up91.html.WebViewProcess;
import com.nd.up91.p14.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class NoteActivity extends BaseActivity {
	
	private RadioButton rbMyNote;
	private RadioButton rbOthersNote;
	private ViewSwitcher viewSwitcher;
	private ListView lstOthersNote;
	private EditText txtMyNote;
	private TextView txtMaxLength;
	private Button btnSubmit;
	private Button btnReturn;
	/**
	 * Defaults to 0 when the launching intent has no "Question" extra.
	 */
	private int questionId;
	/**
	 * Each task field stays set once its load starts, and the checked-change listeners start a
	 * load only when the matching field is null, so each tab normally fetches once.
	 */
	private GetMyNoteTask getMyNoteTask;
	private PostMyNoteTask postMyNoteTask;
	private GetOthersNoteTask getOthersNoteTask;
	private InputMethodManager imm;
	/**
	 * Reassigned by every Loading.show call, so the load handlers close only the most recently
	 * opened dialog.
	 */
	private AlertDialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.note_layout);
		// The window resizes above the soft keyboard instead of being covered, and the keyboard
		// starts hidden.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		rbMyNote = (RadioButton)findViewById(R.id.rbMyNote);
		rbOthersNote = (RadioButton)findViewById(R.id.rbOthersNote);
		viewSwitcher = (ViewSwitcher)findViewById(R.id.viewSwitcher);
		lstOthersNote = (ListView)findViewById(R.id.lstOthersNote);
		txtMyNote = (EditText)findViewById(R.id.txtMyNote);
		txtMaxLength = (TextView)findViewById(R.id.txtContentSize);
		btnSubmit = (Button)findViewById(R.id.btnCommit);
		btnReturn = (Button)findViewById(R.id.btnReturn);
		 
		questionId = this.getIntent().getIntExtra("Question", 0);
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		WindowManager wm = this.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		
		// Each radio button gets half the display width in pixels. For example, a 720 px display
		// gives 360 px per tab. Both buttons share the same params object.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width/2, LayoutParams.WRAP_CONTENT);
		rbMyNote.setLayoutParams(param);
		rbOthersNote.setLayoutParams(param);
		
		rbMyNote.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					// Pairs with showNext in the other listener, so the two radio buttons flip
					// between the switcher's two children.
					viewSwitcher.showPrevious();
					// The load runs only while the field is null; the task started at the end of
					// onCreate is stored there too, so returning to this tab keeps the edits.
					if(getMyNoteTask == null) {
						loadingDialog = Loading.show(NoteActivity.this);
						getMyNoteTask = new GetMyNoteTask();
						getMyNoteTask.execute(questionId);
					}
				}
			}
		});
		
		rbOthersNote.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					NoteActivity.this.viewSwitcher.showNext();	
					// Dropping focus and hiding the keyboard keeps the editor's soft keyboard from
					// staying open over the list.
					NoteActivity.this.txtMyNote.clearFocus();
					imm.hideSoftInputFromWindow(txtMyNote.getWindowToken(), 0);
					if(getOthersNoteTask == null) {
						loadingDialog = Loading.show(NoteActivity.this);
						getOthersNoteTask = new GetOthersNoteTask();
						getOthersNoteTask.execute(questionId);
					}
				}
			}
		});
		
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Whitespace-only input counts as empty, so no task is created for it.
				if(TextUtils.isEmpty(NoteActivity.this.txtMyNote.getText().toString().trim())) {
					Toast.makeText(NoteActivity.this, "请输入笔记内容", Toast.LENGTH_SHORT).show();
				} else {
					// The first tap creates a task only so the status check below has something to
					// read. A task still RUNNING blocks a second post. A PENDING or FINISHED task
					// is replaced, because an AsyncTask instance can execute only once.
					if(postMyNoteTask == null){
						postMyNoteTask = new PostMyNoteTask();
					}
					
					if(postMyNoteTask.getStatus() == AsyncTask.Status.RUNNING){
						Toast.makeText(NoteActivity.this, "您的提交太过频繁，请稍候再提交", Toast.LENGTH_SHORT).show();
					} else{
						postMyNoteTask = new PostMyNoteTask();
						// Surrounding whitespace is trimmed before posting, as in the empty check above.
						postMyNoteTask.execute(NoteActivity.this.txtMyNote.getText().toString().trim());
					}
				}
			}
		});
		
		btnReturn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				NoteActivity.this.finish();
			}
		});

		txtMyNote.addTextChangedListener(txtMyNoteTextChanged);
		
		// With no "mode" extra the screen acts as TEST_MODE and loads the own-note tab directly.
		// Any other mode checks the others tab, and that tab's listener starts its load.
		int mode = getIntent().getIntExtra("mode", WebViewProcess.TEST_MODE);
		if(mode == WebViewProcess.TEST_MODE) {
			loadingDialog = Loading.show(this);
			getMyNoteTask = new GetMyNoteTask();
			getMyNoteTask.execute(questionId);
		} else {
			this.rbOthersNote.setChecked(true);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.item_about);
		item.setVisible(false);
		item = menu.findItem(R.id.item_shutdown);
		item.setVisible(false);
		return true;
	}
	
	private TextWatcher txtMyNoteTextChanged = new TextWatcher() {
		
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			int max = 140; 
			// Counts trimmed text, so leading and trailing spaces do not use up the limit. For
			// example, 30 trimmed characters shows 110, and text over 140 characters shows a
			// negative number.
			int inputLenth = NoteActivity.this.txtMyNote.getText().toString().trim().length();
			int left = max - inputLenth;
			NoteActivity.this.txtMaxLength.setText(String.valueOf(left));
		}

		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			
		}

		public void afterTextChanged(Editable s) {
			
		}
	};
	
	/**
	 * Puts the saved note into the editor and selects all of it, so typing replaces it. A null
	 * note leaves the editor untouched. The dialog is cancelled in both cases.
	 */
	private void loadMyNoteFinish(UserNote myNote) {
		if(myNote != null) {
			this.txtMyNote.setText(myNote.getContent());
			this.txtMyNote.selectAll();
		}
		if(loadingDialog.isShowing()) {
			loadingDialog.cancel();
		}
	}
	
	/**
	 * Builds a fresh adapter from the returned list. The hint view is visible only when that list
	 * is empty.
	 */
	private void loadOthersNoteSuccess(List<UserNote> otherNotes) {
		Loading.closeLoading(loadingDialog);
		NoteAdapter adapter = new NoteAdapter(otherNotes);
		this.lstOthersNote.setAdapter(adapter);
		
		if(adapter.getCount() <= 0) {
			findViewById(R.id.txtHint).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.txtHint).setVisibility(View.GONE);
		}
	}
	
	/**
	 * getOthersNoteTask is cleared after a failure, so checking the tab again retries.
	 */
	private void loadOthersNoteFail() {
		getOthersNoteTask = null;
		if(loadingDialog.isShowing()) {
			loadingDialog.cancel();
		}
		Toast.makeText(this, "加载笔记失败", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Posts the text passed as the only execute argument for the current questionId. Success
	 * finishes the activity. Failure shows a toast and leaves the text in place for another try.
	 */
	class PostMyNoteTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			String noteContent = params[0];
			UPApp application = (UPApp) NoteActivity.this.getApplication();
			return UserNote.post(application, questionId, noteContent);
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if(success) {
				Toast.makeText(NoteActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
				NoteActivity.this.finish();
			} else {
				Toast.makeText(NoteActivity.this,  "提交失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Loads the user's own note. A null result is still passed to loadMyNoteFinish, which then
	 * only closes the dialog.
	 */
	class GetMyNoteTask extends AsyncTask<Integer, Integer, UserNote>{

		@Override
		protected UserNote doInBackground(Integer... params) {
			// Takes the id from the execute argument, which shadows the questionId field inside
			// this method.
			int questionId = params[0];
			UPApp application = (UPApp) NoteActivity.this.getApplication();
			return UserNote.loadMyNote(application, questionId);
		}
		
		@Override
		protected void onPostExecute(UserNote result) {
			super.onPostExecute(result);
			loadMyNoteFinish(result);
		}

	}
	
	/**
	 * Ignores its execute argument and reads the questionId field. A null list counts as failure,
	 * while an empty list is a success that shows the hint.
	 */
	class GetOthersNoteTask extends AsyncTask<Integer, Integer, List<UserNote>>{
		
		@Override
		protected List<UserNote> doInBackground(Integer... params) {
			UPApp application = (UPApp) NoteActivity.this.getApplication();
			return UserNote.loadOthers(application, NoteActivity.this.questionId);
		}
		
		@Override
		protected void onPostExecute(List<UserNote> result) {
			super.onPostExecute(result);
			if(result != null){
				loadOthersNoteSuccess(result);
			} else {
				loadOthersNoteFail();
			}
		}
	}
	
	/**
	 * Wraps the given list as it is and uses each row's position as its item id.
	 */
	class NoteAdapter extends BaseAdapter {
		
		private List<UserNote> notes;
		
		public NoteAdapter(List<UserNote> notes) {
			this.notes = notes;
		}
		
		public int getCount() {
			return notes.size();
		}

		public Object getItem(int position) {
			return notes.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(NoteActivity.this);
			// Inflates a new row on each call instead of reusing convertView.
			View itemView = inflater.inflate(R.layout.note_item_view, null);
			
			TextView txtContent = (TextView)itemView.findViewById(R.id.txtContent);
			TextView txtAuthor = (TextView)itemView.findViewById(R.id.txtAuthor);
			TextView txtDate = (TextView)itemView.findViewById(R.id.txtDate);
			UserNote note = notes.get(position);
			
			txtContent.setText(note.getContent());
			txtAuthor.setText(note.getUserNickName());
			
			// Shows only the date part of the post date, with month and day zero-padded.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			txtDate.setText(format.format(note.getPostDate()));
			return itemView;
		}
	}
}
