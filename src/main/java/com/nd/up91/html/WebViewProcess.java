/*
 * Drives one WebView through a series of questions. It loads the page built by HtmlBuilder,
 * exposes a WebViewInput object to the page script as "input", and calls named script functions
 * through javascript: URLs to mark options, show flags and reveal the explanation. The page
 * reports clicks, submissions, load completion and scroll sizes back through WebViewInput, which
 * updates the current Choice. Submitted choices are kept by question id, so returning to a
 * question restores its answer. In test mode a CountDownTimer counts the seconds spent on the
 * question, and doCallback stores that count on the choice before notifying the listener.
 */
package com.nd.up91.html;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.CountDownTimer;
import android.webkit.WebView;
import android.widget.Toast;

import com.nd.up91.bus.Choice;
import com.nd.up91.bus.MistakeCategory;
import com.nd.up91.bus.Question;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WebViewProcess {

	/**
	 * Flag codes, passed as-is to the page's showFlag().
	 */
	public static final int FLAG_CORRECT = 0;
	public static final int FLAG_ERROR = 1;
	public static final int FLAG_FAVOUR = 2;
	
	/**
	 * TEST_MODE times the question and accepts answers; VIEW_MODE shows the correct options and
	 * the explanation.
	 */
	public static final int TEST_MODE = 1;
	public static final int VIEW_MODE = 2;
	
	/**
	 * Horizontal scroll position in WebView pixels, filled by recordScrollInfo. All fields stay at
	 * zero when the page does not overflow.
	 */
	public class ScrollInfo {
		public boolean hasHorizontalScrollBar = false;
		public int scrollLeft = 0;
		public int scrollRight = 0;
	}

    public class WebViewInput
    {
        /**
         * Parses ids built by HtmlBuilder: "2_B" gives child 2 and option 'B'. For a question that
         * is not a collection, the index is ignored and the letter goes straight to mChoice. An id
         * without '_' or with a non-numeric prefix throws.
         */
        public void check(String id) {
        	// id : int+"_"+char
        	String[] parts = id.split("_");
        	int questionIndex = Integer.parseInt(parts[0]);
        	char option = parts[1].charAt(0);
        	
        	if (mQuestion.getType() == Question.QUESTION_COLLECTION) {
        		Question q = mQuestion.getChildren().get(questionIndex);
        		Choice c = mChoice.getChoice(q);
        		c.choose(option);
        	}
        	else
        		mChoice.choose(option);
        }
        
        /**
         * Same id parsing as check, but removes the letter instead of adding it.
         */
        public void uncheck(String id) {
        	// id : int+"_"+char
        	String[] parts = id.split("_");
        	int questionIndex = Integer.parseInt(parts[0]);
        	char option = parts[1].charAt(0);
        	
        	if (mQuestion.getType() == Question.QUESTION_COLLECTION) {
        		Question q = mQuestion.getChildren().get(questionIndex);
        		Choice c = mChoice.getChoice(q);
        		c.unselect(option);
        	}
        	else
        		mChoice.unselect(option);
        }
        
        // submit question choice
        public void submit() {
        	// A collection needs every child answered. The first empty child, numbered from 1 in
        	// the toast, stops the submit before anything is recorded.
        	if (mQuestion.getType() == Question.QUESTION_COLLECTION) {
        		for(int i=0;i<mQuestion.getChildren().size();i++) {
	        		Question q = mQuestion.getChildren().get(i);
	        		Choice c = mChoice.getChoice(q);
	        		if (c.isEmpty()) {
	        			Toast.makeText(webView.getContext(), String.format("问题 %1$d 没有作答", i + 1), Toast.LENGTH_SHORT).show();
	        			return;
	        		}
        		}
        	}
        	else if (!mQuestion.isSubjective() && mChoice.isEmpty()) {
        		// Objective questions need at least one selection; subjective questions may submit
        		// with none.
        		Toast.makeText(webView.getContext(), "您还没有选择答案", Toast.LENGTH_SHORT).show();
    			return;
        	}
        	// Reached only after validation passes: shows the marked answer, then records it and
        	// fires the listener.
        	showChoice(mChoice);
        	doCallback();
        }
        
        // invoke after page loaded
        public void loaded() {
        	// For a recorded answer, re-applies it to the freshly loaded page. Otherwise, in view
        	// mode, re-runs switchMode so the correct options and explanation appear.
        	if (hasAnswered(mQuestion)) {
        		showChoice(mChoice);
        	}
        	else {
	        	if (mode == VIEW_MODE)
	        		switchMode(VIEW_MODE);
        	}

        	// 问题收藏
        	if (mQuestion.getMistakeCategory() == MistakeCategory.FAVOUR)
        		showFlag(FLAG_FAVOUR);
        }
        
        public void recordScrollInfo(int bodyWidth, int documentWidth) {
        	if (bodyWidth <= documentWidth)
        		si = new ScrollInfo();
        	else {
        		// scale converts WebView pixels to document units. Example: documentWidth 360,
        		// view width 720, scrollX 100 and bodyWidth 500 give scale 0.5, left 50 and right
        		// 90, stored back in view pixels as 100 and 180.
        		float scale = (float)documentWidth / webView.getWidth();
        		float bodyScrollLeft = scale * webView.getScrollX();
        		float bodyScrollRight = bodyWidth - documentWidth - bodyScrollLeft;
        		
        		si = new ScrollInfo();
        		si.hasHorizontalScrollBar = true;
        		si.scrollLeft = (int)(bodyScrollLeft / scale);
        		si.scrollRight = (int)(bodyScrollRight / scale);
        	}
        }
    }
    
    private WebView webView;
    private Question mQuestion;
    private int mode = TEST_MODE;
    /**
     * Submitted choices keyed by question id; submitting again replaces the earlier entry.
     */
    private HashMap <Integer, Choice> finishedQuestions;
    private WebViewInput input;
    private ISubmitedListener callback;
    private ScrollInfo si;
    private boolean nightMode = false;
    private Choice mChoice;
    /**
     * Earlier answer supplied by the caller, shown in view mode when this question has no recorded
     * answer here.
     */
    private Choice mLastChoice;
    
    /**
     * Ticks counted since the timer last started, roughly one per second.
     */
    private int countDown = 0;
    /**
     * Runs for Integer.MAX_VALUE milliseconds, so in practice it stops only when cancelled.
     */
    private CountDownTimer timer = new CountDownTimer(Integer.MAX_VALUE, 1000) {

		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			countDown++;
		}
    	
    };

    /**
     * Night mode is read before any page is built. JavaScript must be enabled for both the bridge
     * and the javascript: calls to work.
     */
    public WebViewProcess(WebView webView, ISubmitedListener callback) {
    	this.webView = webView;
    	this.callback = callback;
    	SharedPreferences sp = webView.getContext().getSharedPreferences("sys_config",
    			Context.MODE_PRIVATE);
    	nightMode = sp.getBoolean("night_mode", false);
        this.webView.getSettings().setJavaScriptEnabled(true);
        input = new WebViewInput();
        this.webView.addJavascriptInterface(input, "input");
        finishedQuestions = new HashMap <Integer, Choice>();
    }
    
    public void setNightMode(boolean nightMode) {
    	// Does nothing when the value is unchanged. Otherwise it saves the setting with a
    	// synchronous commit and reloads the current question, so a question must already be
    	// assigned. The reload goes through assignQuestion, which clears mLastChoice.
    	if (this.nightMode == nightMode)
    		return;
    	this.nightMode = nightMode;
		Context context = webView.getContext(); 
		SharedPreferences sp = context.getSharedPreferences("sys_config",
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean("night_mode", nightMode);
		editor.commit();
		
		assignQuestion(mQuestion);
    }
    
    public boolean isNightMode() {
    	return nightMode;
    }
    
    public void assignQuestion(Question question) {
    	assignQuestion(question, null);
    }
    
    public void assignQuestion(Question question, Choice lastChoice) {
    	mLastChoice = lastChoice;
    	assignQuestionInternal(question);
    }
    
    private void assignQuestionInternal(Question question) {
    	mQuestion = question;
    	HtmlBuilder builder = new HtmlBuilder(question);
        // Calls createHtml directly rather than the cached getHtml, so every load uses the current
        // night setting.
        String data = builder.createHtml(nightMode);
        webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
        
        // 恢复上次的选择
		if (mChoice == null || !mChoice.getQuestion().equals(question))
			mChoice = finishedQuestions.get(question.getId());
		// mChoice is kept when it already belongs to this question, as on night-mode or test-mode
		// reloads; otherwise a recorded choice is restored. Only a question with neither gets a
		// fresh Choice and, in test mode, a timer restart.
		if (mChoice == null) {
	    	mChoice = new Choice(question);
	    	
	    	if (mode == TEST_MODE) {
	    		countDown = 0;
	    		// the previous question's timer stops first, so only one counts
	    		timer.cancel();
	        	timer.start();
	    	}
    	}
    }
    
    public void showReason() {
    	webView.loadUrl("javascript:showReason()");
    }
    
    public void submit() {
    	webView.loadUrl("javascript:submit()");
    }
    
	/**
	 * Sets the pass or fail judgement before running the page's submit().
	 */
	public void submitSubjectiveResult(boolean pass) {
		mChoice.setSubjectiveCorrect(pass);
		submit();
	}
    
    public void showFlag(int flag) {
    	webView.loadUrl("javascript:showFlag(" + String.valueOf(flag) + ")");
    }
    
    public void hideFlag() {
    	webView.loadUrl("javascript:hideFlag()");
    	// After hiding the flag, shows the result flag again for an answered question, or the
    	// error flag for a question filed under the ERROR category.
    	if (hasAnswered(mQuestion)) {
    		if (mChoice.isCorrect())
    			showFlag(FLAG_CORRECT);
    		else
    			showFlag(FLAG_ERROR);
    	}
    	else if (mQuestion.getMistakeCategory() == MistakeCategory.ERROR) {	// 错题
    		showFlag(FLAG_ERROR);
    	}
    	    	
    }
    
    
    public boolean hasAnswered(Question q) {
    	return finishedQuestions.containsKey(q.getId());
    }
    
    public int getDoneCount() {
    	return finishedQuestions.size();
    }
    
    public List<Integer> getErrorList() {
    	List<Integer> errors = new ArrayList<Integer>();

		// HashMap iteration order is unspecified, so the reversed list does not follow answer
		// order.
		Object[] cObjs = finishedQuestions.values().toArray();
		for (int i = cObjs.length - 1; i >= 0; i--) {
			Choice choice = (Choice) cObjs[i];
			if (!choice.isCorrect())
				errors.add(choice.getQuestion().getId());
		}
    	
    	return errors;
    }
    
    public void switchMode(int mode) {
    	this.mode = mode;
    	// The mode is stored even when no question is loaded, so it applies to the next
    	// assignQuestion.
    	if (mQuestion == null)
    		return;
    	// Returning to test mode reloads the page. Because mChoice already matches this question,
    	// it is kept and the timer is not restarted.
    	if (mode == VIEW_MODE) {
    		webView.loadUrl("javascript:switchToViewMode()");
    		// Shows the caller's earlier answer only when nothing is recorded here and that answer
    		// has a selection.
    		if (!hasAnswered(mQuestion) && mLastChoice != null && !mLastChoice.isEmpty())
    			showChoice(mLastChoice);
    		markCorrect(mQuestion);
    		showReason();
    		timer.cancel();
    	}
    	else {
    		// switch back to test mode, refresh question
    		assignQuestionInternal(mQuestion);
    	}
    }
    
    public Choice getCurrentChoice() {
    	return mChoice;
    }
    
    public ScrollInfo getScrollInfo() {
    	return si;
    }
    
    public void requireScrollInfo() {
    	webView.loadUrl("javascript:getScrollInfo()");
    }
    
    /**
     * Public, and skips the validation done in WebViewInput.submit. Records the choice under the
     * question id, stores the elapsed count on it, then notifies the listener if one was given.
     */
    public void doCallback() {
    	finishedQuestions.put(mQuestion.getId(), mChoice);
    	timer.cancel();
    	mChoice.setCountDown(countDown);
    	
    	// fire callback
    	if (callback != null)
    		callback.submitFinish(mChoice);
    }
    
    private void showChoice(Choice choice) {
    	webView.loadUrl("javascript:switchToViewMode()");
    	Question q = choice.getQuestion();
    	if (q.getType() == Question.QUESTION_COLLECTION) {
    		for(int i=0;i<choice.getSubChoices().size();i++) {								// 遍历小问
	    		Choice subChoice = choice.getSubChoices().get(i);
	    		// Each sub-choice is located by its question's position in the children list,
	    		// giving ids such as "1_C" that match HtmlBuilder's.
	    		int index = q.getChildren().indexOf(subChoice.getQuestion());
	    		for(int j=0;j<subChoice.getSelected().length(); j++) {						// 遍历选项
	    			String id = String.format("%1$d_%2$s", index, subChoice.getSelected().charAt(j));
	    			webView.loadUrl(String.format("javascript:markIncorrect('%1$s')", id));	// 标记错误和已选
	    			webView.loadUrl(String.format("javascript:markOptionSelect('%1$s')", id));
	    		}
    		}
    	}
    	else if (!q.isSubjective()) {														// 选择题
    		for(int i=0;i<choice.getSelected().length(); i++) {								// 遍历选项
    			String id = String.format("0_%1$s", choice.getSelected().charAt(i));
    			// Every selected letter is marked incorrect and selected, then markCorrect marks
    			// the answer letters. Example: selected "AC" with answer "AB" marks 0_A and 0_C
    			// incorrect and selected, then marks 0_A and 0_B correct.
    			webView.loadUrl(String.format("javascript:markIncorrect('%1$s')", id));
    			webView.loadUrl(String.format("javascript:markOptionSelect('%1$s')", id));
    		}
    	}
    	// Subjective questions get no option marks here, only the flag and the explanation.
    	markCorrect(q);
		if (choice.isCorrect())
			showFlag(FLAG_CORRECT);
		else
			showFlag(FLAG_ERROR);
    	webView.loadUrl("javascript:showReason()");
    }
    
    private void markCorrect(Question q) {
    	if (q.getType() == Question.QUESTION_COLLECTION) {
    		// The child index is the loop position, which matches HtmlBuilder's ids; each
    		// character of the answer is an option letter.
    		for(int i=0;i<q.getChildren().size();i++) {
    			Question subQuestion = q.getChildren().get(i);
    			for(int j=0;j<subQuestion.getAnswer().length(); j++) {
    				char option = subQuestion.getAnswer().charAt(j);
    				String id = String.format("%1$d_%2$s", i, option);
    				webView.loadUrl(String.format("javascript:markCorrect('%1$s')", id));				// 标记正确
    			}
    		}
    	}
    	else if (!q.isSubjective()) {
    		for(int i=0;i<q.getAnswer().length(); i++) {
    			char option = q.getAnswer().charAt(i);
    			String id = String.format("0_%1$s", option);
    			webView.loadUrl(String.format("javascript:markCorrect('%1$s')", id));			// 标记正确
    		}
    	}
    }
    

}
