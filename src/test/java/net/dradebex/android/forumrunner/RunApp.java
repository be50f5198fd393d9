/*
 * Starts the launcher as a normal app start would, types the address from the forum system
 * property (or a local default) into the URL field, presses add and prints every text on the
 * screen through ForumTestCase.text. It does not extend ForumTestCase and asserts nothing, so no
 * server is started here and the forum at that address must already be running.
 */
package net.dradebex.android.forumrunner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import net.dradebex.android.forumrunner.activity.ForumListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's example. Starts the launcher under Robolectric as Android would, adds
 * the forum at -Dforum (the stand-in on port 8080 by default) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	@Test
	public void run() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ForumListActivity launcher = Robolectric.buildActivity(ForumListActivity.class, launch).setup().get();
		((EditText) launcher.findViewById(R.id.forumurl)).setText(System.getProperty("forum", "http://localhost:8080"));
		launcher.findViewById(R.id.addforum).performClick();
		// Idle once so the work posted by the add button has run before the screen is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Screen:\n" + ForumTestCase.text(launcher.getWindow().getDecorView()));
	}
}
