/*
 * Checks that the launcher adds a forum by URL and opens it with the login flag reset, and that
 * DataManager data survives a restart while unreadable data gives empty values.
 */
package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import net.dradebex.android.forumrunner.activity.ForumActivity;
import net.dradebex.android.forumrunner.activity.ForumListActivity;
import net.dradebex.android.forumrunner.utils.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends ForumTestCase {
	@Test
	public void launcherAddsAForumByURLAndOpensIt() {
		ForumListActivity launcher = Robolectric.buildActivity(ForumListActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.forums);
		EditText url = (EditText) launcher.findViewById(R.id.forumurl);
		url.setText("  ");
		launcher.findViewById(R.id.addforum).performClick();
		// Blank input adds nothing; the list still holds only the forum added by the base class.
		assertEquals(1, list.getAdapter().getCount());

		url.setText("http://localhost:1/other");
		launcher.findViewById(R.id.addforum).performClick();
		assertEquals("http://localhost:1/other", list.getAdapter().getItem(1));

		DataManager.getInstance(app).setLoggedIn(true);
		// Position 1 is the forum just added, and the test expects its ID to directly follow the
		// base class's forum.
		list.performItemClick(null, 1, 1);
		int otherID = forumID + 1;
		assertEquals(otherID, DataManager.getInstance(app).getCurrentForumID());
		// Choosing a forum clears the login flag set above, and the forum's URL becomes the name
		// passed to ForumActivity.
		assertFalse(DataManager.getInstance(app).getLoggedIn());
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(ForumActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(otherID, started.getIntExtra("forumID", 0));
		assertEquals("http://localhost:1/other", started.getStringExtra("forumName"));
	}

	@Test
	public void appDataSurvivesARestartAndUnreadableDataStartsFresh() {
		DataManager.getInstance(app).setUsername("alice");
		// A new DataManager reads back what the shared one stored, as it would after an app
		// restart.
		assertEquals("alice", new DataManager(app).getUsername());
		assertEquals(forumID, new DataManager(app).getCurrentForumID());

		// Data that cannot be deserialized must give a DataManager with empty values rather than
		// an exception.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("data", "not serialized data").commit();
		assertNull(new DataManager(app).getUsername());
	}
}
