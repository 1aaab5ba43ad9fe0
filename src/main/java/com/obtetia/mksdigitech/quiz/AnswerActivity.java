/*
 * Builds a coloured result list from the static per-question arrays that QuizActivity fills, and
 * shows it in a ListView. Each question from 1 to QuizActivity.i - 1 gets a green "Right" line, or
 * a red "Wrong" line followed by the correct option in green.
 */
package com.obtetia.mksdigitech.quiz;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class AnswerActivity extends Activity {

ListView listView;
public static ArrayAdapter<Spanned> adapter;
public static Spanned[] listOFS;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answere);
		int j = QuizActivity.i;
		// QuizActivity's arrays are 1-based and i ends one past the last question, so entry k-1
		// holds question k; for example, i = 4 gives three rows for questions 1 to 3.
		listOFS = new Spanned[j-1];
		for(int i=1;i<j;i++)
		if(QuizActivity.isRight[i]){
		// From API level N the flags overload is used; older versions get the one-argument form
		// with the same markup.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			listOFS[i-1] = Html.fromHtml("<font color='green'>Q. "
				       +Integer.toString(i)+" ["+Integer.toString(QuizActivity.selectedAns[i])+"] is Right" +
					"</font>",Html.FROM_HTML_MODE_LEGACY);
			  } else { listOFS[i-1] = Html.fromHtml("<font color='green'>Q. "
				       +Integer.toString(i)+" ["+Integer.toString(QuizActivity.selectedAns[i])+"] is Right" +
					"</font>");}
	
							}
		else {
			 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			// The selected option is shown as recorded, so a question left with no option checked
			// reads like "Q. 2 [9] is Wrong".
			listOFS[i-1] = Html.fromHtml("<font color='red'>Q. "
		       +Integer.toString(i)+" ["+Integer.toString(QuizActivity.selectedAns[i])+"] is Wrong " +
			"</font><font color='green'>Right Ans ["+Integer.toString(QuizActivity.rightAns[i])+"]" +
			"</font>",Html.FROM_HTML_MODE_LEGACY);
	    } else {listOFS[i-1] = Html.fromHtml("<font color='red'>Q. "
	       +Integer.toString(i)+" ["+Integer.toString(QuizActivity.selectedAns[i])+"] is Wrong " +
		"</font><font color='green'>Right Ans ["+Integer.toString(QuizActivity.rightAns[i])+"]" +
		"</font>");}
		
		}
		adapter=new  ArrayAdapter<Spanned>(getApplicationContext(),android.R.layout.simple_list_item_1,listOFS);
		listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(adapter);
	}

}
