/*
 * Runs the timed quiz over the rows of the local question table, one AskQuestion task per
 * question. onPreExecute fills the question and options from the shared cursor. The background
 * loop counts TM down once a second until H sets ANSWERED or time runs out. onPostExecute then
 * advances the cursor and starts the next task, or SaveALL after the last question. Answers go
 * into static 1-based arrays indexed by the counter i, which AnswerActivity reads once SaveALL
 * succeeds.
 */
package com.obtetia.mksdigitech.quiz;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class QuizActivity extends Activity {

	TextView tv, tv1;
	RadioButton rb1, rb2, rb3, rb4;
	public static SQLiteDatabase db;
	public static Cursor c;
	public Button b1;
	/**
	 * Index 0 is unused, so at most 99 questions fit in these arrays.
	 */
	public static int[] rightAns=new int[100];
	public static int[] selectedAns=new int[100];
	public static String qno="";
	RadioGroup rg;
	public static boolean[] isRight=new boolean[100];
	public static boolean ANSWERED = false;
	public static int i = 1;
	/**
	 * TM is both the question's time limit, loaded from the row, and the seconds left on the
	 * countdown.
	 */
	public static int ANSKEY, MARKS = 0, TM = 20,QNO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quiz);
		// Initialize
		tv = (TextView) findViewById(R.id.textView1);
		tv1 = (TextView) findViewById(R.id.textView2);
		rb1 = (RadioButton) findViewById(R.id.radio0);
		rb2 = (RadioButton) findViewById(R.id.radio1);
		rb3 = (RadioButton) findViewById(R.id.radio2);
		rb4 = (RadioButton) findViewById(R.id.radio3);
		b1 = (Button) findViewById(R.id.button1);
		rg = (RadioGroup) findViewById(R.id.radioGroup1);
		try{
		db = openOrCreateDatabase("mksdigitechquiz",
				SQLiteDatabase.OPEN_READWRITE, null);
		db
				.execSQL("CREATE TABLE IF NOT EXISTS "
						+ "`question` (`que` VARCHAR"
						+ " ,`one` VARCHAR,`two` VARCHAR,"
						+ "`three` VARCHAR , " +
								"`four` VARCHAR," +
								"`ans` VARCHAR," +
								"`time` VARCHAR," +
								"`qid` VARCHAR);");
		// The login screen's cursor is done with once the quiz opens.
		if (c != null)
			c.close();
		c = db.rawQuery("SELECT * FROM question", null);
		// From before the first row this lands on row one; an empty table starts no question.
		if(c.moveToNext())
		{MARKS = 0;
		i = 1;
		qno = "";
		// Static state survives an earlier quiz in the same process, so it is reset before the
		// first question.
		rightAns = new int[100]; selectedAns = new int[100]; isRight = new boolean[100];
		// With one question the first is also the last, and its answer sends the results.
		if (c.isLast())
			b1.setText("FINISH");
		new AskQuestion().execute();
		}
		}catch(SQLiteException ex)
		{Toast.makeText(getApplicationContext(), ex.getMessage().toString(), Toast.LENGTH_LONG).show();}

		

	}

	/**
	 * Records the answer for question i and sets ANSWERED, which ends the running countdown.
	 */
	public void H(View v) {
		// FINISH pressed after the last question sends the results again, as after a failed save.
		if (i > c.getCount()) {
			new SaveALL().execute();
			return;
		}
		// A second press before the countdown ends would count the same answer twice.
		if (ANSWERED)
			return;
		// qno is concatenated with no separator; for example, QNO 12 then 3 gives "123".
		rightAns[i]=ANSKEY;
		qno+=Integer.toString(QNO);
		isRight[i]=false;
		// 9 records that no option was checked.
		if(rb1.isChecked())
		selectedAns[i]=1;
		else if(rb2.isChecked())
			selectedAns[i]=2;
		else if(rb3.isChecked())
			selectedAns[i]=3;
		else if(rb4.isChecked())
			selectedAns[i]=4;
		else 
			selectedAns[i]=9;
		// An ANSKEY outside 1 to 4 never scores.
		switch (ANSKEY) {
		case 1:
			if (rb1.isChecked()) {
				MARKS++;isRight[i]=true;
			}
			break;
		case 2:
			if (rb2.isChecked()) {MARKS++;isRight[i]=true;}
			break;
		case 3:
			if (rb3.isChecked()){ MARKS++;isRight[i]=true;}
			break;
		case 4:
			if (rb4.isChecked()){ MARKS++;isRight[i]=true;}
			break;
		}

		ANSWERED = true;
	}

	public class AskQuestion extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			// ANSWERED is checked once per second, so an answer can take up to a second to end the
			// loop; TM = 20 gives at most 20 ticks.
			while (!ANSWERED && TM != 0) {
				publishProgress();
				SystemClock.sleep(1000);
				TM--;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			tv.setText("Q" + Integer.toString(i) + ". "
					+ c.getString(0)+" ?");
			// An option stored as the text "NULL" hides its button for this question.
			if (c.getString(1).equals("NULL"))
				rb1.setVisibility(View.INVISIBLE);
			else {
				rb1.setVisibility(View.VISIBLE);
				rb1.setText(c.getString(1));
			}
			if (c.getString(2).equals("NULL"))
				rb2.setVisibility(View.INVISIBLE);
			else {
				rb2.setVisibility(View.VISIBLE);
				rb2.setText(c.getString(2));
			}
			if (c.getString(3).equals("NULL"))
				rb3.setVisibility(View.INVISIBLE);
			else {
				rb3.setVisibility(View.VISIBLE);
				rb3.setText(c.getString(3));
			}
			if (c.getString(4).equals("NULL"))
				rb4.setVisibility(View.INVISIBLE);
			else {
				rb4.setVisibility(View.VISIBLE);
				rb4.setText(c.getString(4));
			}
			rb1.setChecked(false);
			rb2.setChecked(false);
			rb3.setChecked(false);
			rb4.setChecked(false);
			rg.clearCheck();
			// Columns are read by position: 5 is ans, 6 is time and 7 is qid, as in the CREATE
			// TABLE order.
			ANSKEY = Integer.parseInt(c.getString(5));
			QNO=Integer.parseInt(c.getString(7));
			TM = Integer.parseInt(c.getString(6));
			// Cleared before the background loop starts, so the last question's answer doesn't end
			// this countdown.
			ANSWERED = false;
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			// On timeout the button is clicked on the user's behalf, so the question is recorded
			// with whatever is checked.
			if (TM == 0)
				b1.performClick();
			i++;
			// execute runs the next task's onPreExecute at once, reading the row just moved to.
			if (c.moveToNext()) {
				new AskQuestion().execute();
			}
			// The label was set to FINISH when the last question was shown, so its answer triggers
			// the result upload here.
			if (b1.getText().equals("FINISH")) {
				new SaveALL().execute();
			}
			// Peeks one row ahead and steps back so the cursor stays on the current question. With
			// 3 rows, row 2 shows "Next" and row 3 shows "FINISH". After row 3 the peek fails from
			// past the end, and moveToPrevious returns to row 3.
			if (c.moveToNext()) {
				b1.setText("Next");
				c.moveToPrevious();
			} else {
				b1.setText("FINISH");
				c.moveToPrevious();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// The count turns red at 5 seconds or less.
			if (TM <= 5)
				tv1.setText(Html.fromHtml("<font color='red'>" + TM
						+ "</font>"));
			else
				tv1.setText(Integer.toString(TM));
			super.onProgressUpdate(values);
		}

	}

	public class SaveALL extends AsyncTask<Void, Void, Void> {
		boolean STATUS = false;
		String MSG = "";

		@Override
		protected Void doInBackground(Void... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String ANS = "";
			String RANS = "";
			String SANS="";
			// Each string covers indices 1 to 99, so each is 99 characters long. For example,
			// right then wrong on a 3-question quiz gives ANS "10" followed by 97 zeros.
			for(int cnt=1;cnt<isRight.length;cnt++){
				if(isRight[cnt])
				ANS+="1";
				else ANS+="0";
				
				RANS+=Integer.toString(rightAns[cnt]);
				SANS+=Integer.toString(selectedAns[cnt]);
			}
			params.add(new BasicNameValuePair("MNO", MainActivity.PHONE));
			// i is one past the last question here; for example, 3 questions send TTLQ 4.
			params.add(new BasicNameValuePair("TTLQ",Integer.toString(i)));
			params.add(new BasicNameValuePair("Ans",ANS));
			params.add(new BasicNameValuePair("RAns",RANS));
			params.add(new BasicNameValuePair("SAns",SANS));
			params.add(new BasicNameValuePair("QNO",qno));
			ServiceHandler serviceClient = new ServiceHandler();
			String json = serviceClient.makeServiceCall(MainActivity.ADD+"SAVERESULT/index.php",
					2, params);
			// With no reply, STATUS stays false and the toast shows the empty MSG.
			if (json != null) {
				try {

					JSONObject jsonObj = new JSONObject(json);
					STATUS = jsonObj.getBoolean("STATUS");
					MSG = jsonObj.getString("MSG");
				} catch (Exception e) {
					STATUS = false;
					MSG = "Eror : " + e.getMessage().toString();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismisses the dialog opened in onPreExecute through MainActivity's static field.
			MainActivity.dlg.dismiss();
			if (STATUS) {
				// Dropping the table means the next QuizActivity.onCreate recreates it empty, so
				// the next login stores fresh questions.
				db.execSQL("DROP TABLE `question`");
				QuizActivity.this.finish();
				Toast.makeText(
						QuizActivity.this.getApplicationContext(),
						"Your Total Marks = " + MARKS + "\nThanks",
						Toast.LENGTH_SHORT).show();
				startActivity(new Intent(
						QuizActivity.this, AnswerActivity.class));
			} else {
				Toast.makeText(QuizActivity.this.getApplicationContext(),
						MSG, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			MainActivity.dlg(QuizActivity.this,
					"Please Wait...");
		}

	}
}
