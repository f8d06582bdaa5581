/*
 * Holds a resume point made of a question collection and a question id within it. It is saved
 * through the collection and read back by trying Section first, then MistakeCategory.
 */
package com.nd.up91.bus;

import android.content.Context;

public class CheckPoint {
	
	private static final String CHECKPOINT = "checkPoint";

	public final static String FROMCHECKPOINT = "fromCheckPoint";
	
	private IQuestionCollection category;
	private int questionId = -1;
	
	public void setQuestion(int questionId) {
		this.questionId = questionId;
	}

	public int getQuestionId() {
		return questionId;
	}
	
	public void setCategory(IQuestionCollection section) {
		this.category = section;
	}
	
	public IQuestionCollection getSection() {
		return this.category;
	}
	
	public void save(Context context) {
		// The id starts at -1, so nothing is saved until setQuestion gives a non-negative id and a
		// collection is set.
		if(category != null && questionId >=0)
			category.save(context, questionId);
	}
	
	public static CheckPoint read(Context context) {
		CheckPoint cp = Section.read(context);
		if(cp == null) {
			cp = MistakeCategory.read(context);
		}
		return cp;
	}
	
	public static String getCheckpoint() {
		return Course.getCurrentCourseID() + CHECKPOINT;
	}
	
}
