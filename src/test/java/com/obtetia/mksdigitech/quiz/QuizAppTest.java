package com.obtetia.mksdigitech.quiz;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import stubs.QuizServer;

@RunWith(RobolectricTestRunner.class)
public class QuizAppTest {
	static final String PHONE = "9876543210";
	QuizServer server;
	/** Background work of the app's AsyncTasks, held until the test runs it. */
	final Queue<Runnable> held = new ArrayDeque<>();

	@Before
	public void setUp() throws Exception {
		server = new QuizServer(0, Paths.get("stubs/questions.txt"));
		MainActivity.ADD = "http://127.0.0.1:" + server.http.getAddress().getPort() + "/";
		ShadowPausedAsyncTask.overrideExecutor(held::add);
	}

	@After
	public void tearDown() {
		server.http.stop(0);
	}

	/** Runs the oldest held background work, then what it hands to the main thread. */
	void runHeld() {
		held.remove().run();
		shadowOf(getMainLooper()).idle();
	}

	/** Starts the activity that the manifest names as the launcher. */
	MainActivity launch() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.obtetia.mksdigitech.quiz");
		Class<?> main = Class.forName(launcher.getComponent().getClassName());
		return (MainActivity) Robolectric.buildActivity(main.asSubclass(Activity.class), launcher).setup().get();
	}

	MainActivity login(String phone, String name) throws Exception {
		MainActivity main = launch();
		((EditText) main.findViewById(R.id.editText1)).setText(phone);
		((EditText) main.findViewById(R.id.editText2)).setText(name);
		main.findViewById(R.id.button1).performClick();
		if (!held.isEmpty())
			runHeld();
		return main;
	}

	String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Rows in the local question table, or -1 once it is dropped. */
	int questionRows(Activity a) {
		SQLiteDatabase db = a.openOrCreateDatabase("mksdigitechquiz", 0, null);
		if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = 'question'") == 0)
			return -1;
		return (int) DatabaseUtils.queryNumEntries(db, "question");
	}

	@Test
	public void launcherShowsLoginForm() throws Exception {
		MainActivity main = launch();
		assertEquals(View.VISIBLE, main.findViewById(R.id.editText1).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.editText2).getVisibility());
		assertEquals("Login", text(main, R.id.button1));
	}

	@Test
	public void loginStoresQuestionsAndStartsQuiz() throws Exception {
		MainActivity main = login(PHONE, "Asha");
		assertEquals("Welcome Asha", ShadowToast.getTextOfLatestToast());
		assertTrue(server.loggedIn.contains(PHONE));
		assertEquals(4, questionRows(main));
		Cursor c = main.openOrCreateDatabase("mksdigitechquiz", 0, null)
				.rawQuery("SELECT que, three, qid FROM question WHERE ans = '1'", null);
		c.moveToFirst();
		assertEquals("Is \"RAM\" volatile memory", c.getString(0));
		assertEquals("NULL", c.getString(1));
		assertEquals("4", c.getString(2));
		assertTrue(main.isFinishing());
		assertEquals(QuizActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginFailuresToastAndStay() throws Exception {
		MainActivity main = login("", "");
		assertEquals("Please Fill Value First", ShadowToast.getTextOfLatestToast());
		assertTrue(server.loggedIn.isEmpty());

		server.results.put(PHONE, Map.of());
		main = login(PHONE, "Asha");
		assertEquals("Mobile number " + PHONE + " has already taken the quiz", ShadowToast.getTextOfLatestToast());
		assertEquals(0, questionRows(main));
		assertFalse(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());

		server.http.stop(0);
		main = login(PHONE, "Asha");
		assertEquals("Please Connect to Server & Turn on Internet\n" + MainActivity.ADD,
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
