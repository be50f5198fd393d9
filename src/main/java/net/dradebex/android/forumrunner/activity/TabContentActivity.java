/*
 * Base class for every screen that ForumActivity hosts in a tab.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * A screen that ForumActivity hosts in a tab. ForumActivity hands its menu to the current tab's
 * activity, and Activity's own menu methods hand it back to the parent, so a tab's activity
 * answers for its menu itself.
 */
public class TabContentActivity extends Activity {
	/**
	 * Returning true with nothing added leaves the shared menu empty for this tab.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
