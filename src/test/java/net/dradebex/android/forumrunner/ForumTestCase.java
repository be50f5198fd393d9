/*
 * Base for the Robolectric tests. Before each test it clears the DataManager singleton, starts a
 * ForumServer on a free port, points the app's home URL at it and stores it as the current forum,
 * and after the test it stops the server. Subclasses open ForumActivity through openForum or
 * openForumTabs and poll with waitFor, which idles the main looper between checks so that
 * callbacks posted by background work get run. The static helpers walk the view tree depth first
 * to find views, tab titles and shown text.
 */
package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import net.dradebex.android.forumrunner.activity.ForumActivity;
import net.dradebex.android.forumrunner.utils.DataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ForumServer;

/** Each test gets a new app with the forum stand-in running and added as the current forum. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestCase {
	protected ForumServer forum;
	protected ForumRunnerApplication app;
	protected int forumID;

	@Before
	public void startForum() throws Exception {
		// DataManager keeps one instance for the process; drop the one of the previous test's app
		Field singleton = DataManager.class.getDeclaredField("instanceSingleton");
		singleton.setAccessible(true);
		// The target is null because the field is static. This must run before getInstance below,
		// so that call does not see the previous test's instance.
		singleton.set(null, null);
		app = (ForumRunnerApplication) RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port. forum.url is built from the port actually
		// bound, so every later URL uses it.
		forum = new ForumServer(0);
		forum.start();
		ForumRunnerApplication.FR_URL = forum.url + "/home.php";
		// The returned ID is what tests pass in intents and to the credential methods of app.db.
		forumID = app.db.addForum("Stand-in forum", forum.url);
		DataManager.getInstance(app).setCurrentForumID(forumID);
	}

	@After
	public void stopForum() {
		forum.stop();
	}

	/** Runs the main looper until the condition holds, for ten seconds at the most. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked before each wait, so one that is already true returns at once
		// without idling the looper.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
			// Idling after the sleep runs whatever background threads posted to the main thread in
			// the meantime; without it, results delivered through the looper would never show up.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected ActivityController<ForumActivity> openForum() {
		Intent i = new Intent(app, ForumActivity.class).putExtra("forumID", forumID).putExtra("forumName", "Stand-in forum");
		return Robolectric.buildActivity(ForumActivity.class, i).setup();
	}

	/** Opens the forum and waits for its tabs. */
	protected ForumActivity openForumTabs() throws Exception {
		final ForumActivity activity = openForum().get();
		waitFor(() -> !tabs(activity).isEmpty());
		return activity;
	}

	/** The message of the alert shown last, or null. */
	public static String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? null : String.valueOf(shadowOf(alert).getMessage());
	}

	/** The titles of the tabs shown. */
	public static List<String> tabs(ForumActivity activity) {
		List<String> titles = new ArrayList<String>();
		// The tab bar is taken to be the first HorizontalScrollView in the window, and its first
		// child the row of tabs, each tab a TextView.
		View bar = find(activity.getWindow().getDecorView(), HorizontalScrollView.class::isInstance);
		ViewGroup tabs = (ViewGroup) ((ViewGroup) bar).getChildAt(0);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
		}
		return titles;
	}

	/** The first view under root that matches, depth first. */
	public static View find(View root, Predicate<View> matches) {
		if (matches.test(root)) {
			return root;
		}
		// The instanceof check in the loop condition ends the loop for a leaf view before any cast
		// is made.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), matches);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Every text shown under root, one per line. */
	public static String text(View root) {
		if (root instanceof TextView) {
			// A TextView ends the descent, and each text gets its own newline, so a row showing
			// "a" then "b" gives "a\nb\n".
			return ((TextView) root).getText() + "\n";
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			text.append(text(((ViewGroup) root).getChildAt(i)));
		}
		return text.toString();
	}
}
