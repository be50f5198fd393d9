/*
 * Tests ThreadViewActivity and its ThreadAdapter against the ForumServer's seeded threads. Thread
 * 1 has twelve posts at five per page, so three pages, and thread 2 carries a poll. open can log
 * in as alice first, then builds the activity and waits until the adapter has rows. row renders an
 * adapter position as a fresh view so its texts and drawables can be read. Rows run: title at 0,
 * top pager at 1, then the posts, with an optional ad row and a bottom pager after them.
 */
package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.android.imageloader.ImageLoader;

import net.dradebex.android.forumrunner.activity.ForumBrowserActivity;
import net.dradebex.android.forumrunner.activity.GalleryViewActivity;
import net.dradebex.android.forumrunner.activity.ProfileActivity;
import net.dradebex.android.forumrunner.activity.ThreadViewActivity;
import net.dradebex.android.forumrunner.adapter.ThreadAdapter;
import net.dradebex.android.forumrunner.data.LinkRow;
import net.dradebex.android.forumrunner.data.Post;
import net.dradebex.android.forumrunner.data.WebAd;
import net.dradebex.android.forumrunner.utils.PostParser;

import org.ccil.cowan.tagsoup.Parser;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ThreadViewTest extends ForumTestCase {
	private ThreadViewActivity thread;
	private ThreadAdapter adapter;

	private void open(int threadID, boolean loggedIn) throws Exception {
		if (loggedIn) {
			app.db.setForumCredentials(forumID, "alice", "wonderland");
			// Opening the forum tabs with stored credentials logs in before the thread is
			// requested, so the server marks posts with canPost and with canEdit for alice's own.
			openForumTabs();
		}
		Intent i = new Intent(app, ThreadViewActivity.class).putExtra("threadID", threadID).putExtra("threadTitle", "A thread");
		thread = Robolectric.buildActivity(ThreadViewActivity.class, i).setup().get();
		adapter = (ThreadAdapter) thread.getListAdapter();
		waitFor(() -> adapter.getCount() > 0);
	}

	private View row(int position) {
		// A null convertView makes the adapter build a new view on every call, so no view is
		// recycled between checks.
		return adapter.getView(position, null, thread.getListView());
	}

	/** Clicks a view of the top pager, then waits for the page. */
	private void clickAndWaitForPage(int viewID, int page) throws Exception {
		row(1).findViewById(viewID).performClick();
		// The page loads in the background, so the test waits until the adapter reports the new
		// page number.
		waitFor(() -> adapter.currentPage == page);
	}

	private static int drawableOf(View row, int viewID) {
		ImageView image = (ImageView) row.findViewById(viewID);
		// Gives the resource ID the drawable was created from, or 0 when there is none, so it
		// compares directly with R.drawable constants.
		return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	/** The drawables behind the shaded blocks under a post text, depth first. */
	private static void shades(View view, List<Integer> found) {
		// Only LinearLayouts with a background count. The recursion continues below them, so
		// nested quotes are listed from the outside in.
		if (view instanceof LinearLayout && view.getBackground() != null) {
			found.add(shadowOf(view.getBackground()).getCreatedFromResId());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			shades(((ViewGroup) view).getChildAt(i), found);
		}
	}

	@Test
	public void aThreadPageShowsTitlePagersPostsAndTheAd() throws Exception {
		// With ads set, the login reply asks for ads, and the adapter places a WebAd row after the
		// first post.
		forum.ads = 1;
		open(1, true);
		assertEquals("Welcome to the forum\n", text(row(0)));
		assertTrue(text(row(1)).contains("Page 1 of 3"));
		// Rows here: 0 title, 1 pager, 2 first post, 3 ad, 4 to 7 posts two to five, and 8 the
		// bottom pager.
		assertTrue(adapter.getItem(3) instanceof WebAd);
		assertTrue(text(row(8)).contains("Page 1 of 3"));
		assertEquals(5, adapter.getCountType(ThreadAdapter.TYPE_POST));

		View first = row(2);
		String header = text(first.findViewById(R.id.headerbar));
		// The header shows the name, user title, date and post count. alice has 7 posts counted
		// over all threads: post 1, the odd posts 3 to 11 of thread 1 and her reply in thread 2.
		assertEquals("alice\nAdministrator\n2026-08-01 12:00\nPosts: 7\n", header);
		assertTrue(text(first.findViewById(R.id.posttext)).startsWith("Welcome to the forum.\nOuter quote\nInner quote\nInnermost quote\n"));
		List<Integer> shades = new ArrayList<Integer>();
		shades(first.findViewById(R.id.posttext), shades);
		// Three nested blockquotes give three shaded blocks, from light on the outside to dark on
		// the inside.
		assertEquals(Arrays.asList(R.drawable.lightquote, R.drawable.mediumquote, R.drawable.darkquote), shades);
		// Four images: a row of 3 and a row of 1
		ViewGroup postText = (ViewGroup) first.findViewById(R.id.posttext);
		// The last two children of the post text are the image rows: four images make a row of
		// three and then a row of one.
		ViewGroup images = (ViewGroup) postText.getChildAt(postText.getChildCount() - 2);
		assertEquals(3, images.getChildCount());
		assertEquals(1, ((ViewGroup) postText.getChildAt(postText.getChildCount() - 1)).getChildCount());

		// bob's avatar is missing on the forum
		final View bob = row(4);
		// Row 4 is post 2, by bob. His avatar is a .gif, which the server answers with 404, so the
		// view falls back to noavatar once loading fails.
		waitFor(() -> drawableOf(bob, R.id.postavatar) == R.drawable.noavatar);
	}

	@Test
	public void aThreadWithAPollLinksToIt() throws Exception {
		open(2, false);
		// A thread with a pollurl gets a LinkRow at position 1, ahead of the pager.
		assertTrue(adapter.getItem(1) instanceof LinkRow);
		assertEquals("View poll\n", text(row(1)));
		thread.getListView().performItemClick(null, 1, 1);
		assertEquals(forum.url + "/poll.php?threadid=2", shadowOf(thread).getNextStartedActivity().getDataString());
	}

	@Test
	public void removingARowKeepsTheTypesOfTheRowsAfterIt() throws Exception {
		open(2, false);
		// Removing the title row shifts every row up by one, and the view types must shift with
		// them, so the link row is now at 0 and the pager at 1.
		adapter.remove(0);
		assertEquals(ThreadAdapter.TYPE_LINKROW, adapter.getItemViewType(0));
		assertEquals(ThreadAdapter.TYPE_PAGER, adapter.getItemViewType(1));
	}

	@Test
	public void linkTextBeforeAnImageIsShown() {
		Post post = new Post();
		// The link wraps both text and an image; the text must still be output alongside the
		// image.
		post.postText = "<a href=\"tt://threadTableView/2\">See the poll<img src=\"" + forum.url + "/images/1.png\"></a>";
		LinearLayout layout = new LinearLayout(app);
		// PostParser is used directly on a bare LinearLayout, with an empty image list and no
		// activity.
		new PostParser(app, new Parser(), new ImageLoader(), new ArrayList<String>()).convert(post, layout);
		assertEquals("See the poll\n", text(layout));
	}

	@Test
	public void pagersGoToEachPageAndShowOffArrowsAtTheEnds() throws Exception {
		open(1, false);
		// On page 1 the first-page arrow shows its off drawable.
		assertEquals(R.drawable.pager_firstpageoff, drawableOf(row(1), R.id.pager_firstpage));
		clickAndWaitForPage(R.id.pager_nextpage, 2);
		clickAndWaitForPage(R.id.pager_lastpage, 3);
		View last = row(1);
		// On the last page the next arrow is off while the previous arrow stays on.
		assertEquals(R.drawable.pager_nextpageoff, drawableOf(last, R.id.pager_nextpage));
		assertEquals(R.drawable.pager_prevpage, drawableOf(last, R.id.pager_prevpage));
		clickAndWaitForPage(R.id.pager_prevpage, 2);
		clickAndWaitForPage(R.id.pager_firstpage, 1);

		row(1).findViewById(R.id.pager_page).performClick();
		// The page button opens a list of pages, and item 2 is the third entry, so page 3.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitFor(() -> adapter.currentPage == 3);
	}

	/** The text of the compose dialog shown last; sends it with more text added. */
	private String sendComposed(String added) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = (EditText) find(dialog.getWindow().getDecorView(), EditText.class::isInstance);
		// The text is read before appending, so the value returned is what the dialog opened with.
		String text = edit.getText().toString();
		edit.append(added);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return text;
	}

	@Test
	public void selectedPostsAreQuotedInTheOrderSelectedAndTheReplyIsShown() throws Exception {
		open(1, true);
		// Select posts 3, 1 and 2, then post 1 again to drop it
		for (int position : new int[] { 4, 2, 3, 2 }) {
			// Clicking a header bar toggles its post's selection, and the selection keeps the
			// order in which posts were chosen.
			row(position).findViewById(R.id.headerbar).performClick();
		}
		assertEquals(Arrays.asList(3, 2), thread.selectedRows);
		// The quote button on any post quotes every selected post in selection order, each as a
		// QUOTE block followed by a blank line.
		row(2).findViewById(R.id.quote).performClick();
		assertEquals("[QUOTE=\"alice\"]Post 3 of the welcome thread.[/QUOTE]\n\n"
				+ "[QUOTE=\"bob\"]Post 2 of the welcome thread.[/QUOTE]\n\n", sendComposed("Agreed."));
		// The reply is the thirteenth post, so the thread grows to three pages and the last page
		// holds posts 11, 12 and 13.
		waitFor(() -> adapter.currentPage == 3 && adapter.getCountType(ThreadAdapter.TYPE_POST) == 3);
		assertTrue(thread.selectedRows.isEmpty());
		// The newest post sits just before the bottom pager. The server turns QUOTE tags into
		// blockquotes, so each quoted text shows on its own line.
		View reply = row(adapter.getCount() - 2);
		assertEquals("Post 3 of the welcome thread.\nPost 2 of the welcome thread.\nAgreed.\n", text(reply.findViewById(R.id.posttext)));
	}

	@Test
	public void onlyTheirOwnPostsCanBeEditedAndAreSaved() throws Exception {
		open(1, true);
		// Row 3 is post 2, by bob, so alice gets no edit button there.
		assertEquals(View.INVISIBLE, row(3).findViewById(R.id.edit).getVisibility());
		// Calling onEdit directly gets past the hidden button, so the server's refusal is checked
		// as well.
		thread.onEdit((Post) adapter.getItem(3));
		sendComposed(" Edited.");
		waitFor(() -> "You can only edit your own posts.".equals(alertMessage()));

		row(2).findViewById(R.id.edit).performClick();
		// Editing starts from the post's BBCode source, and the saved text replaces postText once
		// the page is reloaded.
		assertEquals("Welcome to the forum.", sendComposed(" Edited."));
		waitFor(() -> ((Post) adapter.getItem(2)).postText.equals("Welcome to the forum. Edited."));
	}

	/** The TextView under root that shows text. */
	private static View withText(View root, String text) {
		return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
	}

	@Test
	public void linksAndAvatarsOpenTheirScreens() throws Exception {
		open(1, false);
		View first = row(2);
		// A threadTableView link opens ThreadViewActivity with the link text as title, a
		// forumTableView link opens ForumBrowserActivity, a web link starts a view intent and a
		// named anchor starts nothing.
		withText(first, "the poll thread").performClick();
		Intent started = shadowOf(thread).getNextStartedActivity();
		assertEquals(ThreadViewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(2, started.getIntExtra("threadID", 0));
		assertEquals("the poll thread", started.getStringExtra("threadTitle"));
		withText(first, "the news forum").performClick();
		started = shadowOf(thread).getNextStartedActivity();
		assertEquals(ForumBrowserActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(3, started.getIntExtra("forumID", 0));
		withText(first, "a web page").performClick();
		assertEquals("https://www.example.com/", shadowOf(thread).getNextStartedActivity().getDataString());
		withText(first, "an anchor").performClick();
		assertNull(shadowOf(thread).getNextStartedActivity());

		first.findViewById(R.id.postavatar).performClick();
		started = shadowOf(thread).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), started.getComponent().getClassName());
		// The server gives alice user ID 1.
		assertEquals(1, started.getIntExtra("userID", 0));
	}

	@Test
	public void anImageOpensTheGalleryOnAllImagesOfThePage() throws Exception {
		open(1, false);
		ViewGroup postText = (ViewGroup) row(2).findViewById(R.id.posttext);
		((ViewGroup) postText.getChildAt(postText.getChildCount() - 2)).getChildAt(1).performClick();
		Intent started = shadowOf(thread).getNextStartedActivity();
		assertEquals(GalleryViewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(forum.url + "/images/2.png", started.getStringExtra("selectedImage"));
		List<String> images = new ArrayList<String>();
		for (int i = 1; i <= 4; i++) {
			images.add(forum.url + "/images/" + i + ".png");
		}
		assertEquals(images, started.getSerializableExtra("images"));
	}
}
