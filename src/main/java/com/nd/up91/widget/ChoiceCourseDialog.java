/*
 * Shows the given courses as a single-choice list of titles and passes the picked course to a
 * callback. The constructor stores the list, the preselected course, the callback and the required
 * flag. onCreate builds the titles in list order, checks the preselected row and wires the
 * buttons. Tapping a row shows the OK button and stores the row position in its tag. The OK
 * handler reads that position back, fetches the course from the same list, calls back and
 * dismisses.
 */
package com.nd.up91.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.nd.up91.bus.Course;
import com.nd.up91.p14.R;

import java.util.List;

public class ChoiceCourseDialog extends Dialog{

	/**
	 * Source of both the shown titles and the course passed to the callback, so row positions
	 * index straight into it.
	 */
	private List<Course> list = null;
	private Context context = null;
	private OnItemClickCallBack callBack = null;
	private Course selectCourse = null;   //当前选择课程
	private boolean isNecessary = false;// 选择课程是否为必须
	
	public interface OnItemClickCallBack{
		public void setCourseCallBack(Course course);
        
    }
	
	public ChoiceCourseDialog(Context context, List<Course> list, Course selectCourse,OnItemClickCallBack callBack,boolean isNecessary) {
		super(context);
		this.list  = list;
		this.context = context;
		this.callBack = callBack;
		this.isNecessary = isNecessary;
		this.selectCourse = selectCourse;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.course_dialog);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		final Button okbut = (Button)findViewById(R.id.okbut);
		Button cancelbut = (Button)findViewById(R.id.cancelbut);
		ListView listView = (ListView)findViewById(R.id.people_list);
		// Sized to the list so that row i shows the title of list element i. A null list gives an
		// empty array and an empty list view.
		String[] data = new String[list == null ? 0 : list.size()];
		for(int i=0; list != null && i<list.size(); i++){
			Course course = list.get(i);
			data[i] = course.getTitle();
		}
		ArrayAdapter adapter = new ArrayAdapter<String>(context, R.layout.simple_list_item_single_choice,data);
		listView.setAdapter(adapter);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		//设置以选择课程为选中项
		if(selectCourse != null && list != null && list.contains(selectCourse)){
			// contains and indexOf use Course.equals, so the preselected course is checked only if
			// it equals an element of the list.
			listView.setItemChecked(list.indexOf(selectCourse), true);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				okbut.setVisibility(View.VISIBLE);
			    // The OK handler reads this tag back as an Integer to find the chosen course in
			    // the list.
			    okbut.setTag(position);
			}
		});
		okbut.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				int position = (Integer)okbut.getTag();
		        Course course = list.get(position);
		        if(callBack != null){
		        	callBack.setCourseCallBack(course);
		        }
				// Dismisses whether or not a callback was supplied.
				ChoiceCourseDialog.this.dismiss();			
			}
		});
		cancelbut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ChoiceCourseDialog.this.dismiss();
			}
		});
		// When a choice is required, cancel is not made visible here, so its visibility stays as
		// the layout sets it.
		if(!isNecessary){
			cancelbut.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling super, so the Dialog's own key handling,
		// including back-key tracking, is skipped.
		return false;
	}

}
