/*
 * Hosts the tabbed screen for one forum: on a fresh start it reads the forum id, sub-forum id and
 * name from the intent, then posts a login request with any stored credentials while a loading
 * dialog is shown. processResponse parses the JSON reply and saves platform, version, ad and CMS
 * settings, then builds the tabs, opens the login dialog or shows an error. Once the forum is
 * entered, pingHome reports a package checksum and the forum id to a central service and closes
 * the activity if that reply is not successful. While resumed, MessageReceiver rebuilds the tabs,
 * exits or switches tab on application broadcasts. Key and menu events go to the current tab's
 * activity.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.c2dm.C2DMessaging;
import com.mobyfactory.uiwidgets.ScrollableTabActivity;

import java.text.MessageFormat;
import java.util.HashMap;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.dialog.LoginDialog;
import net.dradebex.android.forumrunner.utils.ChecksumCRC32;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.acra.ErrorReporter;
import org.json.JSONObject;

public class ForumActivity extends ScrollableTabActivity {
	/**
	 * Assigned in every onCreate and shared by all instances; the handlers, setupTabs and
	 * processResponse reach the database, cookie store and login state through it.
	 */
	private static volatile ForumRunnerApplication mainApp;

	/**
	 * Only the login request is kept here, so the loading dialog's cancel listener can flag it;
	 * pingHome uses its own local request.
	 */
	private HttpConnection request;

	static final private int DIALOG_LOADING = 1;
	static final private int DIALOG_LOGIN = 2;

	private boolean isLoggingOn = false;
	/**
	 * Read from the intent with a default of -1 on a fresh start, and restored from the saved
	 * bundle after recreation.
	 */
	private int forumID;
	/**
	 * Passed to the forums tab only when it is greater than zero.
	 */
	private int subForumID;
	private String forumName;
	private static final int MODE_LOGIN= 1;
	private MessageReceiver messageReceiver;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainApp = (ForumRunnerApplication) this.getApplicationContext();

		// When opened from a notification, the forum id must exist in the local database;
		// otherwise the activity finishes before any other setup. The local forumID here shadows
		// the field.
		if (this.getIntent().getBooleanExtra("fromNotification", false)) {
			int forumID = this.getIntent().getIntExtra("forumID", 0);
			if (forumID > 0) {
				if (mainApp.db.getForumData(forumID).get("forumID") != null) {
					DataManager.getInstance(mainApp).setCurrentForumID(forumID);
				} else {
					this.finish();
					return;
				}
			}
		}
		// The delegate is set before setupTabs can run on either branch below.
		this.setDelegate(new SliderBarActivityDelegateImpl());

		// A restored activity sends no new login request; the tabs are rebuilt from the values
		// already held in DataManager.
		if (savedInstanceState != null) {
			this.isLoggingOn = savedInstanceState.getBoolean("isLoggingOn");
			this.forumID = savedInstanceState.getInt("forumID");
			this.subForumID = savedInstanceState.getInt("subForumID");
			this.forumName = savedInstanceState.getString("forumName");
			// isLoggingOn becomes true as soon as the login dialog is created, and false again when a
			// login state change rebuilds the tabs. While it is set, a recreated activity leaves the
			// tabs unbuilt and the login flow keeps control.
			if (!this.isLoggingOn) {
				this.setupTabs();
			}
		} else {
			/* Register for Push */
			if (Branding.IS_BRANDED && Integer.valueOf(Build.VERSION.SDK) >= 8 && !Branding.IS_LIMITED) {
				// Runs only for branded builds that are not limited, on API level 8 or later;
				// Build.VERSION.SDK is the level as a string, parsed by Integer.valueOf.
				C2DMessaging.register(this, "push-sender@mail.example");
			}
			/* Login to forum (validating username/password, platform/version) */
			forumID = this.getIntent().getIntExtra("forumID", -1);
			subForumID = this.getIntent().getIntExtra("subForumID", -1);
			forumName = this.getIntent().getStringExtra("forumName");
			// The login reply decides whether tabs are built, so setupTabs is not called directly
			// on a fresh start.
			doLogin();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle b) {
		// The keys must match the ones onCreate reads back.
		b.putBoolean("isLoggingOn", this.isLoggingOn);
		b.putInt("forumID", this.forumID);
		b.putInt("subForumID", this.subForumID);

		b.putString("forumName", this.forumName);
		super.onSaveInstanceState(b);
	}

	// Creates the loading and login dialogs
	protected Dialog onCreateDialog(int id) {
		// Android creates each dialog id once per activity instance and reuses it on later
		// showDialog calls, so isLoggingOn is set only when the login dialog is first built.
		Dialog dialog;
		switch (id) {
		case DIALOG_LOADING:
			ProgressDialog dlog = new ProgressDialog(this);
			dlog.setMessage(this.getString(R.string.loading));
			dlog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the loading dialog sets cancelRequest on the current login
					// request; a null request is skipped.
					if (request != null) {
						request.cancelRequest = true;
					}
				}

			});
			dialog = dlog;
			break;
		case DIALOG_LOGIN:
			this.isLoggingOn = true;
			dialog = new LoginDialog(this);
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	public void onResume() {
		// A new receiver is made on every resume and registered with one filter per action.
		// onPause unregisters it, so broadcasts sent while paused are never handled.
		messageReceiver = new MessageReceiver();
		registerReceiver(messageReceiver, new IntentFilter(ForumRunnerApplication.B_LOGIN_STATE_CHANGED));
		registerReceiver(messageReceiver, new IntentFilter(ForumRunnerApplication.B_EXIT_FORUM));
		registerReceiver(messageReceiver, new IntentFilter(ForumRunnerApplication.B_UPDATE_TABS));
		registerReceiver(messageReceiver, new IntentFilter(ForumRunnerApplication.B_GOTO_TAB));
		super.onResume();
	}

	public void onPause() {
		unregisterReceiver(messageReceiver);
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The tab's activity handles the key first; the tab host's own handling applies only when
		// no tab activity is current.
		if (this.getCurrentActivity() != null) {
			return this.getCurrentActivity().onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (this.getCurrentActivity() != null) {
			// The menu is cleared so that items from a previously shown tab do not remain next to
			// the current tab's items.
			menu.clear();
			return this.getCurrentActivity().onCreateOptionsMenu(menu);
		} else {
			return super.onCreateOptionsMenu(menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (this.getCurrentActivity() != null) {
			return this.getCurrentActivity().onOptionsItemSelected(item);
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Without stored credentials only cmd=login is sent, and the server reply decides between
	 * guest access and the login dialog. With credentials, the username and plain password are
	 * also copied into DataManager before the post.
	 */
	private void doLogin() {
		// Check if we have credentials already...
		HashMap<String, String> creds = mainApp.db.getForumCredentials(
				forumID, true);

		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// Only DID_SUCCEED is handled; all other messages are ignored. dismissDialog throws
				// if the loading dialog was never shown, which is why the call is wrapped.
				switch (message.what) {
				case HttpConnection.DID_SUCCEED:
					processResponse(MODE_LOGIN,
							(String) (message.obj));
					try {
						dismissDialog(DIALOG_LOADING);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		};
		// Replacing the field makes the dialog's cancel listener act on this newest login request.
		this.request = new HttpConnection(handler, mainApp.cookieStore);
		this.request.addParam("cmd", "login");
		if (creds.containsKey("username")) {
			String username = creds.get("username");
			DataManager.getInstance(mainApp).setUsername(username);
			this.request.addParam("username", username);
			String ptPassword = creds.get("password");
			DataManager.getInstance(mainApp).setPtPassword(ptPassword);
			this.request.addParam("password", ptPassword);

			// The push parameters are added only when push is on, verified and a push username is
			// known; fr_b is "1" for branded builds and "0" otherwise.
			if (mainApp.usingPush && mainApp.pushVerified && mainApp.pushUsername != null) {
				this.request.addParam("fr_username", mainApp.pushUsername);
				this.request.addParam("fr_b", Branding.IS_BRANDED ? "1" : "0");
			}
		}

		// The dialog is shown before the post so the DID_SUCCEED handler has a dialog to dismiss.
		this.showDialog(DIALOG_LOADING);
		this.request.post(mainApp.getForumData().get("forumURL")
				+ "/forumrunner/request.php");
	}

	/**
	 * Handles four outcomes: authenticated (log in, then build tabs), guest access allowed (store
	 * settings, then build tabs), login required (show the login dialog), and success false (log
	 * out and show the server's message).
	 */
	public void processResponse(int mode, String response) {
		/* Strip a leading byte order mark */
		if (response.length() > 0 && response.charAt(0) == '\ufeff') {
			response = response.substring(1);
		}

		JSONObject json;
		try {
			json = new JSONObject(response);
			if (json.getBoolean("success")) {
				boolean useCMS = false;
				int cmsSectionID = 0;

				// cms and cms_section are optional and default to false and 0.
				if (json.getJSONObject("data").has("cms")) {
					useCMS = json.getJSONObject("data").getBoolean("cms");
				}

				if (json.getJSONObject("data").has("cms_section")) {
					cmsSectionID = json.getJSONObject("data").getInt("cms_section");
				}

				// navbg is optional; null is stored when it is absent.
				DataManager.getInstance(mainApp).setHeaderColor(json.getJSONObject("data").optString("navbg", null));

				if (json.getJSONObject("data").getBoolean("authenticated")) {
					if (json.getJSONObject("data").has("username")) {
						DataManager.getInstance(mainApp).setUsername(json.getJSONObject("data").getString("username"));
					}

					// Note that ads is read from the top-level object rather than from data, and
					// defaults to 0.
					mainApp.doLogin(json.getJSONObject("data")
							.getString("p"),
							json.getJSONObject("data").getString("v"),
							json.optInt("ads", 0),
							useCMS, cmsSectionID
					);

					// The username shown is the one from the reply when present, otherwise the one
					// stored from credentials in doLogin.
					Toast.makeText(mainApp,
							MessageFormat
							.format(mainApp.getString(R.string.loggedin),
									DataManager.getInstance(mainApp).getUsername()), Toast.LENGTH_SHORT).show();
					pingHome();

					this.setupTabs();
				} else {
					if (json.getJSONObject("data").getBoolean(
					"requires_authentication")) {
						// No tabs are built here; they appear once a login-state broadcast reaches
						// MessageReceiver.
						this.showDialog(DIALOG_LOGIN);
					} else {
						// Guest path: optString gives an empty string for a missing p or v, and
						// mainApp.doLogin is not called.
						DataManager.getInstance(mainApp).setFrPlatform(json.getJSONObject("data")
								.optString("p"));
						DataManager.getInstance(mainApp).setFrVersion(json.getJSONObject("data")
								.optString("v"));
						DataManager.getInstance(mainApp).setAds(json.optInt("ads", 0));
						DataManager.getInstance(mainApp).setUseCMS(useCMS);
						DataManager.getInstance(mainApp).setCmsSectionID(cmsSectionID);

						pingHome();
						setupTabs();
					}
				}
			} else {
				// A reply with success false also logs the app out before the server's message is
				// shown.
				mainApp.doLogout(true);
				new AlertDialog.Builder(this)
				.setTitle(this.getString(R.string.error))
				.setPositiveButton(R.string.ok, null).setMessage(
						json.getString("message")).show();
			}
		} catch (Exception e) {
			// Reached by any exception in the try block, including ones thrown by mainApp.doLogin
			// or setupTabs, not only by JSON parsing. The stored credentials are cleared and the
			// raw reply and URL are attached to a silent error report.
			DataManager.getInstance(mainApp).setUsername(null);
			DataManager.getInstance(mainApp).setMd5Password(null);
			ErrorReporter.getInstance().addCustomData("REQUEST_URL", mainApp.getForumData().get("forumURL")	+ "/forumrunner/request.php");
			ErrorReporter.getInstance().addCustomData("BADJSON", response);
			ErrorReporter.getInstance().handleSilentException(e);

			new AlertDialog.Builder(this).setTitle(
					this.getString(R.string.error)).setPositiveButton(R.string.ok, null)
					.setMessage(getString(R.string.parseerror)).show();
			e.printStackTrace();
		}
	}

	private class SliderBarActivityDelegateImpl extends SliderBarActivityDelegate {

		/**
		 * Tab changes need no action here.
		 */
		@Override
		protected void onTabChanged(int index) {
		}

	}

	/**
	 * Clears all tabs and adds them again in Branding's order, so repeated calls do not create
	 * duplicates. Unknown names are skipped unless Branding.validTab accepts them. Example: for
	 * the order {"forums","messages","search"} and a user who is not logged in, only Forums and
	 * Search are added.
	 */
	private void setupTabs() {
		this.removeAllTabs();

		String[] tabOrder = Branding.getTabOrder();

		for (int j = 0; j < tabOrder.length; j++) {
			if (tabOrder[j].equals("forums")) {
				Intent i = new Intent(this, ForumBrowserActivity.class);
				i.putExtra("forumName", forumName);
				if (subForumID > 0) {
					i.putExtra("forumID", subForumID);
				}

				String tabName = this.getString(R.string.Forums);

				// The option holds a string resource id, so it is cast to Integer and resolved
				// with getString.
				if (Branding.options.get("FR_FORUMS_MENU_TITLE") != null) {
					tabName = getString((Integer)Branding.options.get("FR_FORUMS_MENU_TITLE"));
				}

				this.addTab(tabName, R.drawable.tabforums, 0, 1, i);

			} else if (tabOrder[j].equals("news")) {
				// The news tab is added only when CMS is enabled, and it opens the stored CMS
				// section.
				if (DataManager.getInstance(mainApp).getUseCMS()) {
					Intent i = new Intent(this, NewsActivity.class);
					i.putExtra("sectionID", DataManager.getInstance(mainApp).getCmsSectionID());
					this.addTab(this.getString(R.string.News), R.drawable.tabnews, 0, 1, i);
				}
			} else if (tabOrder[j].equals("current")) {
				Intent i = new Intent(this, ForumBrowserActivity.class);
				// Opens the same browser activity as the forums tab, told apart by pageType 1.
				i.putExtra("pageType", 1);
				this.addTab(this.getString(R.string.Current),
						R.drawable.tabcurrent, 0, 1, i);
			} else if (tabOrder[j].equals("messages")) {
				if (DataManager.getInstance(mainApp).getLoggedIn()) {
					// XEN forums use the conversation screen; all others use the PM screen.
					if (mainApp.isXEN()) {
						this.addTab(this.getString(R.string.Messages),
								R.drawable.tabmessages, 0, 1, new Intent(this,
								ConversationActivity.class));
					} else {
						this.addTab(this.getString(R.string.Messages),
								R.drawable.tabmessages, 0, 1, new Intent(this,
								PMActivity.class));
					}
				}
			} else if (tabOrder[j].equals("subscribed")) {
				if (DataManager.getInstance(mainApp).getLoggedIn()) {
					this.addTab(this.getString(R.string.Subscribed),
							R.drawable.tabsubscribed, 0, 1, new Intent(this, SubscribedActivity.class));
				}
			} else if (tabOrder[j].equals("profile")) {
				if (DataManager.getInstance(mainApp).getLoggedIn()) {
					Intent i = new Intent(this, ProfileActivity.class);
					i.putExtra("fromMenu", true);

					this.addTab(this.getString(R.string.Profile),
							R.drawable.tabprofile, 0, 1, i);
				}
			} else if (tabOrder[j].equals("search")) {
				this.addTab(this.getString(R.string.Search),
						R.drawable.tabsearch, 0, 1, new Intent(this, SearchActivity.class));
			} else if (tabOrder[j].equals("online")) {
				this.addTab(this.getString(R.string.Online),
						R.drawable.tabonline, 0, 1, new Intent(this, OnlineActivity.class));
			} else if (Branding.validTab(tabOrder[j])) {
				this.addTab(
						this.getString(Branding.tabCaption(tabOrder[j])),
						Branding.tabIcon(tabOrder[j]),
						0,
						1, Branding.tabIntent(tabOrder[j], this));
			}
		}
		// The tabs added above are applied together by this call.
		this.commit();
	}

	/**
	 * Posts cmd=p with a CRC32 checksum of the package code path and the forum id. The handler
	 * reacts to any message that carries a body, and finishes this activity when the reply's
	 * success is missing or false. Parse failures are only logged.
	 */
	private void pingHome() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.obj != null) {
					try {
						JSONObject json = new JSONObject((String) message.obj);
						if (!json.optBoolean("success", false)) {
							Toast.makeText(mainApp, json.optString("message"), Toast.LENGTH_LONG).show();

							ForumActivity.this.finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		};

		HttpConnection request = new HttpConnection(handler, mainApp.cookieStore);

		request.addParam("cmd", "p");
		request.addParam("c", String.valueOf(ChecksumCRC32.doChecksum(mainApp.getPackageCodePath())));
		request.addParam("forumid", Integer.toString(forumID));

		request.post(ForumRunnerApplication.FR_URL);
	}

	private class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action is tested in turn and returns once handled, so at most one branch runs
			// for each broadcast.
			if (intent.getAction().equals(ForumRunnerApplication.B_LOGIN_STATE_CHANGED)) {
				// The login dialog's flow is over once the tabs are rebuilt
				isLoggingOn = false;
				setupTabs();
				return;
			}

			if (intent.getAction().equals(ForumRunnerApplication.B_EXIT_FORUM)) {
				finish();
				return;
			}

			if (intent.getAction().equals(ForumRunnerApplication.B_UPDATE_TABS)) {
				return;
			}

			if (intent.getAction().equals(ForumRunnerApplication.B_GOTO_TAB)) {
				// A broadcast without a tab extra selects tab 0.
				int tabNumber = intent.getIntExtra("tab", 0);
				setCurrentTab(tabNumber);
				return;
			}
		}
	}

}
