/*
 * Runs a practice session over an ordered list of question ids taken from a section, a mistake
 * folder or a saved checkpoint, and shows each question in a WebView through WebViewProcess.
 * onCreate resolves the collection, GetQuestionIdListTask fetches the ids in the background, and
 * loadQuestionListSuccess picks the starting index. Each navigation shows the loading dialog and
 * runs GetQuestionContentTask, whose result reaches loadQuestionSuccess, which also prefetches the
 * next id. Answers come back through submitFinish, which queues messages on handler for button
 * state, sounds, streaks, the auto-advance timer and the end-of-set dialog. Buttons, horizontal
 * swipes and the back key all route through the same next, previous and quit paths, which share
 * index, questionIdList, current, mode and process.
 */
package com.nd.up91;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.up91.bus.CheckPoint;
import com.nd.up91.bus.Choice;
import com.nd.up91.bus.ChoicePostQueue;
import com.nd.up91.bus.IQuestionCollection;
import com.nd.up91.bus.MistakeCategory;
import com.nd.up91.bus.Question;
import com.nd.up91.bus.Section;
import com.nd.up91.bus.UPApp;
import com.nd.up91.html.ISubmitedListener;
import com.nd.up91.html.WebViewProcess;
import com.nd.up91.p14.R;
import com.nd.up91.tool.SoundPlayer;

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends BaseActivity implements ISubmitedListener {
	/**
	 * Message codes switched on in handler; for SHOW_BUTTON, arg1 above zero shows submit and arg2
	 * above zero shows the note button.
	 */
	final static int SHOW_BUTTON = 1;
	final static int ASK_WHEN_QUIT = 2;
	final static int NOTIFY_TO_NEXT = 3;
	final static int NAVIGATE_NEXT = 4;
	final static int POST_CHOICE = 5;
	final static int ANSWER_RIGHT = 6;
	final static int ANSWER_WRONG = 7;
	final static int NOTIFY_REST = 8;
	final static int ENSURE_UNDERSTAND = 9;

	private Button btnReturn;
	private Button btnPrev;
	private Button btnNext;
	private Button btnSubmit;
	private Button btnNote;
	private Button btnUnderstand;
	private Button btnDontUnderstand;
	private CheckBox chkMode;
	private CheckBox chkFavour;
	private TextView txtIndex;
	private TextView txtCount;
	private TextView txtCategory;
	private AlertDialog loading;
	private WebView webView;
	private WebViewProcess process;
	/**
	 * Either TEST_MODE or VIEW_MODE; showButton, ensureUnderstandButton and attemptToNext all
	 * branch on it.
	 */
	private int mode = WebViewProcess.TEST_MODE;
	private IQuestionCollection category;
	/**
	 * Stays null until the id list task finishes; index always points into it, and a redo replaces
	 * it with the list of wrong ids.
	 */
	private List<Integer> questionIdList;
	/**
	 * -1 means no checkpoint; it is set only when started from a checkpoint and is read once by
	 * loadQuestionListSuccess.
	 */
	private int checkPointQuestionId = -1;
	/**
	 * Consecutive right and wrong streaks; each answer resets the other counter, and both wrap to
	 * 0 on reaching 5.
	 */
	private int correctCount = 0;
	private int incorrectCount = 0;
	/**
	 * Set by redo so finishing the set does not add to the category record a second time.
	 */
	private boolean redoMode = false;
	private int index = 0;
	private Toast toast;
	private Question current;
	private GetQuestionContentTask taskGetQuestionContent;
	/**
	 * Ordered sibling section keys passed in as one ";"-joined extra; the current key's position
	 * in the list decides nextSectionKey for the next-section button.
	 */
	private List<String> peerSectionKeys = new ArrayList<String>();
	private String currSectionKey = "";
	private String nextSectionKey = "";
	/**
	 * One-shot 3 second delay with no tick work, since the interval equals the total; started by
	 * notifyToNext, it moves to the next question unless a touch or askWhenQuit cancels it first.
	 */
	private CountDownTimer timer = new CountDownTimer(3000, 3000) {
		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			handler.sendEmptyMessage(NAVIGATE_NEXT);
		}
	};
	/**
	 * Fires after 1,800,000 ms, which is 30 minutes, and restarts itself in onFinish, so a rest
	 * tip repeats every half hour while the activity is resumed.
	 */
	private CountDownTimer notifyRestTimer = new CountDownTimer(1800000, 1800000) {
		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			handler.sendEmptyMessage(NOTIFY_REST);
			notifyRestTimer.start();
		}
	};
	/**
	 * X position where a possible swipe began, or -1 when none is being tracked.
	 */
	private float dragX = -1;

	private View.OnClickListener btnPrevClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// At the first question only a toast is shown; otherwise the index moves back, the
			// counter updates, and that id is loaded.
			if (index <= 0) {
				Toast.makeText(TestActivity.this, "已经是第一道题目了", Toast.LENGTH_SHORT)
						.show();
			} else {
				if (index > 0) {
					index--;
				}
				refreshCount(index);
				navigateToQuestion(questionIdList.get(index));
			}
		}
	};
	private View.OnClickListener btnNextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			attemptToNext();
		}
	};
	private View.OnClickListener btnSubmitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			process.submit();
		}
	};
	private View.OnClickListener btnReturnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			askWhenQuit();
		}
	};
	private View.OnClickListener btnNoteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Relies on current being loaded; the note screen receives the current mode and the
			// question id.
			Intent intent = new Intent(TestActivity.this, NoteActivity.class);
			intent.putExtra("mode", mode);
			intent.putExtra("Question", current.getId());
			startActivity(intent);
		}
	};
	private CheckBox.OnCheckedChangeListener chkModeCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Branches on the mode field rather than isChecked, so the label and toast always
			// follow the mode actually being left.
			if (mode == WebViewProcess.TEST_MODE) {
				setMode(WebViewProcess.VIEW_MODE);
				buttonView.setText("查看模式");
				Toast.makeText(TestActivity.this, "切换到查看模式，可以直接查看答案", Toast.LENGTH_SHORT).show();
			} else {
				setMode(WebViewProcess.TEST_MODE);
				buttonView.setText("练习模式");
				Toast.makeText(TestActivity.this, "切换至答题模式，方便快速做题", Toast.LENGTH_SHORT).show();
			}
		}
	};
	private CheckBox.OnCheckedChangeListener chkFavourCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checking adds the question to the favourites; unchecking removes it from them and adds
			// it to the unclassified folder. Either way the question is queued for posting.
			if (isChecked) {
				MistakeCategory category = MistakeCategory.load(null, MistakeCategory.FAVOUR, true);
				category.add(current.getId());
				process.showFlag(WebViewProcess.FLAG_FAVOUR);
				Toast.makeText(TestActivity.this, "已加入我的收藏", Toast.LENGTH_SHORT).show();
			} else {
				MistakeCategory myFavour = MistakeCategory.load(null, MistakeCategory.FAVOUR, true);
				myFavour.remove(current.getId());
				MistakeCategory category = MistakeCategory.load(null, MistakeCategory.UNCLASSIFIED, true);
				category.add(current.getId());
				process.hideFlag();
				Toast.makeText(TestActivity.this, "已取消收藏", Toast.LENGTH_SHORT).show();
			}
			ChoicePostQueue.getInstance((UPApp) getApplication()).push(current);
		}
	};
	private View.OnClickListener btnDontUnderstandClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Subjective questions are self-graded: these two buttons report not understood or
			// understood instead of a selected choice.
			process.submitSubjectiveResult(false);
		}
	};
	private View.OnClickListener btnUnderstandClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			process.submitSubjectiveResult(true);
		}
	};

	/**
	 * Every UI update triggered by a submitted answer goes through this handler, in the order
	 * submitFinish sent the messages.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case SHOW_BUTTON:
					// From submitFinish this arrives as (0, 1): submit hidden, note shown, favour
					// enabled.
					showButton(msg.arg1 > 0, msg.arg2 > 0, true);
					break;
				case ASK_WHEN_QUIT:
					askWhenQuit();
					break;
				case NOTIFY_TO_NEXT:
					notifyToNext();
					break;
				case NAVIGATE_NEXT:
					// Simulates a tap, so the auto-advance also goes through attemptToNext and its
					// multi-option submit rule.
					btnNextClickListener.onClick(btnNext);
					break;
				case ANSWER_RIGHT:
					// A fifth right answer in a row only resets the streak to 0; no tip is shown.
					correctCount++;
					incorrectCount = 0;
					SoundPlayer.getInstance(TestActivity.this).playEffect(R.raw.answer_right);

					if (correctCount >= 5) {
						correctCount = 0;
					}
					break;
				case ANSWER_WRONG:
					incorrectCount++;
					correctCount = 0;
					SoundPlayer.getInstance(TestActivity.this).playEffect(R.raw.answer_wrong);

					// On the fifth wrong answer in a row the layoutWrong tip is shown and the
					// count starts again.
					if (incorrectCount >= 5) {
						incorrectCount = 0;
						showAnswerTip(R.id.layoutWrong);
					}
					break;
				case NOTIFY_REST:
					showAnswerTip(R.id.layoutRest);
					break;
				case ENSURE_UNDERSTAND:
					ensureUnderstandButton();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_layout);

		btnReturn = (Button) findViewById(R.id.btnReturn);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnNote = (Button) findViewById(R.id.btnNote);
		webView = (WebView) findViewById(R.id.webTest);
		btnPrev = (Button) findViewById(R.id.btnPrev);
		btnNext = (Button) findViewById(R.id.btnNext);
		chkMode = (CheckBox) findViewById(R.id.chkMode);
		chkFavour = (CheckBox) findViewById(R.id.chkFavour);
		txtIndex = (TextView) findViewById(R.id.txtIndex);
		txtCount = (TextView) findViewById(R.id.txtCount);
		txtCategory = (TextView) findViewById(R.id.txtCategoryName);
		btnDontUnderstand = (Button) findViewById(R.id.btnDontUnderstand);
		btnUnderstand = (Button) findViewById(R.id.btnUnderstand);

		// Must exist before setMode, which ends by calling process.switchMode.
		process = new WebViewProcess(webView, this);

		// Test mode is practice, where answers are submitted; in view mode answers are shown and
		// submit is hidden.
		mode = getIntent().getIntExtra("Mode", WebViewProcess.TEST_MODE);
		setMode(mode);

		btnReturn.setOnClickListener(btnReturnClickListener);
		btnNote.setOnClickListener(btnNoteClickListener);
		btnPrev.setOnClickListener(btnPrevClickListener);
		btnNext.setOnClickListener(btnNextClickListener);
		chkMode.setOnCheckedChangeListener(chkModeCheckedListener);
		btnSubmit.setOnClickListener(btnSubmitClickListener);

		// Three sources for the collection: a saved checkpoint, a section key with optional peer
		// keys, or a mistake folder id that defaults to 0.
		boolean fromCheckPoint = getIntent().getBooleanExtra("fromCheckPoint", false);
		if (fromCheckPoint) {
			CheckPoint cp = CheckPoint.read(this);
			category = cp.getSection();
			checkPointQuestionId = cp.getQuestionId();
		} else {
			String sectionKey = getIntent().getStringExtra("Section");
			currSectionKey = sectionKey;
			String sectionKeyStr = getIntent().getStringExtra("peerSectionKeys");
			if (!TextUtils.isEmpty(sectionKeyStr)) {
				// For example "a;b;c" yields three keys in that order, and that order decides
				// which section counts as next.
				for (String s : sectionKeyStr.split(";")) {
					peerSectionKeys.add(s);
				}
			}
			if (!TextUtils.isEmpty(sectionKey)) {
				category = Section.load((UPApp) getApplication(), sectionKey);
			} else {
				int mistakeId = getIntent().getIntExtra("Mistake", 0);
				category = MistakeCategory.load((UPApp) getApplication(), mistakeId, false);
			}
		}
		// A section key that no longer loads, as after a restart of the process, gives no list.
		if (category == null) {
			Toast.makeText(TestActivity.this, "无法获取题目列表", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		webView.setVerticalScrollbarOverlay(true);
		webView.setHorizontalScrollbarOverlay(true);

		txtCategory.setText(category.getName());

		btnDontUnderstand.setOnClickListener(btnDontUnderstandClickListener);
		btnUnderstand.setOnClickListener(btnUnderstandClickListener);

		// The ids load off the UI thread; its callbacks own dismissing the loading dialog.
		GetQuestionIdListTask task = new GetQuestionIdListTask();
		task.execute(category);

		// onPostExecute runs on the UI thread only after onCreate returns, so loading is already
		// assigned when the callbacks call loading.isShowing().
		loading = Loading.show(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back is consumed and goes to the same quit flow as the return button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			askWhenQuit();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any new touch stops a pending auto-advance and the next-question toast, and starts swipe
		// tracking afresh.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (timer != null) {
				timer.cancel();
			}
			if (toast != null) {
				toast.cancel();
			}

			dragX = -1;
		}

		if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Scroll info is requested while no start is recorded; a start is recorded only once
			// that info exists and the page has no horizontal scrollbar or sits at either edge, so
			// inner horizontal scrolling is not taken as a swipe.
			if (dragX < 0) {
				process.requireScrollInfo();
			}

			if (process.getScrollInfo() != null) {
				if ((!process.getScrollInfo().hasHorizontalScrollBar || process.getScrollInfo().scrollLeft <= 0 || process.getScrollInfo().scrollRight <= 0) && dragX < 0) {
					dragX = ev.getX();
				}
			}
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			if (dragX > 0 && process.getScrollInfo() != null) {
				float distance = ev.getX() - dragX;
				// The threshold is a third of the WebView width by integer division; at 900 px, a
				// leftward move of 300 px or more with nothing left to scroll right goes to the
				// next question, and a rightward one goes back.
				if (distance <= -webView.getWidth() / 3 && process.getScrollInfo().scrollRight <= 0) {
					btnNextClickListener.onClick(btnNext);
					dragX = -1;
				} else if (distance >= webView.getWidth() / 3 && process.getScrollInfo().scrollLeft <= 0) {
					btnPrevClickListener.onClick(btnPrev);
					dragX = -1;
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Only one of the night and day items is visible, chosen by the current night mode.
		menu.findItem(R.id.item_about).setVisible(false);
		menu.findItem(R.id.item_shutdown).setVisible(false);

		final boolean nightMode = process.isNightMode();
		MenuItem miNight = menu.findItem(R.id.item_night_mode_setting);
		MenuItem miDay = menu.findItem(R.id.item_day_mode_setting);
		miNight.setVisible(!nightMode);
		miDay.setVisible(nightMode);

		miNight.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				process.setNightMode(true);
				return false;
			}
		});
		miDay.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				process.setNightMode(false);
				return false;
			}
		});

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resuming restarts the full 30-minute period and pausing cancels it, so only time in the
		// foreground counts.
		notifyRestTimer.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		notifyRestTimer.cancel();
	}

	@Override
	public void submitFinish(Choice choice) {
		// Messages are queued in order: button state, then either the end dialog when every
		// question is done or the auto-advance when correct, then the understand buttons, then the
		// streak and sound update; a wrong answer before the last question never auto-advances.
		if (current != null) {
			Message m = handler.obtainMessage(SHOW_BUTTON, 0, 1);
			handler.sendMessage(m);
			// A done count equal to the list size means every question in the set has been
			// answered.
			if (process.getDoneCount() == questionIdList.size()) {
				handler.sendEmptyMessage(ASK_WHEN_QUIT);
			} else if (choice.isCorrect()) {
				handler.sendEmptyMessage(NOTIFY_TO_NEXT);
			}
			handler.sendEmptyMessage(ENSURE_UNDERSTAND);

			ChoicePostQueue.getInstance((UPApp) getApplication()).push(choice);
			// A wrong answer adds the question to the error folder and queues the question for
			// posting, besides the queued choice.
			if (!choice.isCorrect()) {
				MistakeCategory mistakeCategory = MistakeCategory.load((UPApp) getApplication(), MistakeCategory.ERROR, true);
				if (mistakeCategory != null) {
					mistakeCategory.add(current.getId());
					ChoicePostQueue.getInstance((UPApp) getApplication()).push(current);
				}
				handler.sendEmptyMessage(ANSWER_WRONG);
			} else {
				handler.sendEmptyMessage(ANSWER_RIGHT);
			}
		}
	}

	/**
	 * With a checkpoint, the saved id is looked up; if absent, the first id not below it is used.
	 * For ids [3, 7, 12] and checkpoint 8, 8 is missing, 12 is the first id of 8 or more, and the
	 * field index becomes 2. The local index here shadows the field, so refreshCount reads the
	 * field.
	 */
	private void loadQuestionListSuccess(List<Integer> result) {
		questionIdList = result;
		// An empty list closes the loading dialog, shows a toast and finishes.
		if (questionIdList.size() > 0) {
			if (checkPointQuestionId >= 0) {
				int qid = -1;
				int index = result.indexOf(checkPointQuestionId);
				if (index < 0) {
					for (int i = 0; i < result.size(); i++) {
						if (result.get(i) >= checkPointQuestionId) {
							qid = result.get(i);
							this.index = i;
							break;
						}
					}
				} else {
					this.index = index;
					qid = checkPointQuestionId;
				}
				if (qid >= 0) {
					navigateToQuestion(qid);
				}
			} else {
				navigateToQuestion(questionIdList.get(0));
			}
			refreshCount(index);
		} else {
			if (loading.isShowing()) {
				loading.cancel();
			}
			Toast.makeText(TestActivity.this, "无可供练习的题目", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void loadQuestionListFail() {
		Toast.makeText(TestActivity.this, "无法获取题目列表", Toast.LENGTH_SHORT).show();
		if (loading.isShowing()) {
			loading.cancel();
		}
		finish();
	}

	private void loadQuestionSuccess(Question question) {
		// A result whose id differs from the id at the current index, such as the prefetch of the
		// next id or a load overtaken by further navigation, is dropped.
		if (question.getId() == questionIdList.get(index)) {
			current = question;
			// Saved choices are attached only when the category needs them; the answered state
			// then picks between the submit state and the note state of the buttons.
			if (category.needToLoadChoice(this)) {
				process.assignQuestion(question, Choice.load((UPApp) getApplication(), question));
			} else {
				process.assignQuestion(question);
			}
			if (process.hasAnswered(current)) {
				showButton(false, true, true);
			} else {
				showButton(true, false, category.needToLoadChoice(this));
			}
			ensureUnderstandButton();
			if (loading.isShowing()) {
				loading.cancel();
			}
			// Starts loading the following id as well, unless this is the last question.
			if (index < questionIdList.size() - 1) {
				loadQuestionContentAsync(questionIdList.get(index + 1));
			}
		}
	}

	/**
	 * The previously shown question stays on screen; only the dialog and a toast change.
	 */
	private void loadQuestionFail() {
		Toast.makeText(TestActivity.this, "题目加载失败", Toast.LENGTH_SHORT).show();
		if (loading.isShowing()) {
			loading.cancel();
		}
	}

	/**
	 * 导航到指定的题目
	 *
	 * @param id 题目ID
	 */
	private void navigateToQuestion(int id) {
		// Only one loading dialog is kept; a new one is shown only when none is visible.
		if (!loading.isShowing()) {
			loading = Loading.show(this);
		}
		loadQuestionContentAsync(id);
	}

	/**
	 * Each call starts a new task; the field keeps only the latest, and ordering is handled by the
	 * id check in loadQuestionSuccess.
	 */
	private void loadQuestionContentAsync(int id) {
		taskGetQuestionContent = new GetQuestionContentTask();
		taskGetQuestionContent.execute(id);
	}

	/**
	 * Shows a 1-based position; index 0 in a list of 20 shows "1" and "20".
	 */
	private void refreshCount(int index) {
		if (questionIdList != null) {
			txtIndex.setText(String.valueOf(index + 1));
			txtCount.setText(String.valueOf(questionIdList.size()));
		}
	}

	/**
	 * Submit is further hidden for single-option, yes/no and subjective questions and in view
	 * mode, while view mode always shows the note button.
	 */
	private void showButton(boolean submitVisible, boolean noteVisible, boolean favourEnable) {
		// Single-option and yes/no questions, subjective questions and view mode never show the
		// submit button.
		if ((current != null && (current.getType() == Question.SINGLE_OPTION || current.getType() == Question.YES_NO || current.isSubjective())) || mode == WebViewProcess.VIEW_MODE) {
			btnSubmit.setVisibility(View.GONE);
		} else {
			btnSubmit.setVisibility(submitVisible ? View.VISIBLE : View.GONE);
		}
		if (mode == WebViewProcess.VIEW_MODE) {
			btnNote.setVisibility(View.VISIBLE);
		} else {
			btnNote.setVisibility(noteVisible ? View.VISIBLE : View.GONE);
		}

		// The listener is detached while the checked state is set from the question, so loading a
		// question does not fire the add, remove and post path.
		chkFavour.setEnabled(favourEnable);
		if (favourEnable) {
			chkFavour.setOnCheckedChangeListener(null);
			boolean isCollection = current.getMistakeCategory() == MistakeCategory.FAVOUR;
			chkFavour.setChecked(isCollection);
			if (isCollection) {
				process.showFlag(WebViewProcess.FLAG_FAVOUR);
			}
			chkFavour.setOnCheckedChangeListener(chkFavourCheckedListener);
		}
	}

	/**
	 * Both understand buttons appear only in test mode for an unanswered subjective question.
	 */
	private void ensureUnderstandButton() {
		if (mode == WebViewProcess.TEST_MODE && current != null && current.isSubjective() && !process.hasAnswered(current)) {
			btnDontUnderstand.setVisibility(View.VISIBLE);
			btnUnderstand.setVisibility(View.VISIBLE);
		} else {
			btnDontUnderstand.setVisibility(View.GONE);
			btnUnderstand.setVisibility(View.GONE);
		}
	}

	/**
	 * From onCreate no question is loaded yet, so answered is false and test mode starts with
	 * submit shown and favour disabled.
	 */
	private void setMode(int mode) {
		this.mode = mode;

		boolean answered = process != null && current != null && process.hasAnswered(current);
		if (mode == WebViewProcess.TEST_MODE) {
			btnNote.setBackgroundResource(R.drawable.btn_note_selector);
			showButton(!answered, answered, answered);
		} else {
			btnNote.setBackgroundResource(R.drawable.btn_view_note_selector);
			showButton(false, true, answered);
		}
		ensureUnderstandButton();

		process.switchMode(mode);
	}

	/**
	 * Otherwise it stops with a toast at the last question, or moves the index forward and loads
	 * the next id.
	 */
	private void attemptToNext() {
		// In test mode an unanswered multi-option question with a choice made is submitted instead
		// of moving on; the next tap then advances.
		if (mode == WebViewProcess.TEST_MODE && !process.hasAnswered(current) && current.getType() == Question.MULTI_OPTION && !process.getCurrentChoice().isEmpty()) {
			btnSubmitClickListener.onClick(btnSubmit);
		} else if (index >= questionIdList.size() - 1) {
			Toast.makeText(TestActivity.this, "已经是最后一道题目了", Toast.LENGTH_SHORT).show();
		} else {
			index++;
			refreshCount(index);
			navigateToQuestion(questionIdList.get(index));
		}
	}

	/**
	 * With nothing answered there is no result dialog: the checkpoint is saved and the activity
	 * finishes.
	 */
	private void askWhenQuit() {
		// A pending auto-advance is dropped, as a touch drops it, so the back key does not move
		// to the next question behind the result dialog or after closing.
		timer.cancel();
		if (process.getDoneCount() == 0) {
			saveCheckPoint();
			finish();
		} else {
			final AlertDialog dialog = new AlertDialog.Builder(this).show();
			dialog.getWindow().setContentView(R.layout.result_layout);
			TextView txtResult = (TextView) dialog.findViewById(R.id.txtResult);

			final List<Integer> errors = process.getErrorList();
			final int total = process.getDoneCount();
			// Example: 8 done with 2 wrong gives 6 * 100 / 8 = 75.0, shown as 75 after truncation
			// to int.
			float percent = (total - errors.size()) * 100f / total;
			txtResult.setText(Html.fromHtml(String.format("您做了 <font color=\"blue\">%1$d</font> 题，做错 <font color=\"red\">%2$d</font> 题，正确率为 <font color=\"green\">%3$d％</font>", total, errors.size(), (int) percent)));

			Button btnNextSection = (Button) dialog.findViewById(R.id.btnNextSection);
			btnNextSection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Builds ";a;b", then substring(1) drops the leading separator, so the new
					// activity gets the same peer list with the next key as its section.
					StringBuffer buf = new StringBuffer();
					for (int i = 0; i < peerSectionKeys.size(); i++) {
						buf.append(";").append(peerSectionKeys.get(i));
					}
					dialog.cancel();

					final Intent intent = new Intent(TestActivity.this, TestActivity.class);
					intent.putExtra("Section", nextSectionKey);
					intent.putExtra("peerSectionKeys", buf.toString().substring(1));
					if (!redoMode) {
						category.increaseRecord(TestActivity.this, total, total - errors.size());
					}
					startActivity(intent);
					finish();
				}
			});

			Button btnContinue = (Button) dialog.findViewById(R.id.btnContinue);
			// Continue is hidden once every question is done; next-section appears only if the
			// current key has a successor, so for peers [a, b, c] the current b offers c while c
			// offers nothing.
			if (process.getDoneCount() == questionIdList.size()) {
				btnContinue.setVisibility(View.GONE);

				//做完所有题目后如果还有同级列表则尝试显示继续按钮
				if (peerSectionKeys.size() > 0) {
					int index = peerSectionKeys.indexOf(currSectionKey);
					if (index != -1 && index + 1 < peerSectionKeys.size()) {
						btnNextSection.setVisibility(View.VISIBLE);
						nextSectionKey = peerSectionKeys.get(index + 1);
					} else {
						btnNextSection.setVisibility(View.GONE);
					}
				} else {
					btnNextSection.setVisibility(View.GONE);
				}
			} else {
				btnNextSection.setVisibility(View.GONE);
			}
			btnContinue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});

			Button btnRedo = (Button) dialog.findViewById(R.id.btnRedo);
			// Redo is hidden when there are no wrong answers to repeat.
			if (errors.size() <= 0) {
				btnRedo.setVisibility(View.GONE);
			}
			btnRedo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Redo builds a fresh WebViewProcess so done and error counts start over, then
					// runs only the wrong question ids from the first; redo mode stops the record
					// from being increased again and clears peer keys, so no next section is offered.
					process = new WebViewProcess(webView, TestActivity.this);
					index = 0;
					checkPointQuestionId = -1;
					redoMode = true;
					peerSectionKeys.clear();
					// With checkPointQuestionId reset to -1, the error list starts at its first
					// id.
					loadQuestionListSuccess(errors);
					dialog.cancel();
				}
			});

			Button btnQuit = (Button) dialog.findViewById(R.id.btnQuit);
			btnQuit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Quitting records totals unless redoing, saves the checkpoint and returns
					// RESULT_OK to the caller.
					if (!redoMode) {
						category.increaseRecord(TestActivity.this, total, total - errors.size());
					}

					saveCheckPoint();
					dialog.cancel();

					setResult(Activity.RESULT_OK);
					finish();
				}
			});
		}
	}

	/**
	 * Stores the category and current question id, which onCreate reads back when started with
	 * fromCheckPoint; it does nothing before any question has loaded.
	 */
	private void saveCheckPoint() {
		if (current != null) {
			CheckPoint cp = new CheckPoint();
			cp.setCategory(category);
			cp.setQuestion(current.getId());
			cp.save(this);
		}
	}

	/**
	 * Runs only when a next question exists; the toast shows while the remind count stays positive
	 * and uses one up per display, but the 3 second timer starts either way.
	 */
	private void notifyToNext() {
		if (index < questionIdList.size() - 1) {
			if (((UPApp) getApplication()).getConfig().getRemindCountDown(this, "notify_next_question") > 0) {
				toast = Toast.makeText(this, "", 3000);
				View view = LayoutInflater.from(this).inflate(R.layout.toast_layout, null);
				toast.setView(view);
				toast.show();
				((UPApp) getApplication()).getConfig().subRemindCountDown(this, "notify_next_question", 1);
			}
			timer.start();
		}
	}

	/**
	 * The tip layout holds several sections; only the one with the given id is made visible, and
	 * the toast is centred.
	 */
	private void showAnswerTip(int visibleLayout) {
		Toast toast = Toast.makeText(this, "", 3000);
		View view = LayoutInflater.from(this).inflate(R.layout.answer_tip_layout, null);
		view.findViewById(visibleLayout).setVisibility(View.VISIBLE);
		toast.setView(view);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Choice.load also runs in the background when the category needs choices, though its return
	 * is not kept here; loadQuestionSuccess loads choices again on the UI thread.
	 */
	class GetQuestionContentTask extends AsyncTask<Integer, Integer, Question> {
		@Override
		protected Question doInBackground(Integer... params) {
			Question question = Question.load((UPApp) getApplication(), params[0]);
			if (category.needToLoadChoice(TestActivity.this) && question != null) {
				Choice.load((UPApp) getApplication(), question);
			}
			return question;
		}

		@Override
		protected void onPostExecute(Question result) {
			super.onPostExecute(result);
			// A null question means the load failed, and loadQuestionFail handles it.
			if (result != null) {
				loadQuestionSuccess(result);
			} else {
				loadQuestionFail();
			}
		}
	}

	/**
	 * A null list means failure and closes the activity; an empty list is handled in
	 * loadQuestionListSuccess.
	 */
	class GetQuestionIdListTask extends AsyncTask<IQuestionCollection, Integer, List<Integer>> {
		@Override
		protected void onPostExecute(List<Integer> result) {
			super.onPostExecute(result);
			if (result != null) {
				loadQuestionListSuccess(result);
			} else {
				loadQuestionListFail();
			}
		}

		@Override
		protected List<Integer> doInBackground(IQuestionCollection... params) {
			return params[0].getQuestionIdList((UPApp) getApplication());
		}
	}
}
