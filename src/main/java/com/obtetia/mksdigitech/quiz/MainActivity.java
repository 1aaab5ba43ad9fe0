/*
 * Login screen. It opens or creates the local question database and shares its handle and a cursor
 * over the question table through QuizActivity's static fields. Handle then posts the phone number
 * and name to the login service on a background task. On success, the returned questions are
 * stored if the table is empty, this screen closes and QuizActivity starts; otherwise the message
 * is shown as a toast. The static dlg helper shows the wait dialog that Login and
 * QuizActivity.SaveALL both dismiss. PHONE stays static because SaveALL sends it with the results.
 */
package com.obtetia.mksdigitech.quiz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
	EditText PhoneOTP, UserName;
	Button OTP_LOGIN;
	public static Dialog dlg;
	/**
	 * Base address; the login and result paths are appended to it.
	 */
	public static String ADD = "https://app.example/";
	/**
	 * Only NAME starts as ""; PHONE and OTP stay null until Handle runs.
	 */
	public static String PHONE, OTP, NAME = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		try {
			// Same database name and schema as QuizActivity.onCreate; CREATE TABLE IF NOT EXISTS
			// lets either screen run first.
			QuizActivity.db = openOrCreateDatabase("mksdigitechquiz",SQLiteDatabase.OPEN_READWRITE, 
					null);
			QuizActivity.db
					.execSQL("CREATE TABLE IF NOT EXISTS "
							+ "`question` (`que` VARCHAR"
							+ " ,`one` VARCHAR,`two` VARCHAR,"
							+ "`three` VARCHAR , " +
									"`four` VARCHAR," +
									"`ans` VARCHAR," +
									"`time` VARCHAR," +
									"`qid` VARCHAR);");
			// Login reads this cursor later to decide whether the table already holds questions.
			QuizActivity.c = QuizActivity.db.rawQuery("SELECT * FROM question", null);
		} catch (Exception e) {
		}
		PhoneOTP = (EditText) findViewById(R.id.editText1);
		UserName = (EditText) findViewById(R.id.editText2);

		OTP_LOGIN = (Button) findViewById(R.id.button1);

		

	}

	/**
	 * Keeps the dialog in a static field so another class can dismiss it. It has no title bar, a
	 * transparent background and ignores touches outside it. The message replaces the layout's
	 * text only when one is given, and any failure is reported as a toast.
	 */
	public static void dlg(Context cv, String msg) {
		try {
			dlg = new Dialog(cv);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(R.layout.dlgbox);
			dlg.getWindow().getDecorView()
					.setBackgroundResource(android.R.color.transparent);
			dlg.setCanceledOnTouchOutside(false);
			dlg.show();
			if (msg != null && msg != "") {
				TextView tv = (TextView) dlg.findViewById(R.id.textView1);
				tv.setText(msg);
			}
		} catch (Exception e) {
			Toast.makeText(cv, e.getMessage().toString(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Blocks the request only when both fields are empty; for example, name "A" with an empty
	 * phone is still sent.
	 */
	public void Handle(View v){
		NAME=UserName.getText().toString();
		PHONE=PhoneOTP.getText().toString();
		if (NAME.equals("") && PHONE.equals("")) {
			Toast.makeText(MainActivity.this, "Please Fill Value First",
					Toast.LENGTH_LONG).show();
		} else {
			new Login().execute(PHONE,NAME);
		}
	}

	/**
	 * doInBackground writes the outcome to STATUS and MSG, and onPostExecute reads it on the UI
	 * thread.
	 */
	public class Login extends AsyncTask<String, String, String> {
		boolean STATUS;
		String MSG;

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// arg0[0] is the phone and arg0[1] the name, matching the order given to execute in
			// Handle.
			params.add(new BasicNameValuePair("MNO", arg0[0]));
			params.add(new BasicNameValuePair("NM", arg0[1]));
				ServiceHandler serviceClient = new ServiceHandler();
				String json = serviceClient.makeServiceCall(ADD+"LOGIN/SHA1/MD5/index.php",
						2, params);
				// A null reply is reported as a connection problem with the server address
				// appended.
				if (json != null) {
					try {

						JSONObject jsonObj = new JSONObject(json);
						// The reply must carry an "s" array whose first object holds STATUS and
						// MSG. Any missing field throws and becomes an error message.
						JSONArray ja=jsonObj.optJSONArray("s");
						JSONObject status=ja.getJSONObject(0);
						STATUS = status.getBoolean("STATUS");
						MSG = status.getString("MSG");
						// Questions are stored only when the local table is empty and login
						// succeeded, so rows left from an unfinished quiz are kept rather than
						// replaced. This check also moves the shared cursor, and QuizActivity
						// queries again.
						if(!QuizActivity.c.moveToFirst() && STATUS){
							// Each object in "q" must supply que, one to four, ans, q_time and
							// qno, stored in the table's column order.
							ja=jsonObj.optJSONArray("q");
							for(int i=0;i<ja.length();i++){
								jsonObj=ja.getJSONObject(i);
								// bound arguments keep quotes in question text from breaking the statement
								QuizActivity.db.execSQL("INSERT INTO `question` "
										+ "VALUES (?,?,?,?,?,?,?,?);",
										new Object[]{
										jsonObj.getString("que"),
										jsonObj.getString("one"),
										jsonObj.getString("two"),
										jsonObj.getString("three"),
										jsonObj.getString("four"),
										jsonObj.getString("ans"),
										jsonObj.getString("q_time"),
										jsonObj.getString("qno")});
							}
						}
					} catch (Exception e) {
						STATUS = false;
						MSG = "Unknown Error { "+e.getMessage().toString()+" }";
					}
				}
				else{STATUS = false;MSG = "Please Connect to Server & Turn on Internet\n"+MainActivity.ADD;}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Closes the dialog opened in onPreExecute, whatever the outcome.
			dlg.dismiss();
			if (STATUS) {
				Toast.makeText(MainActivity.this.getApplicationContext(), MSG,
						Toast.LENGTH_SHORT).show();
				// Finishing first keeps the login screen off the back stack; the Intent can still
				// use this context.
				MainActivity.this.finish();

				startActivity(new Intent(
						MainActivity.this, QuizActivity.class));
			} else {
				Toast.makeText(MainActivity.this.getApplicationContext(), MSG,
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// The wait dialog is shown on the UI thread before the network call starts.
			dlg(MainActivity.this, "Please Wait...");
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
	}

}
