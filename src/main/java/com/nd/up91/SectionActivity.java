/*
 * Shows the sections under a subject or a parent section as a list, with per-section done, undone
 * and accuracy figures, and lets the user pick a practice mode with three radio buttons. onCreate
 * reads either a "Subject" or a "Section" extra, and QuerySectionTask then loads the matching
 * section list off the UI thread. loadSuccess builds a SectionAdapter on the result, and loadFail
 * ends the screen. The chosen mode is stored under "ExerciseMode" through CacheHelper and read
 * back by the focus handler, the adapter and navigateToTest. Tapping a section with children opens
 * this activity again for that section, and tapping any other section opens TestActivity.
 */
package com.nd.up91;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.up91.bus.CacheHelper;
import com.nd.up91.bus.Section;
import com.nd.up91.bus.Subject;
import com.nd.up91.bus.UPApp;
import com.nd.up91.p14.R;
import com.nd.up91.widget.IconRadioButton;

import java.util.ArrayList;
import java.util.List;

public class SectionActivity extends BaseActivity {

	private ListView lstSections;
	private RadioButton rbLeft, rbMiddle, rbRight;
	private SectionAdapter adapter;
	private AlertDialog loadingDialog;
	private Subject parentSubject;
	private Section parent;
	/**
	 * True only when the screen was opened for a section; the adapter then adds an extra row at
	 * position 0 that stands for the parent section itself.
	 */
	private boolean showPracticeAll = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_layout);
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		lstSections = (ListView) findViewById(R.id.lstCategory);
		rbLeft = (RadioButton) findViewById(R.id.rbLeft);
		rbMiddle = (RadioButton) findViewById(R.id.rbMiddle);
		rbRight = (RadioButton) findViewById(R.id.rbRight);
		Button btnReturn = (Button) findViewById(R.id.btnReturn);
		Button btnHome = (Button) findViewById(R.id.btnHome);
		Button btnResume = (Button) findViewById(R.id.btnResume);
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		
		String subjectKey = getIntent().getStringExtra("Subject");
		// A non-empty "Subject" extra takes priority over "Section", and in that case no "all of
		// this chapter" row is shown.
		if(!TextUtils.isEmpty(subjectKey)) {
			Subject subject = Subject.load((UPApp) getApplication(), subjectKey);
			if(subject != null) {
				parentSubject = subject;
				txtTitle.setText(subject.getName());
			}
		} else {
			// This is set even when the section fails to load; doInBackground then returns null
			// and loadFail closes the screen.
			showPracticeAll = true;
			String key = getIntent().getStringExtra("Section");
			Section section = Section.load((UPApp) getApplication(), key);
			if(section != null) {
				parent = section;
				txtTitle.setText(section.getName());
			}
		}
		
		// 布局初始化
		btnResume.setVisibility(Button.GONE);
		btnReturn.setVisibility(Button.VISIBLE);
		rbLeft.setText("新题");
		((IconRadioButton)rbLeft).setIcon(R.drawable.icon_new);
		rbMiddle.setText("错题");
		((IconRadioButton)rbMiddle).setIcon(R.drawable.icon_error);
		rbRight.setText("对题");
		((IconRadioButton)rbRight).setIcon(R.drawable.icon_right);
		// Each of the three mode buttons gets a third of the screen width, so a 720-pixel display
		// gives buttons 240 pixels wide.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width / 3, LinearLayout.LayoutParams.WRAP_CONTENT);
		rbLeft.setLayoutParams(lp);
		rbMiddle.setLayoutParams(lp);
		rbRight.setLayoutParams(lp);
		// 事件绑定
		rbLeft.setOnCheckedChangeListener(radioCheckedChanged);
		rbMiddle.setOnCheckedChangeListener(radioCheckedChanged);
		rbRight.setOnCheckedChangeListener(radioCheckedChanged);
		lstSections.setOnItemClickListener(itemClickListener);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Result code 99 means "go home". onActivityResult passes it on and finishes each
				// nested SectionActivity in turn, which unwinds the whole stack.
				setResult(99);
				finish();
			}
		});
		// 加载数据
		loadSectionAsync();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Restores the radio selection from the cached mode: 1 selects wrong questions, 2
			// selects right ones, and anything else selects new ones. Checking a button fires
			// radioCheckedChanged, which stores the same value again.
			int mode = CacheHelper.getInteger(this, "ExerciseMode", 0);
			if (mode == 1)
				rbMiddle.setChecked(true);
			else if (mode == 2)
				rbRight.setChecked(true);
			else
				rbLeft.setChecked(true);
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.item_about).setVisible(false);
		menu.findItem(R.id.item_shutdown).setVisible(false);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 99) {
			setResult(resultCode);
			finish();
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Section selectedSection = (Section) adapter.getItem(position);
			// With the practice-all row present, position 0 is the parent section, so it always
			// goes straight to a test, even though that section has children.
			if (showPracticeAll && position == 0) {
				navigateToTest(selectedSection);
			} else if (selectedSection.hasChildren()) {
				Intent intent = new Intent(SectionActivity.this, SectionActivity.class);
				intent.putExtra("Section", selectedSection.getKey());
				// The request code is not checked; only the result code 99 in onActivityResult
				// matters.
				startActivityForResult(intent, 0);
			} else {
				navigateToTest(selectedSection);
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener radioCheckedChanged = 
			new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked) {
				if(buttonView.equals(rbRight))
					CacheHelper.cacheInteger(SectionActivity.this, "ExerciseMode", 2);
				else if(buttonView.equals(rbMiddle))
					CacheHelper.cacheInteger(SectionActivity.this, "ExerciseMode", 1);
				else
					CacheHelper.cacheInteger(SectionActivity.this, "ExerciseMode", 0);
				// The counts shown in each row depend on the mode, so the list is redrawn after
				// each change.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * 异步加载列表
	 */
	private void loadSectionAsync() {
		// Avoids stacking a second loading dialog if one is already on screen.
		if (loadingDialog == null || !loadingDialog.isShowing()) {
			loadingDialog = Loading.show(this);
		}
		QuerySectionTask task = new QuerySectionTask();
		task.execute();
	}
	
	/**
	 * 加载成功
	 * @param listSection
	 */
	private void loadSuccess(List<Section> listSection) {
		adapter = new SectionAdapter(listSection);
		lstSections.setAdapter(adapter);
		// The adapter drops sections with no questions, so an empty count shows the "no question"
		// notice.
		if (adapter.getCount() <= 0) {
			findViewById(R.id.txtNoQuestion).setVisibility(View.VISIBLE);
		}
		Loading.closeLoading(loadingDialog);
	}
	
	/**
	 * 加载失败
	 */
	private void loadFail() {
		Loading.closeLoading(loadingDialog);
		lstSections.setAdapter(null);
		Toast.makeText(SectionActivity.this, "加载分类失败", Toast.LENGTH_SHORT).show();
		finish();
	}
	
	/**
	 * 导航到测试页
	 * @param section
	 */
	private void navigateToTest(Section section) {
		Intent i = new Intent(this, TestActivity.class);
		i.putExtra("Section", section.getKey());
		int mode = CacheHelper.getInteger(this, "ExerciseMode", 0);
		// Only in new-question mode are the keys of every listed row joined with ";" and passed
		// along. Rows A, B and C give "A;B;C", and the practice-all row, when present, comes
		// first.
		if (mode == 0) {
			StringBuffer buf = new StringBuffer();
			for (int j = 0; lstSections != null && j < lstSections.getCount(); j++) {
				Section sec = (Section) lstSections.getItemAtPosition(j);
				if (j == 0) {
					buf.append(sec.getKey());
				} else {
					buf.append(";").append(sec.getKey());
				}
			}
			i.putExtra("peerSectionKeys", buf.toString());
		}
		startActivity(i);
	}
	
	/**
	 * Section异步加载器
	 *
	 */
	class QuerySectionTask extends AsyncTask<Object, Integer, List<Section>> {
		
		@Override
		protected List<Section> doInBackground(Object... params) {
			List<Section> listSection;
			if(parentSubject != null) {
				// The section list of a subject depends on the "Bank" value cached earlier.
				int bank = CacheHelper.getInteger(SectionActivity.this, "Bank");
				listSection = parentSubject.getSections((UPApp) getApplication(), bank);
			}
			else {
				// Neither a subject nor a section loaded leaves no list, and loadFail ends the
				// screen.
				listSection = parent != null ? parent.getChildren() : null;
			}
			return listSection;
		}

		@Override
		protected void onPostExecute(List<Section> result) {
			super.onPostExecute(result);
			if (result != null) {
				loadSuccess(result);
			} else {
				loadFail();
			}
		}
	}
	
	/**
	 * 分类适配器
	 *
	 */
	class SectionAdapter extends BaseAdapter {

		private List<Section> sections;

		public SectionAdapter(List<Section> list) {
			// Copies only sections whose total is above zero, so a list of sizes 5, 0 and 3 keeps
			// two entries.
			sections = new ArrayList<Section>();
			for (Section category : list) {
				if (category.getTotal() > 0) { //有题目才读出来
					sections.add(category);
				}
			}
		}

		@Override
		public int getCount() {
			// With no sections left, the count is zero even when the practice-all row would
			// otherwise be added.
			if (sections.size() <= 0) {
				return 0;
			}
			return showPracticeAll ? sections.size() + 1 : sections.size();
		}

		@Override
		public Object getItem(int position) {
			// When the practice-all row is present, every position after 0 is shifted back by one
			// into the filtered list.
			return showPracticeAll ? (position == 0 ? parent : sections.get(position - 1)) : sections.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(SectionActivity.this);
			// A fresh row is inflated on every call and convertView is not reused.
			View view = inflater.inflate(R.layout.category_item_view, null);

			TextView txtCategoryName = (TextView) view.findViewById(R.id.txtCategoryName);
			Section section = (Section) getItem(position);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			ProgressBar pb = (ProgressBar) view.findViewById(R.id.pbFinish);
			
			if (showPracticeAll && position == 0) {
				icon.setBackgroundResource(R.drawable.list_question_selector);
				txtCategoryName.setText("本章所有");
			} else {
				// Numbering starts at 1 in both layouts. With the practice-all row, the first
				// section sits at position 1 and adds 0; without it, it sits at position 0 and
				// adds 1.
				txtCategoryName.setText(String.format("%1$d、%2$s", (showPracticeAll ? 0 : 1) + position,
						section.getName()));
				if (section.hasChildren()) {
					icon.setBackgroundResource(R.drawable.list_setion_icon_selector);
				} else {
					icon.setBackgroundResource(R.drawable.list_question_selector);
				}
			}
			View detailInfoView = view.findViewById(R.id.layoutInfo);
			detailInfoView.setVisibility(View.VISIBLE);
			TextView txtInfo = (TextView) detailInfoView.findViewById(R.id.txtInfo);
			
			// Accuracy is right divided by done, truncated to a whole percent: 5 right out of 8
			// done shows 62%.
			txtInfo.setText("已做(" + section.getUserDone() + ")未做("
					+ (section.getTotal() - section.getUserDone()) + ")正确率("
					+ (int)(((float) section.getRight() / (float) section.getUserDone()) * 100) + "%)");

			TextView txtTotal = (TextView) view.findViewById(R.id.txtCount);
			// The count depends on the mode: 0 shows undone questions, 1 shows done minus right,
			// and 2 shows right. With total 20, done 8 and right 5, the three modes show 12, 3 and
			// 5.
			int total = section.getTotal() - section.getUserDone();
			int exerciseMode = CacheHelper.getInteger(SectionActivity.this, "ExerciseMode", 0);
			if(exerciseMode == 1)
				total = section.getUserDone() - section.getRight();
			else if(exerciseMode == 2)
				total = section.getRight();
			txtTotal.setText(String.format("%1$d题", total));
			pb.setMax(section.getTotal());
			pb.setProgress(section.getUserDone());
			// The bar has a maximum of total, progress at done, and secondary progress at the
			// wrong count, so 20, 8 and 3 in the example above.
			pb.setSecondaryProgress(section.getUserDone() - section.getRight());

			return view;
		}
	}
}
