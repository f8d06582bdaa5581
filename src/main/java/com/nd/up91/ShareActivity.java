/*
 * Builds a share text from the current course name and ID each time the activity resumes, opens
 * the system chooser with it as plain text, and then finishes itself so that only the chooser is
 * left on screen.
 */
package com.nd.up91;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nd.up91.bus.Course;
import com.nd.up91.p14.R;

public class ShareActivity extends Activity {

	@Override
	protected void onResume() {
		
		String format = "嗨~我正在使用StudyHub上的%s手机端学习，你也在学吗，快来试试吧。 http://share.example/%s";
		String shareUrl = String.format(format, Course.getCurrentCourseName(), Course.getCurrentCourseID());
			
		send(shareUrl, this);

		super.onResume();
	}

	public void send(String shareText, Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND); 
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		intent.setType("text/plain");
		
		Intent newIntent =  Intent.createChooser(intent, getString(R.string.dlg_ShareTitle));
		// The chooser runs as a new task, so it still opens after this activity has finished.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
		context.startActivity(newIntent);
		
		finish();
	}

}
