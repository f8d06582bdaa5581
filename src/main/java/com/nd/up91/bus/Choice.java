/*
 * Records a user's answer to a question, with recursively built sub-choices when the question is a
 * collection of child questions. Answers are built locally through choose and unselect and judged
 * by isCorrect and isEmpty. They can also be fetched from the server by load, which parses the
 * stored last answer via from. Fetched choices are kept in a static map keyed only by question id,
 * so repeated loads of one question, from any thread, share one instance.
 */
package com.nd.up91.bus;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer a user gave to one question; a question collection holds one sub-choice per child
 * question.
 */
public class Choice {
	/**
	 * Private and filled only by load; a second load of the same id returns the same object.
	 */
	private static Map<Integer, Choice> cache = new ConcurrentHashMap<Integer, Choice>();
    private static Object syncObj = new Object();

	private Question question;
	private String selected;
    private boolean subjectiveCorrect = false;
    private int countDown;
    private List<Choice> subChoices;

	public Choice(Question question) {
		this.question = question;
		// Each child question gets its own Choice, and the constructor recurses, so nested
		// collections build a matching tree.
		if(question.getType() == Question.QUESTION_COLLECTION) {
            subChoices = new ArrayList<Choice>();
            for(Question q : question.getChildren()) {
                Choice subChoice = new Choice(q);
                subChoices.add(subChoice);
            }
        }
	}

	public Question getQuestion() {
		return question;
	}
	
	public List<Choice> getSubChoices() {
		return subChoices;
	}

	public String getSelected() {
		return selected;
	}
	
	public void setCountDown(int time){
		countDown = time;
	}
	
	public int getCountDown(){
		return countDown;
	}

    public void setSubjectiveCorrect(boolean correct){
        subjectiveCorrect = correct;
    }

    public boolean isSubjectiveCorrect(){
        return subjectiveCorrect;
    }

	/**
	 * Single-option and yes/no questions keep one selected letter; multi-option questions
	 * accumulate letters; any other type ignores the call.
	 */
	public void choose(char c){
        if(question.getType() == Question.SINGLE_OPTION || question.getType() == Question.YES_NO) {
            selected = String.valueOf(c);
        } else {
            if(question.getType() == Question.MULTI_OPTION) {
                if(selected != null) {
                    // keep the selected options in ascending order
                    StringBuilder sb = new StringBuilder(selected);
                    int idx = -1;
                    for(int i=0; i<sb.length(); i++) {
                        // Finds the first stored letter greater than c: with "AC" and c = 'B' the
                        // index is 1, giving "ABC", while c = 'D' finds none and is appended.
                        if(sb.charAt(i) > c) {
                            idx = i;
                            break;
                        }
                    }
                    if(idx >=0)
                        sb.insert(idx, c);
                    else
                        sb.append(c);
                    selected = sb.toString();
                } else {
                    selected = String.valueOf(c);
                }
            }
        }
	}
	
	/**
	 * Removes only the first occurrence of c, and only for multi-option questions.
	 */
	public void unselect(char c){
		if(question.getType() == Question.MULTI_OPTION){
			if(selected!=null){
				StringBuilder sb = new StringBuilder(selected);			
				int indexToDel = sb.indexOf(String.valueOf(c));
				if(indexToDel >= 0){
					sb.deleteCharAt(indexToDel);
				}
				selected = sb.toString();
			}
		}
	}
	
	public boolean isCorrect(){
        // Subjective questions are judged by the flag set through setSubjectiveCorrect, not by the
        // selected text.
        if(question.isSubjective()) {
            return subjectiveCorrect;
        } else {
            if(question.getType() == Question.QUESTION_COLLECTION) {
                // Every child must be correct; a collection with no children counts as correct.
                for(Choice child : subChoices) {
                    boolean c = child.isCorrect();
                    if(!c)
                        return false;
                }
                return true;
            }
            // The comparison is an exact string match, so for multi-option questions letter order
            // matters; choose keeps letters ascending.
            return selected != null && selected.equals(question.getAnswer());
        }
	}
	
	/**
	 * A question collection's choice counts as empty if any child is empty.
	 */
	public boolean isEmpty(){
		if(question.getType() == Question.QUESTION_COLLECTION) {
            for(Choice child : subChoices) {
                if(child.isEmpty())
                    return true;
            }
            return false;
        }
        return !(selected!=null && selected.length()>0);
	}
	
	//查找属于当前父问题的子集
	public Choice getChoice(Question q){
		// Searches this choice and its direct children only; a grandchild's question yields null.
		if(q.equals(question))
			return this;
		if(subChoices != null) {
			for(Choice child : subChoices)
				if(child.getQuestion().equals(q))
					return child;
		}
		return null;
	}
	
	public String toString(){
		return selected;
	}
	
	public static Choice load(UPApp app, Question question){
        // Double-checked lookup: the first check skips locking on a hit, and the second, inside
        // the lock, stops two threads that both missed from fetching the same question twice.
        if(cache.containsKey(question.getId()))
            return cache.get(question.getId());
        synchronized (syncObj) {
            if(cache.containsKey(question.getId()))
                return cache.get(question.getId());
            try {
                JSONObject jobj = new JSONObject();
                jobj.put("userid", app.getCurrentUser().getUserID());
                jobj.put("courseid",
                        "" + Course.getCurrentCourseID());
                jobj.put("questionid", question.getId());
                // Sends the user, current course and question id; the reply is read as holding a
                // log object whose LastAnswer is a JSON array string.
                String response = app.getServer().doCommand("/Handler/ApiHandler.ashx?action=mistake-get-with-log", jobj);
                if (!TextUtils.isEmpty(response)) {
                    JSONObject robj = new JSONObject(response);
                    Choice choice = Choice.from(question, robj);
                    // A reply without an answer is not kept, so a later load asks again.
                    if (choice != null)
                        cache.put(question.getId(), choice);
                    return choice;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
		return null;
	}
	
	protected static Choice from(Question q, JSONObject robj){
		try {

			Choice choice = new Choice(q);
			String lastAnswerStr = robj.getJSONObject("log").getString("LastAnswer");
            JSONArray array = new JSONArray(lastAnswerStr);
            // More than one entry is read as one answer per child, mapped by index to q's
            // children. A single entry is the whole question's answer. An empty array throws, so
            // null is returned.
            if(array.length() >1){
                choice.subChoices = new ArrayList<Choice>();
                for(int i=0; i<array.length(); i++){
                    Choice subChoice = new Choice(q.getChildren().get(i));
                    subChoice.selected = array.getString(i);
                    choice.subChoices.add(subChoice);
                }
            } else {
                choice.selected = array.getString(0);
            }

			return choice;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
