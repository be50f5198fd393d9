/*
 * Robolectric tests of ForumActivity opening a forum set up by ForumTestCase. They cover logging
 * in from saved credentials, the guest and logged-in tab sets, a required or refused login, a
 * reply that is not JSON, cancelling the request, rotation, the home check, the broadcast actions,
 * opening from a notification and handing the menu to the tab's activity. Most steps use waitFor
 * because replies reach the main looper from a background thread.
 */
package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import java.lang.reflect.Field;
import java.util.Arrays;

import net.dradebex.android.forumrunner.activity.ConversationActivity;
import net.dradebex.android.forumrunner.activity.ForumActivity;
import net.dradebex.android.forumrunner.activity.PMActivity;
import net.dradebex.android.forumrunner.dialog.LoginDialog;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.acra.ErrorReporter;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ForumActivityTest extends ForumTestCase {
	@Test
	public void savedCredentialsLogInAndBringTheLoggedInTabs() throws Exception {
		app.db.setForumCredentials(forumID, "alice", "wonderland");
		forum.cms = true;
		forum.platform = "xen";
		ForumActivity activity = openForumTabs();
		// Logging in from the saved pair is expected to announce the username in a toast.
		assertTrue(ShadowToast.showedToast("Logged in as alice"));
		assertTrue(DataManager.getInstance(app).getLoggedIn());
		// All eight tabs appear in Branding.getTabOrder order, so index 3 is Messages.
		assertEquals(Arrays.asList("Forums", "News", "Current", "Messages", "Subscribed", "Profile", "Search", "Online"), tabs(activity));
		activity.setCurrentTab(3);
		assertTrue(activity.getCurrentActivity() instanceof ConversationActivity);
	}

	@Test
	public void aGuestGetsTheGuestTabs() throws Exception {
		ForumActivity activity = openForumTabs();
		// A guest gets a subset of the same order.
		assertEquals(Arrays.asList("Forums", "Current", "Search", "Online"), tabs(activity));
		assertEquals("vb", DataManager.getInstance(app).getFrPlatform());
		assertFalse(DataManager.getInstance(app).getLoggedIn());
	}

	@Test
	public void aForumThatRequiresLoginAsksForIt() throws Exception {
		forum.guests = false;
		ForumActivity activity = openForum().get();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog);
		assertTrue(tabs(activity).isEmpty());
	}

	@Test
	public void aRefusedLoginLogsOutAndShowsTheForumsMessage() throws Exception {
		app.db.setForumCredentials(forumID, "alice", "wrong");
		openForum();
		waitFor(() -> "Wrong username or password.".equals(alertMessage()));
		// Plain credentials come back empty once the username and password are set to null, as
		// doLogout does.
		assertTrue(app.db.getForumCredentials(forumID, true).isEmpty());
		assertFalse(DataManager.getInstance(app).getLoggedIn());
	}

	@Test
	public void aReplyThatIsNotJSONClearsTheCredentialsAndIsReportedSilently() throws Exception {
		// A forum whose request.php answers with a web page
		forumID = app.db.addForum("Broken forum", forum.url + "/forumrunner/ad.php?");
		DataManager.getInstance(app).setCurrentForumID(forumID);
		app.db.setForumCredentials(forumID, "alice", "wonderland");
		openForum();
		waitFor(() -> app.getString(R.string.parseerror).equals(alertMessage()));
		assertNull(DataManager.getInstance(app).getUsername());
		// The raw reply body is expected among ACRA's custom data under BADJSON.
		assertEquals("<html><body>Advertisement</body></html>", ErrorReporter.getInstance().getCustomData("BADJSON"));
	}

	@Test
	public void cancellingTheLoadingDialogCancelsTheRequest() throws Exception {
		ForumActivity activity = openForum().get();
		ShadowDialog.getLatestDialog().cancel();
		// Runs the queued main-thread work so that the dialog's cancel listener has run before the
		// flag is read.
		shadowOf(Looper.getMainLooper()).idle();
		// request is private, so reflection reads the HttpConnection that the activity started.
		Field request = ForumActivity.class.getDeclaredField("request");
		request.setAccessible(true);
		assertTrue(((HttpConnection) request.get(activity)).cancelRequest);
	}

	@Test
	public void rotationKeepsTheForumAndItsTabs() throws Exception {
		ActivityController<ForumActivity> controller = openForum();
		waitFor(() -> !tabs(controller.get()).isEmpty());
		// recreate destroys and rebuilds the activity, as a configuration change does.
		controller.recreate();
		assertEquals(Arrays.asList("Forums", "Current", "Search", "Online"), tabs(controller.get()));
		// The forum name extra must reach the rebuilt tab's activity.
		assertEquals("Stand-in forum", controller.get().getCurrentActivity().getIntent().getStringExtra("forumName"));
	}

	@Test
	public void theHomeCheckClosesTheForumWithItsMessage() throws Exception {
		ForumActivity activity = openForumTabs();
		waitFor(activity::isFinishing);
		assertTrue(ShadowToast.showedToast("This copy of the app is not registered with its home server."));
	}

	@Test
	public void broadcastsRebuildTheTabsSelectATabAndCloseTheForum() throws Exception {
		// While the login dialog waits, no home check is on its way to close the forum
		forum.guests = false;
		ForumActivity activity = openForum().get();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog);
		// The flag is set by hand before the broadcast so that the rebuilt tabs are the logged-in
		// set.
		DataManager.getInstance(app).setLoggedIn(true);
		app.sendBroadcast(new Intent(ForumRunnerApplication.B_LOGIN_STATE_CHANGED));
		waitFor(() -> tabs(activity).contains("Profile"));
		// The tab extra selects a tab by its index.
		app.sendBroadcast(new Intent(ForumRunnerApplication.B_GOTO_TAB).putExtra("tab", 2));
		waitFor(() -> activity.getCurrentActivity() instanceof PMActivity);
		assertFalse(activity.isFinishing());
		app.sendBroadcast(new Intent(ForumRunnerApplication.B_EXIT_FORUM));
		waitFor(activity::isFinishing);
	}

	@Test
	public void aNotificationOpensItsForumOrClosesForAnUnknownOne() throws Exception {
		DataManager.getInstance(app).setCurrentForumID(0);
		Intent i = new Intent(app, ForumActivity.class).putExtra("fromNotification", true).putExtra("forumID", forumID + 1);
		// forumID + 1 is expected to name no forum row, so the activity finishes during setup.
		assertTrue(Robolectric.buildActivity(ForumActivity.class, i).setup().get().isFinishing());

		i.putExtra("forumID", forumID);
		ForumActivity activity = Robolectric.buildActivity(ForumActivity.class, i).setup().get();
		// Opening from a notification makes its forum the current one.
		assertEquals(forumID, DataManager.getInstance(app).getCurrentForumID());
		waitFor(() -> !tabs(activity).isEmpty());
	}

	@Test
	public void menusGoToTheCurrentTabsActivity() throws Exception {
		ForumActivity activity = openForumTabs();
		Menu menu = new RoboMenu(app);
		menu.add("Left over from another tab");
		assertTrue(activity.onCreateOptionsMenu(menu));
		// The leftover item must be gone; TabContentActivity adds none and returns true.
		assertEquals(0, menu.size());
		// TabContentActivity's onOptionsItemSelected reports every item as unhandled.
		assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(app)));
	}
}
