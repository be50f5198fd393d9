/*
 * Shows a list of image URLs from the intent in a thumbnail gallery with a large view of the
 * selected one. Every load sends the cookies the application's cookie store holds for that image's
 * URI. The save menu writes the loaded bitmap of the selected image as a PNG to external storage
 * and then connects the media scanner. The scanner callbacks pass through handler: connect leads
 * to scanFile, and onScanCompleted disconnects.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.imageloader.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;

public class GalleryViewActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	private static volatile ForumRunnerApplication mainApp;

	private Gallery gallery;
	private ImageView imageView;
	private ImageAdapter adapter;

	private ArrayList<String> images;
	private ImageLoader imageLoader;

	/**
	 * Index into images, updated on click and on selection; it starts at 0.
	 */
	private int selected;

	/**
	 * Path of the last saved image, read by onMediaScannerConnected and cleared when a scan
	 * returns no URI.
	 */
	private String savedImageFilename;
	private MediaScannerConnection mediaScannerConnection;

	/**
	 * Both callbacks are posted to handler so the activity's methods run on the thread that
	 * created it in onCreate.
	 */
	private MediaScannerConnection.MediaScannerConnectionClient mediaScanConnClient = new MediaScannerConnection.MediaScannerConnectionClient() {
		public void onMediaScannerConnected() {
			Log.i("FR", "MediaScannerConnectionClient.onMediaScannerConnected...");
			handler.post(new Runnable() {
				public void run() {
					GalleryViewActivity.this.onMediaScannerConnected();
				}
			});
		}

		public void onScanCompleted(final String path, final Uri uri) {
			Log.i("FR", "MediaScannerConnectionClient.onScanCompleted: path " + path + ", uri " + uri);
			handler.post(new Runnable() {
				public void run() {
					GalleryViewActivity.this.onScanCompleted(path, uri);
				}
			});
		}
	};

	private Handler handler;

	/** Called when the activity is first created. */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.galleryview);

		mainApp = (ForumRunnerApplication) this.getApplicationContext();

		gallery = (Gallery)this.findViewById(R.id.gallery);
		imageView = (ImageView)this.findViewById(R.id.image);

		imageLoader = new ImageLoader();

		// The images list may be missing from the intent; an empty list is used then.
		images = (ArrayList<String>)this.getIntent().getSerializableExtra("images");
		if (images == null) {
			images = new ArrayList<String>();
		}
		mediaScannerConnection = new MediaScannerConnection(this, mediaScanConnClient);
		handler = new Handler();

		adapter = new ImageAdapter(this, images);
		gallery.setAdapter(adapter);

		gallery.setOnItemClickListener(this);
		gallery.setOnItemSelectedListener(this);

		String selectedImage = this.getIntent().getStringExtra("selectedImage");
		// indexOf compares with equals; a missing or unknown selectedImage gives -1, and then
		// nothing is preselected or loaded here.
		int index = images.indexOf(selectedImage);
		if (index > -1) {
			gallery.setSelection(index);

			String cookieString = null;

			try {
				// If the URI cannot be parsed, cookieString stays null and the image loads without
				// cookies.
				cookieString = mainApp.cookieStore.getCookieStringForURI(new URI(images.get(index)));
			} catch (Exception e) {
				e.printStackTrace();
			}

			imageLoader.bind(imageView, images.get(index), null, cookieString);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.galleryview, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.saveimage:
				// The bitmap comes from the loader for the currently selected image. It is null
				// when that image has not been loaded, or the gallery is empty, and then only an
				// error toast is shown.
				Bitmap bitmap = selected < images.size() ? imageLoader.getBitmap(images.get(selected)) : null;
				if (bitmap != null) {
					String path = Environment.getExternalStorageDirectory().toString();
					Time ts = new Time();
					ts.setToNow();
					// The name encodes the current time down to the second, so two saves within
					// the same second use the same file name.
					File fp = new File(path, ts.format("ForumRunner_%Y%m%d_%H%M%S.png"));
					try {
						OutputStream fpStream = new FileOutputStream(fp);

						// PNG is lossless, so the quality value 90 has no effect.
						bitmap.compress(Bitmap.CompressFormat.PNG, 90, fpStream);
						fpStream.close();

						Toast.makeText(mainApp, MessageFormat.format(this.getString(R.string.bitmapsaved), ts.format("ForumRunner_%Y%m%d_%H%M%S.png")), Toast.LENGTH_LONG).show();

						// Set before connect so the scan requested on connection targets this
						// file.
						savedImageFilename = fp.toString();

						/* Update file index */
						if (mediaScannerConnection != null) {
							mediaScannerConnection.connect();
						}
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(mainApp, this.getString(R.string.bitmapsaveerror), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(mainApp, this.getString(R.string.bitmaperror), Toast.LENGTH_SHORT).show();
				}

			return true;

		default:
			break;
		}

		return false;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selected = position;

		String cookieString = null;

		try {
			cookieString = mainApp.cookieStore.getCookieStringForURI(new URI(images.get(position)));
		} catch (Exception e) {
			e.printStackTrace();
		}

		imageLoader.bind(adapter, imageView, images.get(position), cookieString);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		selected = position;

		String cookieString = null;

		try {
			cookieString = mainApp.cookieStore.getCookieStringForURI(new URI(images.get(position)));
		} catch (Exception e) {
			e.printStackTrace();
		}

		imageLoader.bind(adapter, imageView, images.get(position), cookieString);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	public class ImageAdapter extends BaseAdapter {
		/**
		 * Resource id from the GalleryView styleable's first attribute; 0 when it is not set.
		 */
		int galleryItemBackground;
		private Context ctx;
		private ArrayList<String> images;

		public ImageAdapter(Context c, ArrayList<String> images) {
			ctx = c;
			if (images == null) {
				this.images = new ArrayList<String>();
			} else {
				this.images = images;
			}
			TypedArray a = GalleryViewActivity.this.obtainStyledAttributes(R.styleable.GalleryView);
			galleryItemBackground = a.getResourceId(0, 0);
			a.recycle();
		}

		public int getCount() {
			return images.size();
		}

		public Object getItem(int position) {
			return images.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * convertView is never reused: every call creates a new 100x100 ImageView and binds it
		 * through the loader with this adapter.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = new ImageView(ctx);
			i.setLayoutParams(new Gallery.LayoutParams(100, 100));
			i.setScaleType(ImageView.ScaleType.FIT_CENTER);

			String cookieString = null;

			try {
				cookieString = mainApp.cookieStore.getCookieStringForURI(new URI(images.get(position)));
			} catch (Exception e) {
				e.printStackTrace();
			}

			imageLoader.bind(this, i, images.get(position), cookieString);

			i.setBackgroundResource(galleryItemBackground);

			return i;
		}
	}

	private void onMediaScannerConnected() {
		Log.i("FR", "onMediaScannerConnected()...");

		Log.i("FR", "- Requesting scan for file: " + savedImageFilename);
		// A null MIME type leaves the scanner to infer the type from the .png extension.
		mediaScannerConnection.scanFile(savedImageFilename, null);
	}

	private void onScanCompleted(String path, Uri uri) {
		Log.i("FR", "onScanCompleted: path " + path + ", uri " + uri);
		// Disconnecting after each scan means the next save connects again and the whole callback
		// chain repeats.
		mediaScannerConnection.disconnect();

		if (uri == null) {
			Log.w("FR", "onScanCompleted: scan failed.");
			savedImageFilename = null;
		}
	}
}
