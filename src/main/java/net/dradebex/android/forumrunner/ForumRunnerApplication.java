/*
 * Keeps the process-wide state that every screen reads through getApplicationContext: the forum
 * database, one cookie store shared by all requests, push settings copied from DataManager at
 * start, and helpers over DataManager's current forum and platform. doLogin and doLogout keep
 * DataManager's login flag and the forum row's saved credentials in step, so a forum reopened
 * later logs in from that row or stays a guest.
 */
package net.dradebex.android.forumrunner;

import android.app.Application;

import java.util.HashMap;

import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.ForumDatabase;
import net.dradebex.android.forumrunner.utils.http.CookieStore;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Holds what every screen shares: the forum database, the cookies, the push settings and the
 * login state of the current forum. Crash reports are collected by ACRA; with no form or mail
 * address set, none leaves the phone.
 */
@ReportsCrashes(formKey = "")
public class ForumRunnerApplication extends Application {
	/**
	 * These are intent actions sent with sendBroadcast; the tests send them to ForumActivity to
	 * rebuild its tabs, close the forum or select a tab by its index extra.
	 */
	public static final String B_LOGIN_STATE_CHANGED = "net.dradebex.android.forumrunner.LOGIN_STATE_CHANGED";
	public static final String B_EXIT_FORUM = "net.dradebex.android.forumrunner.EXIT_FORUM";
	public static final String B_UPDATE_TABS = "net.dradebex.android.forumrunner.UPDATE_TABS";
	public static final String B_GOTO_TAB = "net.dradebex.android.forumrunner.GOTO_TAB";

	/** The home server, from the fr_url setting. */
	public static String FR_URL;

	public ForumDatabase db;
	public CookieStore cookieStore;
	public boolean usingPush;
	public boolean pushVerified;
	public String pushUsername;

	@Override
	public void onCreate() {
		// This comes before anything else so that a crash in the steps below is reported.
		ACRA.init(this);
		super.onCreate();
		FR_URL = getString(R.string.fr_url);
		db = new ForumDatabase(this);
		cookieStore = new CookieStore();
		DataManager dataManager = DataManager.getInstance(this);
		// These are copies, so a later change in DataManager does not reach them.
		usingPush = dataManager.getUsingPush();
		pushVerified = dataManager.getPushVerified();
		pushUsername = dataManager.getPushUsername();
	}

	/** The row of the current forum. */
	public HashMap<String, String> getForumData() {
		return db.getForumData(DataManager.getInstance(this).getCurrentForumID());
	}

	/** Keeps what the forum said at login and saves the credentials that logged in. */
	public void doLogin(String platform, String version, int ads, boolean useCMS, int cmsSectionID) {
		DataManager dataManager = DataManager.getInstance(this);
		dataManager.setFrPlatform(platform);
		dataManager.setFrVersion(version);
		dataManager.setAds(ads);
		dataManager.setUseCMS(useCMS);
		dataManager.setCmsSectionID(cmsSectionID);
		dataManager.setLoggedIn(true);
		// DataManager must already hold the username and plain-text password that succeeded, since
		// they are read back here and written to the forum row.
		db.setForumCredentials(dataManager.getCurrentForumID(), dataManager.getUsername(), dataManager.getPtPassword());
	}

	/** Logs out of the current forum and forgets its credentials, and its cookies when clearCookies is set. */
	public void doLogout(boolean clearCookies) {
		DataManager dataManager = DataManager.getInstance(this);
		dataManager.setLoggedIn(false);
		dataManager.setPtPassword(null);
		db.setForumCredentials(dataManager.getCurrentForumID(), null, null);
		if (clearCookies) {
			cookieStore.getCookieStore().removeAll();
		}
	}

	public boolean isVB() {
		return "vb".equals(DataManager.getInstance(this).getFrPlatform());
	}

	public boolean isPHPBB() {
		return "phpbb".equals(DataManager.getInstance(this).getFrPlatform());
	}

	public boolean isXEN() {
		return "xen".equals(DataManager.getInstance(this).getFrPlatform());
	}

	/** Density-independent pixels in pixels on this screen. */
	public int getDIP(int dip) {
		// This rounds to the nearest pixel: 7 dip at density 1.5 gives 10.5 + 0.5 = 11.
		return (int) (dip * getResources().getDisplayMetrics().density + 0.5f);
	}
}
