/*
 * Robolectric tests drive the main tabs, the mistake and favourite folders, feedback, the More
 * list, options menus, night mode and self-update against the server behind app.getServer(). Most
 * tests sign in first, then seed server state with direct server commands such as putInFolder,
 * launch a screen, and wait with waitFor or settle for background work before asserting. Launched
 * activities are read back through nextStarted, follow or the shadow's started intents, and
 * dialogs and toasts are read through the Robolectric shadows. The last test checks Config, the
 * per-course CacheHelper keys, Util.FormatFileSize and the cache-only MistakeCategory look-up
 * without any UI.
 */
package com.nd.up91;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.nd.up91.bus.CacheHelper;
import com.nd.up91.bus.ChoicePostQueue;
import com.nd.up91.bus.Config;
import com.nd.up91.bus.Course;
import com.nd.up91.bus.MistakeCategory;
import com.nd.up91.bus.Protocol;
import com.nd.up91.bus.Question;
import com.nd.up91.bus.ShortCutCreater;
import com.nd.up91.bus.User;
import com.nd.up91.common.Util;
import com.nd.up91.p14.R;
import com.nd.up91.tool.SoundPlayer;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.scribe.model.Verb;

public class MainScreenTest extends AppTestSupport {

	/**
	 * Saves a question into a folder by calling the server's SAVE_MISTAKE command directly,
	 * bypassing the app, so course 101 holds that folder entry before a screen loads it; the
	 * current user must already be signed in, because getCurrentUser() supplies the user id.
	 */
	private void putInFolder(int questionId, int folder) throws Exception {
		app.getServer().doCommand(Verb.POST, Protocol.Commands.SAVE_MISTAKE, new JSONObject().put("userid", app.getCurrentUser().getUserID())
				.put("courseid", "101").put("questionid", questionId).put("errortype", folder));
	}

	private MainActivity main() {
		// settle() after the launch lets the start-up work run, such as loading the folders,
		// before the caller asserts on the tabs.
		MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
		settle();
		return main;
	}

	/** The host's part: starts a tab's activity with MainActivity as its parent. */
	private <T extends Activity> T tab(MainActivity main, Class<T> cls) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, new Intent(main, cls));
		// The parent is set on the shadow before setup(), so that any getParent() call during
		// onCreate already sees MainActivity.
		shadowOf(controller.get()).setParent(main);
		return controller.setup().get();
	}

	/**
	 * The favourite is put into its folder before MainActivity starts, so the cache-only look-up
	 * below can find it only if start-up loaded the folders.
	 */
	@Test
	public void mainShowsTabsAndHomeMenu() throws Exception {
		signIn();
		putInFolder(1002, MistakeCategory.FAVOUR);
		MainActivity main = main();
		TabHost tabs = main.getTabHost();
		// Tab specs are found by tag through the TabHost shadow; the advice tab is checked by its
		// indicator view, the more tab by the intent it launches, and the home tab by its content
		// view.
		View advice = shadowOf(shadowOf(tabs).getSpecByTag("advice")).getIndicatorAsView();
		assertEquals("意见反馈", ((TextView) advice.findViewById(R.id.title)).getText().toString());
		assertEquals(MoreActivity.class.getName(),
				shadowOf(shadowOf(tabs).getSpecByTag("more")).getContentAsIntent().getComponent().getClassName());
		View home = shadowOf(shadowOf(tabs).getSpecByTag("home")).getContentView();
		assertEquals("会计基础", ((TextView) home.findViewById(R.id.txtTitle)).getText().toString());
		// the folders were loaded at start, for the question page's cache-only look-ups
		assertTrue(MistakeCategory.load(null, MistakeCategory.FAVOUR, true).contains(1002));

		home.findViewById(R.id.btnQuickPractice).performClick();
		assertEquals(SubjectActivity.class.getName(), nextStarted().getComponent().getClassName());
		home.findViewById(R.id.btnQuestionCollection).performClick();
		assertEquals(MistakeCategoryActivity.class.getName(), nextStarted().getComponent().getClassName());
		home.findViewById(R.id.btnNotify).performClick();
		// The notify dialog appears after background work, so the test polls for it instead of
		// asserting right after the click.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		TextView message = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtMessage);
		assertTrue(message.getText().toString().contains("系统维护"));
	}

	/**
	 * Covers the folder list, opening the mistakes folder in review mode, a refused upload from
	 * the post queue, and a favourite set on the question page reaching the server.
	 */
	@Test
	public void mistakesAndFavouritesOpenPracticeAndReview() throws Exception {
		signIn();
		putInFolder(1001, MistakeCategory.ERROR);
		MistakeCategoryActivity folders = launch(MistakeCategoryActivity.class, new Intent(app, MistakeCategoryActivity.class));
		ListView list = (ListView) folders.findViewById(R.id.lstCategory);
		waitFor(() -> list.getAdapter() != null);
		// Three folders are listed; position 1 is the mistakes folder, holding the one question
		// seeded above, and position 0 shows the last-refresh line.
		assertEquals(3, list.getAdapter().getCount());
		View mistakes = list.getAdapter().getView(1, null, list);
		assertEquals("我的错题", ((TextView) mistakes.findViewById(R.id.txtCategoryName)).getText().toString());
		assertEquals("1", ((TextView) mistakes.findViewById(R.id.txtTotal)).getText().toString());
		assertTrue(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtLastRefresh)).getText().toString().startsWith("最后刷新："));

		mistakes.findViewById(R.id.btnView).performClick();
		Intent review = shadowOf(folders).getNextStartedActivityForResult().intent;
		// The default of 1 passed to getIntExtra differs from the expected 2, so the assertion
		// fails if the extra is missing.
		assertEquals(2, review.getIntExtra("Mode", 1));
		TestActivity test = launch(TestActivity.class, review);
		waitFor(() -> "1".equals(((TextView) test.findViewById(R.id.txtCount)).getText().toString()));
		settle();
		// In review mode the question page hides submit and shows the note button.
		assertEquals(View.GONE, test.findViewById(R.id.btnSubmit).getVisibility());
		assertEquals(View.VISIBLE, test.findViewById(R.id.btnNote).getVisibility());

		// a folder change the stand-in refuses ends the upload instead of retrying it forever
		Course.setCurrentCourse(app, null);
		ChoicePostQueue.getInstance(app).push(Question.load(app, 1001));
		drainPostQueue();
		Course.setCurrentCourse(app, new Course(101, "会计基础"));

		// a favourite marked on the question page reaches the stand-in
		((CheckBox) test.findViewById(R.id.chkFavour)).setChecked(true);
		assertEquals("已加入我的收藏", ShadowToast.getTextOfLatestToast());
		drainPostQueue();
		// Folder position 2 is the favourites folder; its count of 1 comes from the fresh fetch
		// after the queue was drained.
		assertEquals(1, MistakeCategory.load(app, true).get(2).getCount());
	}

	@Test
	public void feedbackCountsCharactersAndPosts() throws Exception {
		signIn();
		AdviceActivity advice = launch(AdviceActivity.class, new Intent(app, AdviceActivity.class));
		// A commit with empty text is refused with a toast before anything is sent.
		advice.findViewById(R.id.btnCommit).performClick();
		assertEquals("请输入建议内容", ShadowToast.getTextOfLatestToast());
		TextView text = (TextView) advice.findViewById(R.id.txtAdvice);
		text.setText("  题目很好 ");
		// 196 matches 200 minus the four characters left once the leading and trailing spaces of
		// the entered text are trimmed.
		assertEquals("196", ((TextView) advice.findViewById(R.id.txtContentSize)).getText().toString());
		((TextView) advice.findViewById(R.id.txtQQ)).setText("13800001111");
		advice.findViewById(R.id.btnCommit).performClick();
		// Once the post succeeds the text field is cleared; the test waits for that and then reads
		// the last suggestion the server received.
		waitFor(() -> text.getText().length() == 0);
		assertEquals("您的建议已经提交，谢谢！", ShadowToast.getTextOfLatestToast());
		List<JSONObject> received = server.suggestions();
		assertEquals("13800001111", received.get(received.size() - 1).getString("contact"));
	}

	@Test
	public void moreShareShortcutSoundAboutAndLogout() throws Exception {
		// The user is saved so that the later logout can be shown to remove the stored user, with
		// User.read returning null.
		signIn();
		app.getCurrentUser().save(app);
		MainActivity main = main();
		MoreActivity more = tab(main, MoreActivity.class);
		ListView items = (ListView) more.findViewById(R.id.moreListView);
		// Row 0 of the More list is disabled, so the item clicks below start at position 1;
		// performItemClick gets the same value as position and id.
		assertFalse(items.getAdapter().isEnabled(0));

		items.performItemClick(null, 1, 1);
		ShareActivity share = follow(ShareActivity.class);
		// ShareActivity opens a chooser whose wrapped intent carries the share text, which
		// includes the current course name, and then finishes itself.
		Intent chooser = nextStarted();
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("会计基础"));
		assertTrue(share.isFinishing());

		items.performItemClick(null, 2, 2);
		// Row 2 sends the shortcut-install broadcast, whose shortcut intent targets
		// SplashActivity.
		Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(ShortCutCreater.ACTION_INSTALL_SHORTCUT, shortcut.getAction());
		assertEquals(SplashActivity.class.getName(),
				((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());

		items.performItemClick(null, 3, 3);
		// Row 3 checks the version; the server reports nothing newer here, so only the up-to-date
		// toast appears.
		waitFor(() -> "您使用的已经是最新版本了".equals(ShadowToast.getTextOfLatestToast()));

		items.performItemClick(null, 4, 4);
		settle();
		// Row 4 shows traffic figures in a dialog when the device supports traffic stats and a
		// toast otherwise, so either outcome is accepted.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != null
				? shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("发送流量:")
				: "该设备不支持流量统计。".equals(ShadowToast.getTextOfLatestToast()));

		assertFalse(SoundPlayer.getInstance(app).isSoundOn());
		// Row 5 carries the sound checkbox; it is read from a freshly built row view, and checking
		// it turns SoundPlayer on.
		CheckBox sound = (CheckBox) items.getAdapter().getView(5, null, items).findViewById(R.id.chkListViewItem);
		sound.setChecked(true);
		assertTrue(SoundPlayer.getInstance(app).isSoundOn());

		items.performItemClick(null, 6, 6);
		AboutActivity about = follow(AboutActivity.class);
		assertTrue(((TextView) about.findViewById(R.id.txtContent_about)).getText().length() > 0);
		about.findViewById(R.id.btnSure_about).performClick();
		assertTrue(about.isFinishing());

		// Row 8 is logout; confirming it clears the stored user, sets result 99 on MainActivity
		// and finishes the More tab.
		items.performItemClick(null, 8, 8);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertNull(User.read(app));
		assertEquals(99, shadowOf(main).getResultCode());
		assertTrue(more.isFinishing());
	}

	/**
	 * Covers the options menu shared by the screens: full screen, which lasts across activities,
	 * the brightness and network settings, and the night and day items on the question page.
	 */
	@Test
	public void optionsMenuKeepsFullScreenAndOpensSettings() throws Exception {
		signIn();
		SubjectActivity subjects = launch(SubjectActivity.class, new Intent(app, SubjectActivity.class));
		RoboMenu menu = new RoboMenu(subjects);
		// The menu is created and prepared by hand on a RoboMenu so item visibility can be read as
		// the screen sets it.
		subjects.onCreateOptionsMenu(menu);
		subjects.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.item_fullscreen).isVisible());
		assertFalse(menu.findItem(R.id.item_about).isVisible());
		shadowOf(subjects).clickMenuItem(R.id.item_fullscreen);
		assertTrue((subjects.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		NoteActivity next = launch(NoteActivity.class, new Intent(app, NoteActivity.class));
		// A NoteActivity launched afterwards is also full screen, so the setting outlives the
		// activity where it was chosen.
		assertTrue((next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		shadowOf(subjects).clickMenuItem(R.id.item_brightness);
		// Brightness is opened for a result and network settings without one, so each is read from
		// a different shadow queue.
		assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(subjects).getNextStartedActivityForResult().intent.getAction());
		shadowOf(subjects).clickMenuItem(R.id.item_network_setting);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(subjects).getNextStartedActivity().getAction());

		// night and day on the question page
		TestActivity test = launch(TestActivity.class, new Intent(app, TestActivity.class).putExtra("Mistake", 20));
		RoboMenu testMenu = new RoboMenu(test);
		test.onCreateOptionsMenu(testMenu);
		test.onPrepareOptionsMenu(testMenu);
		// With night mode off, only the night item is visible on the question page.
		assertFalse(testMenu.findItem(R.id.item_day_mode_setting).isVisible());
		assertTrue(testMenu.findItem(R.id.item_night_mode_setting).isVisible());
	}

	@Test
	public void nightModeReloadsThePageWithTheNightStyle() throws Exception {
		signIn();
		// The mistake is seeded and the folders fetched, so the question page opened with the
		// Mistake extra has a question to show.
		putInFolder(1001, MistakeCategory.ERROR);
		MistakeCategory.load(app, false);
		TestActivity test = launch(TestActivity.class, new Intent(app, TestActivity.class).putExtra("Mistake", 20));
		WebView web = (WebView) test.findViewById(R.id.webTest);
		// The page must have loaded its HTML once before the switch, so the reload after the night
		// item can be seen as a new load.
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		RoboMenu menu = new RoboMenu(test);
		test.onCreateOptionsMenu(menu);
		test.onPrepareOptionsMenu(menu);
		((org.robolectric.fakes.RoboMenuItem) menu.findItem(R.id.item_night_mode_setting)).click();
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("style_night.css"));
		// Choosing night mode both reloads the page with the night stylesheet and stores
		// night_mode in the sys_config preferences.
		assertTrue(app.getSharedPreferences("sys_config", Context.MODE_PRIVATE).getBoolean("night_mode", false));
	}

	@Test
	public void selfUpdateDownloadsAndOpensTheInstaller() throws Exception {
		signIn();
		// With the server reporting version 2, the update check finds a newer version and offers
		// it.
		server.setNewestVersion(2);
		SubjectActivity subjects = launch(SubjectActivity.class, new Intent(app, SubjectActivity.class));
		shadowOf(subjects).clickMenuItem(R.id.item_checkupdate);
		assertEquals("正在检查更新，请稍候...", ShadowToast.getTextOfLatestToast());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "检查到新版本，是否更新？".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// The offer dialog is built on the SubjectActivity context, not on the application.
		assertSame(subjects, ((ContextWrapper) offer.getContext()).getBaseContext());
		// The neutral button starts the download: a notification is posted and UpdateAPKService is
		// started.
		offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("正在下载新版本", String.valueOf(shadowOf(nm).getNotification(0).tickerText));
		assertNotNull(shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(UpdateAPKService.class.getName(), service.getComponent().getClassName());

		// External storage is marked as mounted so the service has a download path under
		// getSdCardPath().
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UpdateAPKService download = Robolectric.buildService(UpdateAPKService.class, service).create().get();
		download.onStart(service, 1);
		File apk = new File(download.getSdCardPath(), "p14.apk");
		// A one-element array carries the started intent out of the lambda, because a lambda
		// cannot assign a local variable of the enclosing method.
		Intent[] installer = new Intent[1];
		waitFor(() -> (installer[0] = nextStarted()) != null);
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		assertTrue(apk.length() >= 8192);
		// After the download exactly one notification remains, and the installer intent carries
		// the package-archive MIME type.
		assertEquals(1, shadowOf(nm).size());

		// a package path that is not a web address ends the service
		Intent local = new Intent(service).putExtra("apkPath", "ftp://localhost/update/p14");
		UpdateAPKService none = Robolectric.buildService(UpdateAPKService.class, local).create().get();
		none.onStart(local, 2);
		waitFor(() -> shadowOf(none).isStoppedBySelf());
	}

	@Test
	public void rulesOfConfigCacheSizesAndFolders() throws Exception {
		Config config = app.getConfig();
		assertEquals(5, config.getRemindCountDown(app, "tip"));
		config.subRemindCountDown(app, "tip", 5);
		config.subRemindCountDown(app, "tip", 1);
		config.subRemindCountDown(app, "tip", 1);
		// Traced: the countdown starts at 5, subtracting 5 gives 0, subtracting 1 gives -1, and a
		// further 1 leaves it at -1.
		assertEquals(-1, config.getRemindCountDown(app, "tip"));
		assertEquals("http://127.0.0.1:8091", config.API_URL);
		assertFalse(config.IS_PACKET);

		// Cache keys are prefixed with the current course id, giving nullBank with no course and
		// 101Bank for course 101; after switching to course 102 the bank reads -1 because nothing
		// is stored under 102's key.
		assertEquals("nullBank", CacheHelper.getKey(CacheHelper.BANK));
		Course.setCurrentCourse(app, new Course(101, "会计基础"));
		CacheHelper.cacheInteger(app, CacheHelper.BANK, 2);
		assertEquals("101Bank", CacheHelper.getKey(CacheHelper.BANK));
		assertEquals(101, CacheHelper.getInteger(app, CacheHelper.CURRENTCOURSE));
		Course.setCurrentCourse(app, new Course(102, "经济法基础"));
		assertEquals(-1, CacheHelper.getInteger(app, CacheHelper.BANK));

		// Traced values: 1023 stays in bytes, 1536/1024 = 1.5 KB, 1048576/1024 = 1024 stays in KB,
		// and 2147483648 = 2 × 1024³ is shown as 2.00 GB.
		assertEquals("1023.00 bytes", Util.FormatFileSize(1023));
		assertEquals("1.50 KB", Util.FormatFileSize(1536));
		assertEquals("1024.00 KB", Util.FormatFileSize(1048576));
		assertEquals("2.00 GB", Util.FormatFileSize(2147483648L));

		// a cache-only look-up never fetches, and a later one that may fetch still does
		signIn();
		putInFolder(1001, MistakeCategory.ERROR);
		MistakeCategory none = MistakeCategory.load(app, MistakeCategory.ERROR, true);
		assertFalse(none.contains(1001));
		// Only after a fetching look-up, or the folder list fetch, does the cache-only look-up see
		// the question posted above.
		assertTrue(MistakeCategory.load(app, MistakeCategory.ERROR, false).contains(1001));
		List<MistakeCategory> fetched = MistakeCategory.load(app, true);
		assertNotNull(fetched);
		assertTrue(MistakeCategory.load(app, MistakeCategory.ERROR, true).contains(1001));

		// a packet whose detail the stand-in refuses leaves no folders to load at start
		config.IS_PACKET = true;
		config.PACKET_ID = "9";
		// No assertion follows; the test only needs this call to return without throwing when the
		// packet detail is refused.
		MistakeCategory.load(app);
	}
}
