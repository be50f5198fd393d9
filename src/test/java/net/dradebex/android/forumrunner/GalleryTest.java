/*
 * Checks the save menu item of GalleryViewActivity. Without a loaded image it shows the
 * bitmaperror toast. Once the shown image has loaded from the ForumServer, it writes one PNG to
 * external storage, shows the bitmapsaved toast with the file name and has the media scanner
 * report the file. MediaProvider is registered under the authority media so that the scanner's
 * call lands in the test and records what was scanned.
 */
package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;

import net.dradebex.android.forumrunner.activity.GalleryViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class GalleryTest extends ForumTestCase {
	/** The phone's media store, as far as the media scanner needs it. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Written by whichever thread the scanner calls on and read by the test's polling loop,
		 * hence volatile. It stays null until the first call and, being static, is not reset
		 * between tests.
		 */
		static volatile String scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			scanned = method + " " + arg;
			return null;
		}

		public boolean onCreate() { return true; }
		/**
		 * The other ContentProvider methods do nothing and return null or 0; only call is used
		 * here.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void theGallerySavesTheShownImageOnceLoaded() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		ArrayList<String> images = new ArrayList<String>(Arrays.asList(forum.url + "/images/1.png", forum.url + "/images/2.png"));
		Intent i = new Intent(app, GalleryViewActivity.class).putExtra("images", images).putExtra("selectedImage", images.get(1));
		ActivityController<GalleryViewActivity> controller = Robolectric.buildActivity(GalleryViewActivity.class, i).create();
		GalleryViewActivity gallery = controller.get();
		// Only create has run, so no image has loaded yet and saving must fail.
		shadowOf(gallery).clickMenuItem(R.id.saveimage);
		assertEquals(app.getString(R.string.bitmaperror), ShadowToast.getTextOfLatestToast());
		// The remaining lifecycle steps let the gallery start loading the selected image, the
		// second of the two.
		controller.start().resume().visible();

		final ImageView image = (ImageView) gallery.findViewById(R.id.image);
		waitFor(() -> image.getDrawable() != null);
		shadowOf(gallery).clickMenuItem(R.id.saveimage);
		// Exactly one file is expected, the one this save wrote; its name must have a block of
		// eight digits and a block of six.
		String[] saved = Environment.getExternalStorageDirectory().list();
		assertEquals(1, saved.length);
		assertTrue(saved[0].matches("ForumRunner_\\d{8}_\\d{6}\\.png"));
		assertEquals(MessageFormat.format(app.getString(R.string.bitmapsaved), saved[0]), ShadowToast.getTextOfLatestToast());
		waitFor(() -> MediaProvider.scanned != null);
		assertTrue(MediaProvider.scanned, MediaProvider.scanned.contains(saved[0]));
	}

	@Test
	public void aGalleryStartedWithoutImagesHasNothingToSave() {
		// There are no intent extras, so there is no image list at all, and the same error toast
		// covers this case.
		GalleryViewActivity gallery = Robolectric.buildActivity(GalleryViewActivity.class).setup().get();
		shadowOf(gallery).clickMenuItem(R.id.saveimage);
		assertEquals(app.getString(R.string.bitmaperror), ShadowToast.getTextOfLatestToast());
	}
}
