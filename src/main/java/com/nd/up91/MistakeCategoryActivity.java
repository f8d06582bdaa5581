/*
 * Shows mistake categories for practice or review, with a refresh row at the top of the list. Each
 * resume, and each tap on that top row, calls loadCategoryAsync, which shows a loading dialog and
 * runs QueryMistakeTask in the background. The task loads categories through MistakeCategory.load,
 * keeps only the ERROR and FAVOUR ones, and passes the result to loadSuccess, or to loadFail when
 * it is null; both close the dialog. The adapter reads the shared categories field, so a new
 * adapter is attached after each successful load. Each category row has Practice and View buttons
 * that open TestActivity with the category id.
 */
package com.nd.up91;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.up91.bus.MistakeCategory;
import com.nd.up91.bus.UPApp;
import com.nd.up91.html.WebViewProcess;
import com.nd.up91.p14.R;
import com.nd.up91.tool.SoundPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MistakeCategoryActivity extends Activity{
	/**
	 * Set only by loadSuccess, just before an adapter is attached, so it is non-null whenever the
	 * adapter reads it.
	 */
	private List<MistakeCategory> categories;
	private ListView lstCategories;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mistake_category_layout);
		
		Button btnReturn = (Button)this.findViewById(R.id.btnReturn);
		Button btnHome = (Button)this.findViewById(R.id.btnHome);
		lstCategories = (ListView)this.findViewById(R.id.lstCategory);
		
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
		
		lstCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the refresh row built by MistakeCategoryAdapter. Taps on category
				// rows do nothing here; those rows act through their own buttons.
				if(position == 0){
					loadCategoryAsync(true);
				}
			}
		});
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			SoundPlayer.getInstance(this).playEffect(R.raw.switch_sound);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first start and on every return to this screen, including coming back from
		// TestActivity, so counts are reloaded each time.
		loadCategoryAsync(true);
	}
	
	/**
	 * Holds the dialog of the latest load so that loadSuccess or loadFail can close it.
	 */
	private AlertDialog loadingDialog;
	private void loadCategoryAsync(boolean reload){
		// A second load closes the earlier dialog before this field takes the new one.
		Loading.closeLoading(loadingDialog);
		loadingDialog = Loading.show(this);
		QueryMistakeTask task = new QueryMistakeTask();
		task.execute(reload);
	}
	private void loadSuccess(List<MistakeCategory> result){
		categories = result;
		// A fresh adapter also resets the refresh time shown in row 0 to the moment this load
		// finished.
		MistakeCategoryAdapter adapter = new MistakeCategoryAdapter();
		lstCategories.setAdapter(adapter);
		Loading.closeLoading(loadingDialog);
	}
	private void loadFail(){
		// With no adapter the refresh row is gone too, so the list can't be tapped to retry until
		// the next onResume.
		lstCategories.setAdapter(null);
		Loading.closeLoading(loadingDialog);
		Toast.makeText(this, "对不起，加载失败", Toast.LENGTH_SHORT).show();
	}
	class QueryMistakeTask extends AsyncTask<Object, Integer, List<MistakeCategory>>{

		@Override
		protected List<MistakeCategory> doInBackground(Object... params) {
			// Expects exactly one Boolean argument, the reload flag that loadCategoryAsync passes
			// to execute.
			boolean reload = (Boolean)params[0];
			List<MistakeCategory> categories = MistakeCategory.load((UPApp)getApplication(), reload);
			if(categories != null){
				//只保留编号为20和50的分类
				for(int i=categories.size()-1; i>=0; i--){
					MistakeCategory category = categories.get(i);
					if(category.getId() != MistakeCategory.ERROR && category.getId() != MistakeCategory.FAVOUR){
						categories.remove(i);
					}
				}
			}
			return categories;
		}
		@Override
		protected void onPostExecute(List<MistakeCategory> result) {
			super.onPostExecute(result);
			if(result != null){
				loadSuccess(result);
			}else{
				loadFail();
			}
		}
	}
	
	
	class MistakeCategoryAdapter extends BaseAdapter{
		/**
		 * Captured when the adapter is built, not each time row 0 is drawn.
		 */
		private Date refreshTime;
		public MistakeCategoryAdapter(){
			refreshTime = new Date();
		}
		@Override
		public int getCount() {
			// Adds one row for the refresh header; two kept categories give a count of 3.
			return categories.size()+1;
		}

		@Override
		public Object getItem(int position) {
			// Row 0 yields the Date, and row n yields categories[n-1], so row 1 is the first
			// category.
			return position == 0 ? refreshTime : categories.get(position-1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater =LayoutInflater.from(MistakeCategoryActivity.this);
			View itemView;
			if(position == 0){
				itemView = inflater.inflate(R.layout.refresh_layout, null);
				TextView txtRefreshTime = (TextView)itemView.findViewById(R.id.txtLastRefresh);
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
	        	txtRefreshTime.setText("最后刷新："+df.format(refreshTime));
			}else{
				itemView = inflater.inflate(R.layout.mistake_item_view, null);
				TextView txtCategoryName = (TextView)itemView.findViewById(R.id.txtCategoryName);
				// Position is at least 1 in this branch, so getItem returns a MistakeCategory
				// rather than the Date.
				MistakeCategory category = (MistakeCategory)getItem(position);
				txtCategoryName.setText(category.getName());
				
				TextView txtTotal = (TextView)itemView.findViewById(R.id.txtTotal);
				txtTotal.setText(String.valueOf(category.getCount()));
				
				Button btnPractice = (Button)itemView.findViewById(R.id.btnPractice);
				Button btnReview = (Button)itemView.findViewById(R.id.btnView);
				
				// The tag carries the row's category, so the two shared listeners know which one
				// was clicked.
				btnPractice.setTag(getItem(position));
				btnPractice.setOnClickListener(btnPracticeClickListener);
				btnReview.setTag(getItem(position));
				btnReview.setOnClickListener(btnReviewClickListener);
				
			}
			return itemView;
		}
		
	}
	private View.OnClickListener btnPracticeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			MistakeCategory category = (MistakeCategory)v.getTag();
			Intent intent = new Intent(MistakeCategoryActivity.this, TestActivity.class);
			intent.putExtra("Mistake", category.getId());
			// On return from TestActivity the list is refreshed by onResume.
			startActivityForResult(intent,0);
		}
	};
	private View.OnClickListener btnReviewClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			MistakeCategory category = (MistakeCategory)v.getTag();
			Intent intent = new Intent(MistakeCategoryActivity.this, TestActivity.class);
			// View mode is the only difference from practice. Both pass the category id under
			// "Mistake".
			intent.putExtra("Mode", WebViewProcess.VIEW_MODE);
			intent.putExtra("Mistake", category.getId());
			startActivityForResult(intent,0);
		}
	};
}
