/*
 * Drives LoginDialog against the ForumServer: a correct login for alice, a wrong password, logging
 * out, the register button and the password-only form. logIn turns off guest reading so the forum
 * demands a login and ForumActivity shows the dialog by itself; the helper then fills the dialog
 * in and submits it. Results are read back from DataManager, from the stored forum credentials in
 * app.db and from the tab titles, where these tests expect Profile only while logged in.
 */
package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import net.dradebex.android.forumrunner.activity.ForumActivity;
import net.dradebex.android.forumrunner.dialog.LoginDialog;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.MD5;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class LoginDialogTest extends ForumTestCase {
	private ActivityController<ForumActivity> controller;
	private ForumActivity activity;

	/** Opens a forum that requires login and enters the credentials in the dialog it shows. */
	private void logIn(String username, String password) throws Exception {
		// This must be set before openForum, since the server reports requires_authentication from
		// this flag in its reply to the login command.
		forum.guests = false;
		controller = openForum();
		activity = controller.get();
		// The dialog appears only after the forum replies, so the test waits for it rather than
		// reading it at once.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog);
		LoginDialog login = (LoginDialog) ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.username_edit)).setText(username);
		((EditText) login.findViewById(R.id.password_edit)).setText(password);
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void loggingInKeepsTheMD5AndRebuildsTheTabs() throws Exception {
		logIn("alice", "wonderland");
		waitFor(() -> tabs(activity).contains("Profile"));
		// Both DataManager and the forum row in app.db keep the MD5 of the password, not the
		// password typed.
		assertEquals(MD5.md5("wonderland"), DataManager.getInstance(app).getMd5Password());
		assertEquals(MD5.md5("wonderland"), app.db.getForumCredentials(forumID, false).get("password"));
		// Recreating the activity checks that the Profile tab survives a restart of the activity.
		controller.recreate();
		assertTrue(tabs(controller.get()).contains("Profile"));
	}

	@Test
	public void aWrongPasswordShowsTheForumsMessage() throws Exception {
		logIn("alice", "looking-glass");
		// This is the Refusal message the ForumServer returns for a wrong password, shown in an
		// alert.
		waitFor(() -> "Wrong username or password.".equals(alertMessage()));
		assertNull(DataManager.getInstance(app).getUsername());
		assertNull(DataManager.getInstance(app).getPtPassword());
		assertFalse(DataManager.getInstance(app).getLoggedIn());
	}

	@Test
	public void loggingOutAsksFirstThenForgetsTheLogin() throws Exception {
		// With credentials stored before opening, the test expects the forum to be logged in, so a
		// LoginDialog shown now asks to confirm logout.
		app.db.setForumCredentials(forumID, "alice", "wonderland");
		final ForumActivity activity = openForumTabs();
		LoginDialog logout = new LoginDialog(activity);
		logout.show();
		assertEquals(app.getString(R.string.verifylogout), shadowOf(logout).getMessage());
		logout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !tabs(activity).contains("Profile"));
		assertFalse(DataManager.getInstance(app).getLoggedIn());
		assertTrue(app.db.getForumCredentials(forumID, true).isEmpty());
	}

	@Test
	public void registerOpensTheForumsRegisterPage() throws Exception {
		// With the phpbb platform, the register page is the ucp.php address checked below.
		forum.platform = "phpbb";
		ForumActivity activity = openForumTabs();
		LoginDialog login = new LoginDialog(activity);
		login.show();
		login.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The neutral button's work is posted to the looper, so the looper is idled before looking
		// for the started activity.
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(forum.url + "/ucp.php?mode=register", browser.getDataString());
	}

	@Test
	public void theForumPasswordFormHandsThePasswordToItsListener() throws Exception {
		// A one-element array lets the lambda store the password, since lambdas can only capture
		// effectively final locals.
		final String[] given = new String[1];
		Activity activity = openForum().get();
		// In this form the dialog hides the username field and hands the typed password to the
		// given listener.
		LoginDialog dialog = new LoginDialog(activity, true, password -> given[0] = password);
		dialog.show();
		assertEquals(View.GONE, dialog.findViewById(R.id.username_edit).getVisibility());
		((EditText) dialog.findViewById(R.id.password_edit)).setText("sesame");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("sesame", given[0]);
	}
}
