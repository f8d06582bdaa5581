package com.nd.up91;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.nd.up91.bus.ChoicePostQueue;
import com.nd.up91.bus.Course;
import com.nd.up91.bus.UPApp;
import com.nd.up91.bus.User;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.QuizServer;

/**
 * The host's part of a run: the quiz-server stand-in on loopback, a fresh process for each test
 * (the app's static caches emptied, as a new process would have them), the looper driven until
 * the app's background work has answered, and the next started activity launched as Android
 * would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
	protected static QuizServer server;
	private static final AtomicInteger accounts = new AtomicInteger();
	protected UPApp app;

	@Before
	public void freshProcess() throws Exception {
		// The server is static, so it is started once and shared by all tests in the JVM.
		if (server == null) {
			QuizServer own = new QuizServer(System.getProperty("quiz.data"));
			try {
				own.start(Integer.getInteger("quiz.port"));
				server = own;
			} catch (BindException e) {
				if (needsOwnServer())
					throw new IllegalStateException("port " + Integer.getInteger("quiz.port") + " is taken: stop the quiz server started by hand", e);
			}
		}
		if (server != null)
			server.setNewestVersion(1);
		// Listed classes hold static caches. Clearing them stops one test from seeing data loaded
		// by another.
		for (String name : new String[] { "bus.ChoicePostQueue", "bus.Choice", "bus.Question", "bus.MistakeCategory",
				"bus.Packet", "bus.QuestionType", "bus.Course", "bus.Section", "bus.Subject", "tool.SoundPlayer" })
			clearStatics(Class.forName("com.nd.up91." + name));
		app = (UPApp) RuntimeEnvironment.getApplication();
	}

	/** The tests set the stand-in up themselves; a run of the app can use one already started. */
	protected boolean needsOwnServer() {
		return true;
	}

	private static void clearStatics(Class<?> cls) throws Exception {
		for (Field f : cls.getDeclaredFields()) {
			int m = f.getModifiers();
			// Primitives, Strings and syncObj are left as they are. Only object fields are cleared
			// or nulled.
			if (!Modifier.isStatic(m) || f.getType().isPrimitive() || f.getType() == String.class || f.getName().equals("syncObj"))
				continue;
			f.setAccessible(true);
			Object v = f.get(null);
			// Maps are emptied rather than nulled, because final map fields cannot be reassigned.
			if (v instanceof Map)
				((Map<?, ?>) v).clear();
			else if (!Modifier.isFinal(m))
				f.set(null, null);
		}
	}

	/** Runs the main looper until the condition holds; background tasks run on their own threads. */
	public static void waitFor(BooleanSupplier condition) {
		// Fails the test after 20 seconds without the condition holding.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets every background task and what it posts finish. */
	public static void settle() {
		waitFor(() -> true);
		// Thirty rounds of 10 ms, about 300 ms, so work posted by tasks that finished late is run
		// too.
		for (int i = 0; i < 30; i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The activity that the app asked to start next, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits for the app to start an activity of the given class and launches it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Class<T> cls) {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStarted()) != null);
		// Fails when the app started a different activity than the one expected.
		assertEquals(cls.getName(), next[0].getComponent().getClassName());
		return launch(cls, next[0]);
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		return controller.setup().get();
	}

	public static String newAccount() {
		return "user" + accounts.incrementAndGet() + "_" + System.nanoTime() % 100000 + "@mail.example";
	}

	/** Registers an account with the stand-in and signs it in through the app's own classes. */
	protected User signIn() throws Exception {
		String name = newAccount();
		assertNotNull(User.Register(app, name, "secret12", "tester"));
		User user = User.login(app, name, "secret12");
		assertNotNull(user);
		app.setUser(user);
		Course.setCurrentCourse(app, new Course(app.getConfig().COURSE_ID, app.getConfig().COURSE_NAME));
		Course.open(app, app.getConfig().COURSE_ID);
		return user;
	}

	/** Waits until the answers and folder changes that the app queued have reached the stand-in. */
	protected void drainPostQueue() throws Exception {
		// Reads the queue's private field "task" by name, so renaming that field breaks this
		// helper.
		Field task = ChoicePostQueue.class.getDeclaredField("task");
		task.setAccessible(true);
		waitFor(() -> {
			try {
				return ((android.os.AsyncTask<?, ?, ?>) task.get(ChoicePostQueue.getInstance(app))).getStatus() == android.os.AsyncTask.Status.FINISHED;
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		});
	}
}
