/*
 * Drives the app's start-up and sign-in screens under Robolectric, from the splash screen opened
 * by the launcher intent through the help guide, the update offer, the login and registration
 * forms and the loading screen, to the main screen. Each test starts one activity with launch or
 * startFromLauncher, then uses follow to get the next screen as the given class. It uses waitFor
 * where a step only shows after a reply from the server. Tests that sign in first register an
 * account with User.Register, and some change app.getConfig() fields (COURSE_ID, IS_PACKET) before
 * starting. Preferences written during a test, such as SysInfo and userinfo, are still there for a
 * later launcher start in the same test.
 */
package com.nd.up91;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.up91.bus.Course;
import com.nd.up91.bus.User;
import com.nd.up91.p14.R;
import com.nd.up91.widget.ScrollLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartAndSignInTest extends AppTestSupport {

	/**
	 * Resolves the launcher entry through the package manager and puts its class name on the
	 * intent, so the splash screen gets the intent the home screen would send; resolveActivity
	 * gives null when no activity answers MAIN/LAUNCHER, and the test then stops with a
	 * NullPointerException.
	 */
	private SplashActivity startFromLauncher() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		launcher.setClassName(app, app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
		return launch(SplashActivity.class, launcher);
	}

	/**
	 * A down at x=300 and an up at x=20 fifty milliseconds later, with no move events between, is
	 * a 280-pixel drag to the left; the first test expects each one to move the ScrollLayout on by
	 * one page.
	 */
	private static void swipeLeft(ScrollLayout layout) {
		long t = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 100, 0));
	}

	/**
	 * findViewById must give a TextView here: a missing id ends in a NullPointerException, and
	 * another view type in a ClassCastException.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Sets the text directly, with no key events or focus change.
	 */
	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/**
	 * On a first start the guide has three pages, and the first swipe scrolls by exactly one page
	 * width. The third swipe, past the last page, finishes the guide with result code 1. Once the
	 * splash screen has that result it moves on to login and finishes, and a second launcher start
	 * goes straight to login, so the guide is shown only once.
	 */
	@Test
	public void firstStartShowsGuideOnceThenSignIn() {
		SplashActivity splash = startFromLauncher();
		HelpGuideActivity guide = follow(HelpGuideActivity.class);
		ScrollLayout pages = (ScrollLayout) guide.findViewById(R.id.scrollLayout);
		assertEquals(3, pages.getChildCount());
		// A zero width would let the scroll check below pass as 0 equals 0 without any scrolling.
		assertTrue(pages.getWidth() > 0);
		swipeLeft(pages);
		assertEquals(pages.getWidth(), pages.getScrollX());
		swipeLeft(pages);
		// After two swipes the third page shows, and the guide must stay open.
		assertFalse(guide.isFinishing());
		swipeLeft(pages);
		assertTrue(guide.isFinishing());
		assertEquals(1, shadowOf(guide).getResultCode());

		// receiveResult matches this intent to the request the splash screen started for the guide
		// and calls its onActivityResult with result code 1 and no data.
		shadowOf(splash).receiveResult(new Intent(splash, HelpGuideActivity.class), 1, null);
		follow(LoginActivity.class);
		assertTrue(splash.isFinishing());

		startFromLauncher();
		follow(LoginActivity.class);
	}

	/**
	 * With the server offering version 2, the update question appears only after the version list
	 * arrives, so the test waits for it; answering no and cancelling both go on to the guide.
	 */
	@Test
	public void newerVersionIsOfferedAndEitherAnswerGoesOn() {
		server.setNewestVersion(2);
		startFromLauncher();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检查到新版本，是否更新？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		follow(HelpGuideActivity.class);

		// the back key dismisses the offer as "否" does
		startFromLauncher();
		// The first dialog stays the latest one until the second start shows its own offer, so
		// waiting for any dialog would return at once with the old one.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		follow(HelpGuideActivity.class);
	}

	/**
	 * The empty form fails on the account first, then on the password. The registration screen is
	 * started for a result, and its result, code 10 with username and password extras, fills the
	 * form. Sign-in then hands the credentials on to LoadLoginActivity and finishes the form.
	 */
	@Test
	public void loginFormChecksFieldsAndHandsOn() {
		LoginActivity login = launch(LoginActivity.class, new Intent(app, LoginActivity.class));
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("帐号不能为空", ShadowToast.getTextOfLatestToast());

		type(login, R.id.txtUserName, "a@mail.example");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());

		login.findViewById(R.id.btnRegister).performClick();
		Intent register = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
		shadowOf(login).receiveResult(register, 10, new Intent().putExtra("username", "new@mail.example").putExtra("password", "secret12"));
		assertEquals("new@mail.example", text(login, R.id.txtUserName));

		// No password was typed, so the secret12 passed on below can only come from the
		// registration result.
		login.findViewById(R.id.btnLogin).performClick();
		Intent next = nextStarted();
		assertEquals(LoadLoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("secret12", next.getStringExtra("password"));
		assertTrue(login.isFinishing());
	}

	/**
	 * Each click meets one check. An empty form fails on the account, and a valid address with the
	 * 5-character "short" fails on length. A bad address with "secret12" and a different
	 * confirmation fails on the format before the mismatch, and the good address with the same
	 * pair fails on the mismatch.
	 */
	@Test
	public void registrationChecksInOrderThenReturnsTheAccount() {
		RegisterActivity reg = launch(RegisterActivity.class, new Intent(app, RegisterActivity.class));
		reg.findViewById(R.id.btnRegister).performClick();
		assertEquals("帐号不能为空", ShadowToast.getTextOfLatestToast());
		String name = newAccount();
		type(reg, R.id.txtUserName, name);
		type(reg, R.id.txtPassword, "short");
		type(reg, R.id.txtNickName, "tester");
		reg.findViewById(R.id.btnRegister).performClick();
		assertEquals("密码长度应该在7~12位之间", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.txtUserName, "not-an-email");
		type(reg, R.id.txtPassword, "secret12");
		type(reg, R.id.txtEnsurePassword, "secret13");
		reg.findViewById(R.id.btnRegister).performClick();
		assertEquals("帐号格式有误，请检查", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.txtUserName, name);
		reg.findViewById(R.id.btnRegister).performClick();
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());

		// the same password typed twice with a trailing space
		type(reg, R.id.txtPassword, "secret12 ");
		type(reg, R.id.txtEnsurePassword, "secret12 ");
		// Registration goes to the server, so the test waits for the screen to finish, then
		// expects result code 10 with the account name, the same result the login test feeds back
		// to its form.
		reg.findViewById(R.id.btnRegister).performClick();
		waitFor(reg::isFinishing);
		assertEquals(10, shadowOf(reg).getResultCode());
		assertEquals(name, shadowOf(reg).getResultIntent().getStringExtra("username"));

		// A second registration of the same name gets the server's already-registered message as a
		// toast, and the screen stays open.
		RegisterActivity again = launch(RegisterActivity.class, new Intent(app, RegisterActivity.class));
		type(again, R.id.txtUserName, name);
		type(again, R.id.txtPassword, "secret12");
		type(again, R.id.txtEnsurePassword, "secret12");
		type(again, R.id.txtNickName, "tester");
		again.findViewById(R.id.btnRegister).performClick();
		waitFor(() -> "该帐号已被注册".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
	}

	/**
	 * Starts the loading screen with the same username and password extras the login form puts on
	 * its intent, without going through the form.
	 */
	private LoadLoginActivity signInThroughForm(String name, String password) {
		return launch(LoadLoginActivity.class, new Intent(app, LoadLoginActivity.class)
				.putExtra("username", name).putExtra("password", password));
	}

	/**
	 * User.Register creates the account directly before sign-in. After sign-in the current user,
	 * the current course id and the course's open state all match. User.read gives back the plain
	 * password with auto-login on, while the raw "password" entry in the userinfo preferences
	 * differs from it.
	 */
	@Test
	public void signingInOpensCourseSavesUserAndOpensMain() throws Exception {
		String name = newAccount();
		User.Register(app, name, "secret12", "tester");
		LoadLoginActivity loading = signInThroughForm(name, "secret12");
		follow(MainActivity.class);
		assertTrue(loading.isFinishing());
		assertEquals(name, app.getCurrentUser().getUserName());
		assertEquals((Integer) app.getConfig().COURSE_ID, Course.getCurrentCourseID());
		assertTrue(Course.isOpen(app, app.getConfig().COURSE_ID));

		User.UserInfo saved = User.read(app);
		assertEquals("secret12", saved.Password);
		assertTrue(saved.isAutoLogin());
		assertNotEquals("secret12", app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("password", ""));

		// a later start signs in with the saved user, without the form
		app.getSharedPreferences("SysInfo", 0).edit().putInt("ver", 1).commit();
		// Writing ver=1 to SysInfo lets this launcher start go on without the guide that a first
		// start shows; the splash screen then passes autoLogin=true to the loading screen, which
		// signs in with no form.
		startFromLauncher();
		assertTrue(follow(LoadLoginActivity.class).getIntent().getBooleanExtra("autoLogin", false));
		follow(MainActivity.class);
	}

	@Test
	public void wrongPasswordShowsServerMessageAndStopsAutoLogin() throws Exception {
		String name = newAccount();
		User.Register(app, name, "secret12", "tester");
		// Signs in and saves the user first, so auto-login is on before the wrong password is
		// tried.
		app.setUser(User.login(app, name, "secret12"));
		app.getCurrentUser().save(app);
		// A wrong password returns to the form with the server's message as a toast and the typed
		// password still in the field. It also turns auto-login off, so the next launcher start
		// opens the form instead of signing in.
		LoadLoginActivity loading = signInThroughForm(name, "wrong999");
		LoginActivity form = follow(LoginActivity.class);
		assertEquals("帐号或密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals("wrong999", text(form, R.id.txtPassword));
		assertTrue(loading.isFinishing());
		assertFalse(User.read(app).isAutoLogin());

		app.getSharedPreferences("SysInfo", 0).edit().putInt("ver", 1).commit();
		startFromLauncher();
		follow(LoginActivity.class);
	}

	@Test
	public void courseWaitingForAdministratorRefusesSignIn() throws Exception {
		String name = newAccount();
		User.Register(app, name, "secret12", "tester");
		// With course 103 the sign-in must end back on the form, with a toast that starts with the
		// wait-for-administrator message.
		app.getConfig().COURSE_ID = 103;
		signInThroughForm(name, "secret12");
		follow(LoginActivity.class);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请等待管理员为您开通权限"));
	}

	@Test
	public void packetSignInAsksForACourse() throws Exception {
		String name = newAccount();
		User.Register(app, name, "secret12", "tester");
		app.getConfig().IS_PACKET = true;
		signInThroughForm(name, "secret12");
		// The course choice dialog shows only after the packet's courses arrive, so the test waits
		// until it is showing.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ListView courses = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.people_list);
		assertEquals(2, courses.getAdapter().getCount());
		// Picks the second of the two courses; after OK, both packet courses are stored for the
		// user and the current course is the one picked.
		shadowOf(courses).performItemClick(1);
		ShadowDialog.getLatestDialog().findViewById(R.id.okbut).performClick();
		follow(MainActivity.class);
		assertEquals("经济法基础", Course.getCurrentCourseName());
		assertEquals(2, Course.load(app, app.getCurrentUser().getUserID()).size());
	}

	@Test
	public void testAccountSignsInBuiltInAccount() throws Exception {
		// TestLoginActivity signs in its built-in account with no form, and the main screen
		// follows.
		Robolectric.buildActivity(TestLoginActivity.class).setup();
		MainActivity main = follow(MainActivity.class);
		settle();
		assertEquals("test_user@mail.example", app.getCurrentUser().getUserName());
		View home = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("home")).getContentView();
		assertEquals("会计基础", ((TextView) home.findViewById(R.id.txtTitle)).getText().toString());
		home.findViewById(R.id.btnQuickPractice).performClick();
		SubjectActivity subjects = follow(SubjectActivity.class);
		waitFor(() -> "历年真题".equals(text(subjects, R.id.rbRight)));
	}

	/**
	 * Needs no server: a plain Activity hosts the dialog, whose txtLoading view shows the given
	 * text, and closeLoading dismisses it.
	 */
	@Test
	public void loadingDialogShowsTextAndCloses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AlertDialog dialog = Loading.show(activity, "提交中...");
		assertTrue(dialog.isShowing());
		assertEquals("提交中...", ((TextView) dialog.findViewById(R.id.txtLoading)).getText().toString());
		Loading.closeLoading(dialog);
		assertFalse(dialog.isShowing());
	}
}
