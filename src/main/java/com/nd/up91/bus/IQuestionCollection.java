/*
 * Contract for a question group: it lists question ids, records answer counts, and saves a resume
 * point for a question.
 */
package com.nd.up91.bus;

import android.content.Context;

import java.util.List;

public interface IQuestionCollection {
	public List<Integer> getQuestionIdList(final UPApp app);
	public boolean needToLoadChoice(Context context);
	public void increaseRecord(Context context, int questionId, int choiceAnswerCount);
	public String getName();
	public boolean save(Context context, int questionId);
}
