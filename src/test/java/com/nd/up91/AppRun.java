/*
 * Drives the app from its launcher entry point under Robolectric and prints a text outline of each
 * screen it reaches: the splash screen, the help guide swiped left until it closes, then the
 * sign-in screen. AppTestSupport supplies the launch and follow helpers; follow waits until the
 * app asks for its next activity and checks that activity's class.
 */
package com.nd.up91;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.up91.p14.R;

import org.junit.Test;

/**
 * Starts the app from its launcher activity as a launcher would, against the quiz-server
 * stand-in, and prints each screen it reaches: on a fresh start the first-run guide, swiped
 * through to its end, then the sign-in screen. Run by the README's app command.
 */
public class AppRun extends AppTestSupport {

	@Override
	protected boolean needsOwnServer() {
		// Returning false lets the run go ahead with a quiz server already listening on the port
		// instead of failing.
		return false;
	}

	@Test
	public void run() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Resolves the launcher activity from the package's manifest, so the intent names whatever
		// the package declares as its entry point.
		launcher.setClassName(app, app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
		SplashActivity splash = launch(SplashActivity.class, launcher);
		print(splash);
		HelpGuideActivity guide = follow(HelpGuideActivity.class);
		print(guide);
		View pages = guide.findViewById(R.id.scrollLayout);
		while (!guide.isFinishing()) {
			long t = SystemClock.uptimeMillis();
			// Each pass sends one leftward drag from x 300 to x 20, which is 280 pixels and clears
			// the quarter-width threshold on any page up to 1120 wide; the loop ends once the
			// guide is finishing, and the printed page number is scrollX divided by width, plus
			// one.
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 100, 0));
			System.out.println(guide.isFinishing() ? "  (swiped left past the last page: the guide closes)"
					: "  (swiped left: page " + (pages.getScrollX() / pages.getWidth() + 1) + " of 3)");
		}
		// Robolectric does not pass results between activities by itself, so the guide's finish is
		// delivered to the splash by hand with result code 1 and no data; the next screen is then
		// expected to be LoginActivity.
		org.robolectric.Shadows.shadowOf(splash).receiveResult(new Intent(splash, HelpGuideActivity.class), 1, null);
		print(follow(LoginActivity.class));
	}

	private static void print(Activity activity) {
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
	}

	/**
	 * Walks the view tree depth-first, and a view that is not VISIBLE is skipped with its whole
	 * subtree. EditText is tested before TextView because it is a subclass; clickable text views
	 * are tagged as buttons.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof EditText)
			System.out.println(indent + "[input] " + ((EditText) view).getHint() + ": " + ((EditText) view).getText());
		else if (view instanceof TextView)
			System.out.println(indent + (view.isClickable() ? "[button] " : "") + ((TextView) view).getText());
		else if (view instanceof ImageView)
			System.out.println(indent + "[image]");
		// Children print at the same indent as their group, so the outline is flat rather than
		// nested.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
		}
	}
}
