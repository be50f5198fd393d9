/*
 * Shows the saved forums from ForumDatabase in the order they were added, adds a row for a typed
 * URL and, on a tap, makes that forum DataManager's current one and starts ForumActivity for it.
 * The adapter and the forums field are rebuilt together, so a tapped position always indexes the
 * matching row.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.utils.DataManager;

/**
 * The launcher: lists the forums kept on the phone, adds one by its URL and opens one.
 */
public class ForumListActivity extends Activity {
	private ForumRunnerApplication mainApp;
	private ArrayList<HashMap<String, String>> forums;
	private ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.forumlist);
		mainApp = (ForumRunnerApplication) this.getApplicationContext();

		list = (ListView) this.findViewById(R.id.forums);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> forum = forums.get(position);
				int forumID = Integer.parseInt(forum.get("forumID"));
				DataManager.getInstance(mainApp).setCurrentForumID(forumID);
				// Clearing the flag means the chosen forum starts as a guest until ForumActivity
				// logs it in, rather than in the previous forum's login state.
				DataManager.getInstance(mainApp).setLoggedIn(false);
				Intent i = new Intent(ForumListActivity.this, ForumActivity.class);
				i.putExtra("forumID", forumID);
				i.putExtra("forumName", forum.get("forumName"));
				startActivity(i);
			}
		});
		this.findViewById(R.id.addforum).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText edit = (EditText) findViewById(R.id.forumurl);
				String url = edit.getText().toString().trim();
				if (url.length() > 0) {
					// The typed text serves as both name and URL; blank or whitespace-only input
					// adds nothing.
					mainApp.db.addForum(url, url);
					edit.setText("");
					showForums();
				}
			}
		});
		showForums();
	}

	private void showForums() {
		// Replacing the field here keeps click positions in step with the new adapter.
		forums = mainApp.db.getForums();
		ArrayList<String> names = new ArrayList<String>();
		for (HashMap<String, String> forum : forums) {
			names.add(forum.get("forumName"));
		}
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}
}
