/*
 * Loads a thread page from the forum's request.php and rebuilds ThreadAdapter's rows from the JSON
 * reply; the reply and edit dialogs post through the same request method and then reload a page.
 * request passes the body, with the mode it was sent under, to processResponse, which shows an
 * error, reloads a page or calls showThread. A successful reply clears the multi-quote selection
 * that onQuote reads.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.adapter.ThreadAdapter;
import net.dradebex.android.forumrunner.data.LinkRow;
import net.dradebex.android.forumrunner.data.Pager;
import net.dradebex.android.forumrunner.data.Post;
import net.dradebex.android.forumrunner.data.SectionTitle;
import net.dradebex.android.forumrunner.data.WebAd;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of a thread: its title, a poll link when it has a poll, a pager above and below, and
 * the posts, with an ad after the first post when the login turned ads on. Tapping post headers
 * selects posts for a multi-quote.
 */
public class ThreadViewActivity extends ListActivity {
	/**
	 * The field is static, so every instance shares it and each onCreate sets it again.
	 */
	private static volatile ForumRunnerApplication mainApp;

	/**
	 * The mode travels with each request so that processResponse knows whether the reply holds a
	 * page to show or only confirms a post.
	 */
	private static final int MODE_THREAD = 1;
	private static final int MODE_REPLY = 2;
	private static final int MODE_EDIT = 3;

	/** IDs of the selected posts, in the order they were selected. */
	public ArrayList<Integer> selectedRows = new ArrayList<Integer>();
	/** The quote of each selected post, by post ID. */
	public HashMap<Integer, String> selectedQuotes = new HashMap<Integer, String>();

	private ThreadAdapter adapter;
	private int threadID;
	private String pollURL;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainApp = (ForumRunnerApplication) this.getApplicationContext();
		// A missing extra gives thread ID 0.
		threadID = this.getIntent().getIntExtra("threadID", 0);
		this.setTitle(this.getIntent().getStringExtra("threadTitle"));

		adapter = new ThreadAdapter(this);
		this.setListAdapter(adapter);
		loadPage(1);
	}

	private void loadPage(int page) {
		request(MODE_THREAD, "cmd", "get_thread", "threadid", String.valueOf(threadID), "page", String.valueOf(page));
	}

	/** Posts the name and value pairs to the forum; the reply goes to processResponse. */
	private void request(final int mode, String... params) {
		// The handler is made on the calling thread, the main one here, so handleMessage and
		// processResponse run there too; a DID_ERROR message is dropped without notice.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.what == HttpConnection.DID_SUCCEED) {
					processResponse(mode, (String) message.obj);
				}
			}
		};
		HttpConnection request = new HttpConnection(handler, mainApp.cookieStore);
		// params must come as name, value pairs: an odd count throws at params[i + 1].
		for (int i = 0; i < params.length; i += 2) {
			request.addParam(params[i], params[i + 1]);
		}
		// An unknown current forum gives an empty map, so the URL starts with null.
		request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
	}

	public void processResponse(int mode, String response) {
		try {
			JSONObject json = new JSONObject(response);
			// A reply with success false shows the forum's own message; bad JSON, a missing key or
			// a toPost failure lands in the catch as a parse error.
			if (!json.getBoolean("success")) {
				showError(json.getString("message"));
			} else if (mode == MODE_REPLY) {
				// The new post is last: on the last page, or on a new page after it
				selectedRows.clear();
				selectedQuotes.clear();
				loadPage(adapter.numPages + 1);
			} else if (mode == MODE_EDIT) {
				// An edit leaves the post on the same page, so that page is reloaded.
				loadPage(adapter.currentPage);
			} else {
				showThread(json.getJSONObject("data"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			showError(getString(R.string.parseerror));
		}
	}

	private void showError(String message) {
		new AlertDialog.Builder(this).setTitle(R.string.error).setPositiveButton(R.string.ok, null)
				.setMessage(message).show();
	}

	private void showThread(JSONObject data) throws Exception {
		// Every row is replaced, allImages included, so nothing from the previous page remains.
		adapter.removeAll();
		adapter.currentPage = data.getInt("page");
		adapter.numPages = data.getInt("total_pages");
		adapter.allImages = new ArrayList<String>();

		SectionTitle title = new SectionTitle();
		title.title = data.getString("title");
		adapter.add(title);
		// optString with a null fallback leaves pollURL null when the key is missing, and
		// onListItemClick uses whatever the current page set.
		pollURL = data.optString("pollurl", null);
		if (pollURL != null) {
			adapter.add(new LinkRow());
		}
		Pager top = new Pager();
		top.textTop = true;
		adapter.add(top);

		JSONArray posts = data.getJSONArray("posts");
		for (int i = 0; i < posts.length(); i++) {
			Post post = toPost(posts.getJSONObject(i));
			// In the form PostParser tags the images with, so the gallery finds the tapped one
			for (String image : post.postImages) {
				// &amp; is replaced before &, so a&amp;b becomes a%26b; the other order would give
				// a%26amp;b.
				adapter.allImages.add(image.replaceAll("&amp;", "%26").replaceAll("&", "%26"));
			}
			adapter.add(post);
			if (i == 0 && DataManager.getInstance(mainApp).getAds() > 0) {
				adapter.add(new WebAd());
			}
		}
		adapter.add(new Pager());
	}

	/** Each key of the reply fills the Post field of the same name. */
	@SuppressWarnings("unchecked")
	private Post toPost(JSONObject json) throws Exception {
		Post post = new Post();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			// getField finds only public fields, so a reply key with no public Post field of that
			// name throws and the whole page fails as a parse error.
			Field field = Post.class.getField(key);
			if (field.getType() == ArrayList.class) {
				JSONArray values = json.getJSONArray(key);
				for (int i = 0; i < values.length(); i++) {
					((ArrayList<String>) field.get(post)).add(values.getString(i));
				}
			} else if (field.getType() == int.class) {
				field.setInt(post, json.getInt(key));
			} else if (field.getType() == boolean.class) {
				field.setBoolean(post, json.getBoolean(key));
			} else {
				field.set(post, json.getString(key));
			}
		}
		return post;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (adapter.getItem(position) instanceof LinkRow) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pollURL));
			// This extra asks the browser to reuse one window for links opened from this app.
			intent.putExtra("com.android.browser.application_id", getPackageName());
			startActivity(intent);
		}
	}

	/** 0 to 3 go to the first, previous, next and last page where it exists; 4 lets the user choose a page. */
	public void onPagerClicked(int code) {
		// For example, on page 1 of 5, codes 0 and 1 do nothing, 2 loads page 2 and 3 loads page
		// 5.
		switch (code) {
		case 0:
			if (adapter.currentPage > 1) {
				loadPage(1);
			}
			break;
		case 1:
			if (adapter.currentPage > 1) {
				loadPage(adapter.currentPage - 1);
			}
			break;
		case 2:
			if (adapter.currentPage < adapter.numPages) {
				loadPage(adapter.currentPage + 1);
			}
			break;
		case 3:
			if (adapter.currentPage < adapter.numPages) {
				loadPage(adapter.numPages);
			}
			break;
		case 4:
			// Dialog item i stands for page i + 1, so choosing the first item loads page 1.
			String[] pages = new String[adapter.numPages];
			for (int i = 0; i < pages.length; i++) {
				pages[i] = String.valueOf(i + 1);
			}
			new AlertDialog.Builder(this).setTitle(R.string.page).setItems(pages, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					loadPage(which + 1);
				}
			}).show();
			break;
		}
	}

	/** Replies with the selected posts' quotes in the order selected, or with this post's quote when none is selected. */
	public void onQuote(Post post) {
		StringBuilder quotes = new StringBuilder();
		for (Integer postID : selectedRows) {
			quotes.append(selectedQuotes.get(postID));
		}
		if (selectedRows.isEmpty()) {
			// For postUsername bob and quoteText hi this gives [QUOTE="bob"]hi[/QUOTE] followed by
			// a blank line.
			quotes.append(String.format("[QUOTE=\"%s\"]%s[/QUOTE]\n\n", post.postUsername, post.quoteText));
		}
		compose(R.string.reply, quotes.toString(), MODE_REPLY, "post_reply", "threadid", threadID);
	}

	public void onEdit(Post post) {
		compose(R.string.edit, post.editText, MODE_EDIT, "edit_post", "postid", post.postID);
	}

	private void compose(int title, String text, final int mode, final String cmd, final String idName, final int id) {
		final EditText edit = new EditText(this);
		edit.setText(text);
		new AlertDialog.Builder(this).setTitle(title).setView(edit)
				.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A reply sends cmd=post_reply with threadid and message; an edit sends
						// edit_post with postid instead.
						request(mode, "cmd", cmd, idName, String.valueOf(id), "message", edit.getText().toString());
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
}
