package com.obtetia.mksdigitech.quiz;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuizAppTest {

	/** Starts the activity that the manifest names as the launcher. */
	MainActivity launch() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.obtetia.mksdigitech.quiz");
		Class<?> main = Class.forName(launcher.getComponent().getClassName());
		return (MainActivity) Robolectric.buildActivity(main.asSubclass(Activity.class), launcher).setup().get();
	}

	String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void launcherShowsLoginForm() throws Exception {
		MainActivity main = launch();
		assertEquals(View.VISIBLE, main.findViewById(R.id.editText1).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.editText2).getVisibility());
		assertEquals("Login", text(main, R.id.button1));
	}
}
