/*
 * Robolectric tests walk the practice flow, from the bank and subject lists through chapters and
 * sections to the question page, and then check the answer counts, folders and check point the app
 * and server keep. The question page is driven through the WebView's JavaScript interface named
 * input, calling check and submit as the page script would, and the current Choice is read from
 * TestActivity's private process field. Other tests cover resuming from the check point in a fresh
 * process, notes, whether the page script and HtmlBuilder assets match the app, and the parsing
 * and judging rules of Question, Choice, Section and CheckPoint on hand-built JSON.
 */
package com.nd.up91;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nd.up91.bus.CacheHelper;
import com.nd.up91.bus.CheckPoint;
import com.nd.up91.bus.Choice;
import com.nd.up91.bus.Course;
import com.nd.up91.bus.MistakeCategory;
import com.nd.up91.bus.Question;
import com.nd.up91.bus.Section;
import com.nd.up91.bus.Subject;
import com.nd.up91.bus.User;
import com.nd.up91.bus.UserNote;
import com.nd.up91.html.HtmlBuilder;
import com.nd.up91.html.WebViewProcess;
import com.nd.up91.p14.R;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PracticeTest extends AppTestSupport {

	private static ListView list(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.lstCategory);
		// Waits until the list has an adapter with at least one row, since lists fill after
		// background loading.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	private static String row(ListView list, int position, int id) {
		// Each call builds a new row view with no view to reuse, so the text read is what the
		// adapter renders at that moment.
		View view = list.getAdapter().getView(position, null, list);
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static WebViewProcess.WebViewInput input(TestActivity test) {
		WebView web = (WebView) test.findViewById(R.id.webTest);
		// Returns the object the app registered on the WebView under the name input, so tests can
		// make the calls the page script makes.
		return (WebViewProcess.WebViewInput) shadowOf(web).getJavascriptInterface("input");
	}

	private static boolean loaded(TestActivity test) {
		// The page counts as loaded once the latest dialog, the loading dialog, is gone or hidden.
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		return loading == null || !loading.isShowing();
	}

	@Test
	public void practiseFromBankToSectionAnswerAndSeeCounts() throws Exception {
		signIn();
		// The folders are fetched first, and no Choice exists for question 1001 before anything is
		// answered.
		MistakeCategory.load(app, false);
		assertNull(Choice.load(app, Question.load(app, 1001)));

		SubjectActivity subjects = launch(SubjectActivity.class, new Intent(app, SubjectActivity.class));
		ListView subjectList = list(subjects);
		assertEquals(View.VISIBLE, subjects.findViewById(R.id.questionTypeGroup).getVisibility());
		assertEquals("历年真题", ((RadioButton) subjects.findViewById(R.id.rbRight)).getText().toString());
		// Opening the subject list caches bank 1 for the current course.
		assertEquals(1, CacheHelper.getInteger(app, CacheHelper.BANK));
		assertEquals("1、会计基础知识", row(subjectList, 0, R.id.txtCategoryName));
		subjectList.performItemClick(null, 0, 0);

		SectionActivity chapters = follow(SectionActivity.class);
		ListView chapterList = list(chapters);
		assertEquals(2, chapterList.getAdapter().getCount());
		// The first chapter starts with none of its four questions done and a rate of 0%.
		assertEquals("已做(0)未做(4)正确率(0%)", row(chapterList, 0, R.id.txtInfo));
		chapterList.performItemClick(null, 0, 0);

		SectionActivity sections = follow(SectionActivity.class);
		ListView sectionList = list(sections);
		// Row 0 of a chapter's sections covers the whole chapter, so the first real section is at
		// position 1.
		assertEquals("本章所有", row(sectionList, 0, R.id.txtCategoryName));
		assertEquals("1、会计的概念", row(sectionList, 1, R.id.txtCategoryName));
		sectionList.performItemClick(null, 1, 1);

		TestActivity test = follow(TestActivity.class);
		// The page receives the chapter's key and its sections' keys joined with semicolons.
		assertEquals("S1-1;S1-1-1;S1-1-2", test.getIntent().getStringExtra("peerSectionKeys"));
		waitFor(() -> "2".equals(((TextView) test.findViewById(R.id.txtCount)).getText().toString()) && loaded(test));
		assertTrue(shadowOf((WebView) test.findViewById(R.id.webTest)).getLastLoadDataWithBaseURL().data.contains("会计的基本职能"));
		// The argument to check is the sub-question index and the option letter joined by an
		// underscore; 0_B selects B on the only sub-question.
		input(test).check("0_B");
		input(test).submit();
		settle();

		test.findViewById(R.id.btnNext).performClick();
		waitFor(() -> "2".equals(((TextView) test.findViewById(R.id.txtIndex)).getText().toString()) && loaded(test));
		input(test).check("0_D");
		input(test).check("0_A");
		input(test).check("0_B");
		// Options chosen in the order D, A, B are kept in letter order, giving ABD.
		assertEquals("ABD", currentChoice(test).getSelected());
		input(test).submit();

		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtResult) != null);
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		// Traced: two answered, one wrong, 1/2 = 50%; the result dialog opens after the last
		// question is submitted.
		assertEquals("您做了 2 题，做错 1 题，正确率为 50％",
				((TextView) result.findViewById(R.id.txtResult)).getText().toString());
		assertEquals(View.VISIBLE, result.findViewById(R.id.btnNextSection).getVisibility());
		result.findViewById(R.id.btnQuit).performClick();
		assertTrue(test.isFinishing());
		// drainPostQueue sends the queued answers so the server's counts below include them.
		drainPostQueue();

		// the counts shown on return, and the stand-in's own counts
		assertEquals("已做(2)未做(0)正确率(50%)", row(sectionList, 1, R.id.txtInfo));
		// Chapter 0's first child is section S1-1-1, reloaded through Subject.load to read the
		// counts the app now holds.
		Section fresh = Subject.load(app).get(0).getSections(app, 1).get(0).getChildren().get(0);
		assertEquals(2, fresh.getUserDone());
		assertEquals(1, fresh.getRight());
		MistakeCategory mistakes = MistakeCategory.load(app, MistakeCategory.ERROR, false);
		List<MistakeCategory> folders = MistakeCategory.load(app, true);
		assertEquals(1, folders.get(1).getCount());
		assertTrue(MistakeCategory.load(app, MistakeCategory.ERROR, true).contains(1001));
		// The mistakes object was fetched before the folder list and holds 1001, not 1002, the
		// question answered by selecting A, B and D.
		assertFalse(mistakes.contains(1002));

		assertEquals("B", Choice.load(app, Question.load(app, 1001)).getSelected());

		// Home unwinds every level to the main screen
		sections.findViewById(R.id.btnHome).performClick();
		// Result 99 passes up one level at a time: the chapter screen receiving 99 sets 99 itself
		// and finishes, and the subject screen receiving it finishes.
		assertEquals(99, shadowOf(sections).getResultCode());
		shadowOf(chapters).receiveResult(new Intent(chapters, SectionActivity.class), 99, null);
		assertEquals(99, shadowOf(chapters).getResultCode());
		assertTrue(chapters.isFinishing());
		shadowOf(subjects).receiveResult(new Intent(subjects, SectionActivity.class), 99, null);
		assertTrue(subjects.isFinishing());

		// the check point resumes the section at the question shown last
		CheckPoint cp = CheckPoint.read(app);
		// The check point holds the last question shown, 1002, and its section S1-1-1.
		assertEquals(1002, cp.getQuestionId());
		assertEquals("S1-1-1", ((Section) cp.getSection()).getKey());

		// a right answer moves on after 3 s, unless the back key opens the result first
		TestActivity next = launch(TestActivity.class, new Intent(app, TestActivity.class).putExtra("Section", "S1-1-2"));
		waitFor(() -> "2".equals(((TextView) next.findViewById(R.id.txtCount)).getText().toString()) && loaded(next));
		input(next).check("0_A");
		input(next).submit();
		settle();
		// After the right answer the back key opens the result first, so after 3 seconds of idling
		// the page still shows question 1 rather than having moved on.
		next.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("1", ((TextView) next.findViewById(R.id.txtIndex)).getText().toString());

		// a course with no bank has nothing to practise
		Course.setCurrentCourse(app, new Course(103, "审计实务"));
		SubjectActivity none = launch(SubjectActivity.class, new Intent(app, SubjectActivity.class));
		waitFor(none::isFinishing);
		assertEquals("加载题库类型失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void subjectiveAndCollectionAnswersThenRedoTheWrongOne() throws Exception {
		signIn();
		// Bank 1 is cached and the sections are loaded in advance, so the question page can find
		// section S1-2 by key without going through the lists.
		CacheHelper.cacheInteger(app, CacheHelper.BANK, 1);
		Subject.load(app).get(0).getSections(app, 1);
		TestActivity test = launch(TestActivity.class, new Intent(app, TestActivity.class).putExtra("Section", "S1-2"));
		waitFor(() -> "2".equals(((TextView) test.findViewById(R.id.txtCount)).getText().toString()) && loaded(test));
		assertEquals(View.VISIBLE, test.findViewById(R.id.btnUnderstand).getVisibility());
		// The first question is subjective; after marking it not understood and submitting, the
		// understand buttons are hidden.
		test.findViewById(R.id.btnDontUnderstand).performClick();
		input(test).submit();
		settle();
		assertEquals(View.GONE, test.findViewById(R.id.btnUnderstand).getVisibility());

		test.findViewById(R.id.btnNext).performClick();
		waitFor(() -> "2".equals(((TextView) test.findViewById(R.id.txtIndex)).getText().toString()) && loaded(test));
		input(test).check("0_B");
		input(test).submit();
		// Submitting a two-part question with only part 0 answered is refused, and the toast
		// numbers the missing part from 1.
		assertEquals("问题 2 没有作答", ShadowToast.getTextOfLatestToast());
		input(test).check("1_C");
		input(test).check("1_A");
		input(test).submit();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtResult) != null);
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您做了 2 题，做错 1 题，正确率为 50％", ((TextView) result.findViewById(R.id.txtResult)).getText().toString());
		// Redo keeps only the wrong question: 1005, the subjective one marked not understood.
		result.findViewById(R.id.btnRedo).performClick();
		waitFor(() -> "1".equals(((TextView) test.findViewById(R.id.txtCount)).getText().toString()) && loaded(test));
		assertEquals(1005, currentChoice(test).getQuestion().getId());
	}

	private static Choice currentChoice(TestActivity test) throws Exception {
		// Reads TestActivity's private process field by reflection; renaming that field makes
		// getDeclaredField throw NoSuchFieldException.
		java.lang.reflect.Field f = TestActivity.class.getDeclaredField("process");
		f.setAccessible(true);
		return ((WebViewProcess) f.get(test)).getCurrentChoice();
	}

	@Test
	public void resumeFromCheckPointAfterRestart() throws Exception {
		signIn();
		SubjectActivity subjects = launch(SubjectActivity.class, new Intent(app, SubjectActivity.class));
		list(subjects);
		// Before anything is saved there is no check point, so resume only shows a toast.
		subjects.findViewById(R.id.btnResume).performClick();
		assertEquals("找不到上次作答的记录", ShadowToast.getTextOfLatestToast());

		Subject.load(app).get(0).getSections(app, 1);
		// The check point is saved at question 1004 of S1-1-2 before freshProcess, so only the
		// stored record carries over to the new process.
		Section.load(app, "S1-1-2").save(app, 1004);
		freshProcess();
		signIn();
		// screens whose subject or section the new process has not loaded close
		SectionActivity gone = launch(SectionActivity.class, new Intent(app, SectionActivity.class).putExtra("Subject", "S1"));
		waitFor(gone::isFinishing);
		assertEquals("加载分类失败", ShadowToast.getTextOfLatestToast());
		// The question page closes during launch, so isFinishing is checked at once, with no
		// waiting.
		assertTrue(launch(TestActivity.class, new Intent(app, TestActivity.class).putExtra("Section", "S1-1-2")).isFinishing());
		assertEquals("无法获取题目列表", ShadowToast.getTextOfLatestToast());
		SubjectActivity restarted = launch(SubjectActivity.class, new Intent(app, SubjectActivity.class));
		list(restarted);
		restarted.findViewById(R.id.btnResume).performClick();
		TestActivity test = follow(TestActivity.class);
		// Resume opens S1-1-2 at position 2, the saved question 1004.
		waitFor(() -> "2".equals(((TextView) test.findViewById(R.id.txtIndex)).getText().toString()) && loaded(test));
		assertEquals("会计核算方法", ((TextView) test.findViewById(R.id.txtCategoryName)).getText().toString());
		assertTrue(shadowOf((WebView) test.findViewById(R.id.webTest)).getLastLoadDataWithBaseURL().data.contains("记账方法"));

		// the answer time counts one tick at the start and one a second, on the question shown
		test.findViewById(R.id.btnPrev).performClick();
		waitFor(() -> "1".equals(((TextView) test.findViewById(R.id.txtIndex)).getText().toString()) && loaded(test));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		input(test).check("0_B");
		input(test).submit();
		settle();
		// Traced: one tick at start plus one per second over the 3 idle seconds gives 4.
		assertEquals(4, currentChoice(test).getCountDown());

		// redo after a resumed start begins with the first wrong question
		test.findViewById(R.id.btnNext).performClick();
		waitFor(() -> "2".equals(((TextView) test.findViewById(R.id.txtIndex)).getText().toString()) && loaded(test));
		test.findViewById(R.id.btnUnderstand).performClick();
		input(test).submit();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnRedo) != null);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnRedo).performClick();
		waitFor(() -> "1".equals(((TextView) test.findViewById(R.id.txtCount)).getText().toString()) && loaded(test));
		// Question 1003, answered B, was wrong and 1004 was marked understood, so redo holds only
		// 1003.
		assertEquals(1003, currentChoice(test).getQuestion().getId());
	}

	@Test
	public void notesArePostedAndReadByOthers() throws Exception {
		signIn();
		NoteActivity mine = launch(NoteActivity.class, new Intent(app, NoteActivity.class).putExtra("Question", 1001));
		settle();
		((TextView) mine.findViewById(R.id.txtMyNote)).setText("    ");
		mine.findViewById(R.id.btnCommit).performClick();
		assertEquals("请输入笔记内容", ShadowToast.getTextOfLatestToast());
		((TextView) mine.findViewById(R.id.txtMyNote)).setText("核算和监督是基本职能");
		// 130 matches 140 minus the ten characters of the note.
		assertEquals("130", ((TextView) mine.findViewById(R.id.txtContentSize)).getText().toString());
		mine.findViewById(R.id.btnCommit).performClick();
		waitFor(mine::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

		NoteActivity again = launch(NoteActivity.class, new Intent(app, NoteActivity.class).putExtra("Question", 1001));
		waitFor(() -> ((TextView) again.findViewById(R.id.txtMyNote)).getText().length() > 0);
		((TextView) again.findViewById(R.id.txtMyNote)).setText("改过的笔记");
		((RadioButton) again.findViewById(R.id.rbOthersNote)).setChecked(true);
		// Switching to others' notes shows the hint; switching back must keep the unsaved edit
		// rather than reload the stored note.
		waitFor(() -> again.findViewById(R.id.txtHint).getVisibility() == View.VISIBLE);
		// back on the own note the edit is still there
		((RadioButton) again.findViewById(R.id.rbMyNote)).setChecked(true);
		settle();
		assertEquals("改过的笔记", ((TextView) again.findViewById(R.id.txtMyNote)).getText().toString());

		User author = app.getCurrentUser();
		// A second signIn gives a new current user, and author keeps the first one so the listed
		// note can be matched to its writer.
		signIn();
		NoteActivity others = launch(NoteActivity.class, new Intent(app, NoteActivity.class).putExtra("Question", 1001).putExtra("mode", 2));
		ListView notes = (ListView) others.findViewById(R.id.lstOthersNote);
		waitFor(() -> notes.getAdapter() != null);
		// The one note listed is the one submitted first; the later edit was never committed.
		assertEquals(1, notes.getAdapter().getCount());
		assertEquals(author.getNickName(), ((UserNote) notes.getAdapter().getItem(0)).getUserNickName());
		assertEquals("核算和监督是基本职能", ((UserNote) notes.getAdapter().getItem(0)).getContent());
	}

	@Test
	public void questionPageScriptDefinesWhatTheAppCalls() throws Exception {
		InputStream in = app.getAssets().open("js.js");
		// The \A delimiter matches only at the start of input, so next() returns the whole script.
		String js = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		for (String name : Arrays.asList("check", "check_radio", "submit", "loaded", "showReason", "showFlag", "hideFlag",
				"switchToViewMode", "markCorrect", "markIncorrect", "markOptionSelect", "getScrollInfo"))
			assertTrue(name, js.contains("function " + name + "("));
		Matcher calls = Pattern.compile("input\\.(\\w+)\\(").matcher(js);
		while (calls.find())
			WebViewProcess.WebViewInput.class.getMethod(calls.group(1), callArgs(calls.group(1)));
		for (java.lang.reflect.Field f : HtmlBuilder.class.getFields())
			app.getAssets().open(((String) f.get(null)).substring("file:///android_asset/".length())).close();
	}

	private static Class<?>[] callArgs(String method) {
		// Parameter types for the page's calls: recordScrollInfo takes two ints, check and uncheck
		// take one String, and the rest take none.
		return method.equals("recordScrollInfo") ? new Class<?>[] { int.class, int.class }
				: method.equals("check") || method.equals("uncheck") ? new Class<?>[] { String.class } : new Class<?>[0];
	}

	private static Question question(int type, String content, String answers) throws Exception {
		// Builds a question as the server sends it: id 7, catalog S1, the type code inside a JSON
		// string, and the answers as a JSON array string.
		return Question.from(new JSONObject().put("Id", 7).put("AllKnowledgeCatalogCodes", "S1")
				.put("QuestionTypeStructure", new JSONObject().put("TypeCode", type).toString())
				.put("Structure", answers).put("Content", content).put("Explanation", ""));
	}

	@Test
	public void questionFromReadsEveryType() throws Exception {
		// The {题号} marker is dropped, the body is the text before <br/>, and each table cell
		// becomes an option.
		Question single = question(10, "{题号}题干<br/><table><tr><td>A. 一</td><td>B. 二</td></tr></table>",
				"[{\"Answer\":\"A\",\"MultipleChoice\":0}]");
		assertEquals("题干", single.getBody());
		assertArrayEquals(new String[] { "A. 一", "B. 二" }, single.getOptions());
		assertEquals(10, single.getType());
		Question multi = question(10, "x<br/><table><tr><td>A</td></tr></table>", "[{\"Answer\":\"AB\",\"MultipleChoice\":true}]");
		// Type 10 with MultipleChoice true is read as type 15; MultipleChoice is given as 0 or
		// false in the other cases.
		assertEquals(15, multi.getType());
		Question no = question(70, "x", "[{\"Answer\":\"错\",\"MultipleChoice\":false}]");
		assertArrayEquals(new String[] { "对", "错" }, no.getOptions());
		// For type 70 the options are the two fixed strings, and the answer 错, the second option,
		// maps to B.
		assertEquals("B", no.getAnswer());
		assertTrue(question(20, "x", "[{\"Answer\":\"借贷\",\"MultipleChoice\":false}]").isSubjective());
		Question collection = question(40, "{题号}材料1）.（单选）问一<br/><table><tr><td>A</td><td>B</td></tr></table>"
				+ "2）.（多选）问二<br/><table><tr><td>A</td><td>B</td></tr></table>",
				"[{\"Answer\":\"B\",\"MultipleChoice\":false},{\"Answer\":\"AB\",\"MultipleChoice\":true}]");
		// A type-40 question splits into children at each numbered part; the body is the text
		// before the first part, and each child body starts with its number.
		assertEquals("材料", collection.getBody());
		assertEquals(2, collection.getChildren().size());
		assertEquals("1、问一", collection.getChildren().get(0).getBody());
		assertEquals(15, collection.getChildren().get(1).getType());
		// Text that is not JSON in Structure makes from return null.
		assertNull(question(10, "x", "not json"));
	}

	@Test
	public void choiceKeepsOrderAndJudgesSubChoices() throws Exception {
		Choice multi = new Choice(question(15, "x<br/><table><tr><td>A</td></tr></table>", "[{\"Answer\":\"ACD\",\"MultipleChoice\":true}]"));
		multi.choose('D');
		multi.choose('A');
		multi.choose('C');
		// Letters chosen as D, A, C are kept sorted, so the selection equals the answer ACD;
		// removing C makes it wrong.
		assertEquals("ACD", multi.getSelected());
		assertTrue(multi.isCorrect());
		multi.unselect('C');
		assertFalse(multi.isCorrect());

		Question q = question(40, "s1）.（单选）a<br/><table><tr><td>A</td></tr></table>2）.（单选）b<br/><table><tr><td>A</td></tr></table>",
				"[{\"Answer\":\"A\",\"MultipleChoice\":false},{\"Answer\":\"B\",\"MultipleChoice\":false}]");
		Choice whole = new Choice(q);
		whole.getChoice(q.getChildren().get(0)).choose('A');
		// A collection choice stays empty until every child has an answer.
		assertTrue(whole.isEmpty());
		whole.getChoice(q.getChildren().get(1)).choose('A');
		assertFalse(whole.isEmpty());
		assertFalse(whole.isCorrect());
		whole.getChoice(q.getChildren().get(1)).choose('B');
		// On a single-choice child, choosing B replaces A, so both children now match their
		// answers.
		assertTrue(whole.isCorrect());
	}

	@Test
	public void sectionCountsFollowTheExerciseMode() throws Exception {
		signIn();
		CacheHelper.cacheInteger(app, CacheHelper.BANK, 1);
		// Section 1 of subject 0 is S1-2, holding questions 1005 and 1006.
		Section section = Subject.load(app).get(0).getSections(app, 1).get(1);
		assertEquals(Arrays.asList(1005, 1006), section.getQuestionIdList(app));
		assertFalse(section.needToLoadChoice(app));
		// In the default exercise mode no choices are loaded and increaseRecord(2, 1) adds 2 done
		// and 1 right.
		section.increaseRecord(app, 2, 1);
		assertEquals(2, section.getUserDone());
		assertEquals(1, section.getRight());

		CacheHelper.cacheInteger(app, CacheHelper.EXERCISEMODE, 1);
		assertTrue(section.needToLoadChoice(app));
		// Traced: in mode 1 adding 1 right raises right from 1 to 2; in mode 2 increaseRecord(2,
		// 1) brings right back to 1 while done stays 2.
		section.increaseRecord(app, 1, 1);
		assertEquals(2, section.getRight());
		CacheHelper.cacheInteger(app, CacheHelper.EXERCISEMODE, 2);
		section.increaseRecord(app, 2, 1);
		assertEquals(1, section.getRight());
		assertEquals(2, section.getUserDone());

		// the stand-in lists wrong and right answers by mode
		app.getServer().doCommand(org.scribe.model.Verb.POST, "/Handler/ApiHandler.ashx?action=answer-save", new JSONObject()
				.put("userid", app.getCurrentUser().getUserID()).put("courseid", "101").put("questionid", 1006).put("result", 10));
		CacheHelper.cacheInteger(app, CacheHelper.EXERCISEMODE, 1);
		assertEquals(Arrays.asList(1006), section.getQuestionIdList(app));
		CacheHelper.cacheInteger(app, CacheHelper.EXERCISEMODE, 0);
		assertEquals(Arrays.asList(1005), section.getQuestionIdList(app));
	}

	@Test
	public void checkPointKeepsTheLastSaved() throws Exception {
		signIn();
		Subject.load(app).get(0).getSections(app, 1);
		Section.load(app, "S1-2").save(app, 1005);
		assertEquals(1005, CheckPoint.read(app).getQuestionId());
		// Saving a folder position after a section position replaces it, so the check point holds
		// the folder and question 1001.
		MistakeCategory.load(app, MistakeCategory.ERROR, false).save(app, 1001);
		CheckPoint cp = CheckPoint.read(app);
		assertTrue(cp.getSection() instanceof MistakeCategory);
		assertEquals(1001, cp.getQuestionId());
	}
}
