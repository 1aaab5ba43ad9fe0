/*
 * Drives the quiz app end to end under Robolectric against a local QuizServer: the launcher login,
 * each timed question, the result upload and the answer review. Every test gets a fresh server on
 * a free loopback port, and its address is written into MainActivity.ADD. The app's AsyncTask
 * background work is queued in held instead of running, so each test decides when a network call
 * or countdown happens by calling runHeld. Results are checked through toasts, views, started
 * intents, the local SQLite question table and the forms the server recorded.
 */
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
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import java.nio.file.Files;
import java.nio.file.Path;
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
	/**
	 * Every login uses this mobile number, and the server's loggedIn set and results map are keyed
	 * by it.
	 */
	static final String PHONE = "9876543210";
	QuizServer server;
	/** Background work of the app's AsyncTasks, held until the test runs it. */
	final Queue<Runnable> held = new ArrayDeque<>();

	@Before
	public void setUp() throws Exception {
		serve(Paths.get("stubs/questions.txt"));
		// From here on, AsyncTask background work only lands in held and nothing runs on its own,
		// so a step that expects work must call runHeld.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
	}

	void serve(Path bank) throws Exception {
		// Port 0 lets the system choose a free port, which is read back from the bound address.
		server = new QuizServer(0, bank);
		// ADD is static, so it is set again for every new server, including a second one a test
		// starts.
		MainActivity.ADD = "http://127.0.0.1:" + server.http.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		// Stops whichever server serve created last.
		server.http.stop(0);
	}

	/** Runs the oldest held background work, then what it hands to the main thread. */
	void runHeld() {
		// remove() throws NoSuchElementException when nothing was queued, so a step that started
		// no background work fails here. Idling the main looper afterwards delivers what the work
		// posted back to the main thread.
		held.remove().run();
		shadowOf(getMainLooper()).idle();
	}

	/** Starts the activity that the manifest names as the launcher. */
	MainActivity launch() throws Exception {
		// The activity comes from the manifest's launcher intent rather than by name, so the cast
		// below also checks that MainActivity is the launcher.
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
		// An empty field is refused before any request, so no work is queued then, and runHeld
		// would throw.
		if (!held.isEmpty())
			runHeld();
		return main;
	}

	QuizActivity startQuiz() throws Exception {
		MainActivity main = login(PHONE, "Asha");
		// Robolectric only records the intent MainActivity started, so the quiz activity is built
		// from it here.
		return Robolectric.buildActivity(QuizActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
	}

	/** Picks an option and presses the button, or with 0 lets the time run out. */
	void answer(QuizActivity quiz, int option) {
		// Even after a click, the next question appears only once the held work runs and the
		// looper idles.
		if (option != 0) {
			((RadioButton) quiz.findViewById(option)).setChecked(true);
			quiz.findViewById(R.id.button1).performClick();
		}
		runHeld();
	}

	String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Rows in the local question table, or -1 once it is dropped. */
	int questionRows(Activity a) {
		// Opening by name creates the database if it is missing; mode 0 is MODE_PRIVATE.
		SQLiteDatabase db = a.openOrCreateDatabase("mksdigitechquiz", 0, null);
		// sqlite_master lists the tables, so a dropped table gives -1 while an emptied one gives
		// 0.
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
		// MainActivity finishes itself once it has started the quiz.
		assertTrue(main.isFinishing());
		assertEquals(QuizActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginFailuresToastAndStay() throws Exception {
		MainActivity main = login("", "");
		assertEquals("Please Fill Value First", ShadowToast.getTextOfLatestToast());
		assertTrue(server.loggedIn.isEmpty());

		// The server only checks whether the number is present, so an empty form marks it as
		// having taken the quiz.
		server.results.put(PHONE, Map.of());
		main = login(PHONE, "Asha");
		assertEquals("Mobile number " + PHONE + " has already taken the quiz", ShadowToast.getTextOfLatestToast());
		// The result is 0, not -1: the table exists even when the login is refused, but it holds
		// no rows.
		assertEquals(0, questionRows(main));
		assertFalse(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());

		// With the server gone the connection fails and ServiceHandler returns null, so the toast
		// names the address that was tried.
		server.http.stop(0);
		main = login(PHONE, "Asha");
		assertEquals("Please Connect to Server & Turn on Internet\n" + MainActivity.ADD,
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void quizShowsEachQuestionWithCountdownAndMovesOn() throws Exception {
		QuizActivity quiz = startQuiz();
		assertEquals("Q1. How many bits are in one byte ?", text(quiz, R.id.textView1));
		assertEquals("8", text(quiz, R.id.radio1));
		assertEquals("Next", text(quiz, R.id.button1));
		answer(quiz, R.id.radio1);
		assertEquals("Q2. Which logic gate gives 1 only when all its inputs are 1 ?", text(quiz, R.id.textView1));
		// The choice from the previous question is cleared.
		assertFalse(((RadioButton) quiz.findViewById(R.id.radio0)).isChecked());
		answer(quiz, R.id.radio0);

		// Question 3 times out. Robolectric's clock does not wait, so the countdown is drawn
		// only once it has run down: red, as it is for the last 5 seconds.
		assertEquals("Q3. Which number system has base 16 ?", text(quiz, R.id.textView1));
		answer(quiz, 0);
		TextView seconds = quiz.findViewById(R.id.textView2);
		// The seconds text is a Spanned, and the colour is read from the span over its first
		// character.
		ForegroundColorSpan red = ((Spanned) seconds.getText()).getSpans(0, 1, ForegroundColorSpan.class)[0];
		assertEquals(Color.RED, red.getForegroundColor());

		assertEquals("Q4. Is \"RAM\" volatile memory ?", text(quiz, R.id.textView1));
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.radio1).getVisibility());
		// The two options stored as NULL are hidden as INVISIBLE, so they keep their place in the
		// layout.
		assertEquals(View.INVISIBLE, quiz.findViewById(R.id.radio2).getVisibility());
		assertEquals(View.INVISIBLE, quiz.findViewById(R.id.radio3).getVisibility());
		assertEquals("FINISH", text(quiz, R.id.button1));
		// Nothing is uploaded before the last question is finished.
		assertTrue(server.results.isEmpty());
	}

	@Test
	public void finishedQuizUploadsResultAndReviewListsAnswers() throws Exception {
		QuizActivity quiz = startQuiz();
		// Next pressed twice before the countdown stops counts once.
		((RadioButton) quiz.findViewById(R.id.radio1)).setChecked(true);
		quiz.findViewById(R.id.button1).performClick();
		answer(quiz, R.id.radio1);
		answer(quiz, R.id.radio0);
		answer(quiz, 0);
		answer(quiz, R.id.radio0);
		// The fourth answer leaves the upload queued; this runs it.
		runHeld();
		// Questions 1 and 4 are right, giving 2 marks.
		assertEquals("Your Total Marks = 2\nThanks", ShadowToast.getTextOfLatestToast());
		Map<String, String> got = server.results.get(PHONE);
		// TTLQ is one more than the four questions, which matches the server's count of TTLQ-1.
		assertEquals("5", got.get("TTLQ"));
		// QNO joins the question numbers in order.
		assertEquals("1234", got.get("QNO"));
		// Each field has one place per question, and the fifth place is 0. Ans marks 1 for right,
		// RAns holds the right option and SAns the chosen one: radio0 is 1, radio1 is 2 and 9
		// means a timeout. For question 2, radio0 gives 1 against a right answer of 3.
		assertTrue(got.get("Ans").startsWith("10010"));
		assertTrue(got.get("RAns").startsWith("23410"));
		assertTrue(got.get("SAns").startsWith("21910"));
		// A saved upload drops the question table.
		assertEquals(-1, questionRows(quiz));
		assertTrue(quiz.isFinishing());

		AnswerActivity review = Robolectric.buildActivity(AnswerActivity.class,
				shadowOf(quiz).getNextStartedActivity()).setup().get();
		// The review has one row per question, made from the same chosen and right answers as the
		// upload.
		ListAdapter rows = ((ListView) review.findViewById(R.id.listView1)).getAdapter();
		assertEquals(4, rows.getCount());
		assertEquals("Q. 1 [2] is Right", rows.getItem(0).toString());
		assertEquals("Q. 2 [1] is Wrong Right Ans [3]", rows.getItem(1).toString());
		assertEquals("Q. 3 [9] is Wrong Right Ans [4]", rows.getItem(2).toString());
		assertEquals("Q. 4 [1] is Right", rows.getItem(3).toString());

		// A second quiz in the same process, of one question, sends none of the first one's answers.
		server.http.stop(0);
		Path one = Files.createTempFile("bank", ".txt");
		Files.write(one, Files.readAllLines(Paths.get("stubs/questions.txt")).subList(0, 1));
		serve(one);
		quiz = startQuiz();
		// With one question, the first is already the last.
		assertEquals("FINISH", text(quiz, R.id.button1));
		answer(quiz, R.id.radio1);
		runHeld();
		got = server.results.get(PHONE);
		assertEquals("1", got.get("QNO"));
		// In the first upload, places 2 to 4 held 0,0,1 in Ans, 3,4,1 in RAns and 1,9,1 in SAns,
		// so all-zero places here show those were cleared.
		assertTrue(got.get("Ans").startsWith("10000"));
		assertTrue(got.get("RAns").startsWith("20000"));
		assertTrue(got.get("SAns").startsWith("20000"));
	}

	@Test
	public void refusedUploadToastsAndKeepsQuestions() throws Exception {
		QuizActivity quiz = startQuiz();
		// After four timeouts the upload is queued but not yet run.
		for (int q = 0; q < 4; q++)
			answer(quiz, 0);
		// With the number gone from loggedIn the server answers STATUS false, and its MSG becomes
		// the toast.
		server.loggedIn.clear();
		runHeld();
		assertEquals("Mobile number " + PHONE + " has not logged in", ShadowToast.getTextOfLatestToast());
		// A refused upload keeps both the table and the activity, so FINISH can be pressed again.
		assertEquals(4, questionRows(quiz));
		assertFalse(quiz.isFinishing());
		assertNull(shadowOf(quiz).getNextStartedActivity());

		// Once the server takes it, FINISH sends the same results again.
		server.loggedIn.add(PHONE);
		quiz.findViewById(R.id.button1).performClick();
		runHeld();
		// All four questions timed out, so the marks are 0, and QNO shows that the same four
		// questions were sent again.
		assertEquals("Your Total Marks = 0\nThanks", ShadowToast.getTextOfLatestToast());
		assertEquals("1234", server.results.get(PHONE).get("QNO"));
		assertEquals(-1, questionRows(quiz));
	}
}
