/*
 * STAND-IN for the ImageLoader library (com.google.android.imageloader), which no registry
 * serves. A small working replacement: it downloads each image on a background thread with the
 * given Cookie header, decodes it, keeps it in this loader's cache and sets it on the view on the
 * main thread, or reports the failure.
 */
package com.google.android.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageLoader {
	public enum BindResult { OK, LOADING, ERROR }

	public interface ErrorCallback {
		void onImageLoaderError(ImageView view, String url, Throwable error);
	}

	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/** The URL each view was last bound to; a late image for an older URL is not shown. */
	private final Map<ImageView, String> bound = new WeakHashMap<ImageView, String>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public BindResult bind(ImageView view, String url, ErrorCallback callback, String cookie) {
		return bind(null, view, url, callback, cookie);
	}

	/** Binds the image and tells the adapter once it has loaded. */
	public BindResult bind(BaseAdapter adapter, ImageView view, String url, String cookie) {
		return bind(adapter, view, url, null, cookie);
	}

	/** The image, once it has loaded; else null. */
	public Bitmap getBitmap(String url) {
		return cache.get(url);
	}

	private BindResult bind(final BaseAdapter adapter, final ImageView view, final String url,
			final ErrorCallback callback, final String cookie) {
		bound.put(view, url);
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return BindResult.OK;
		}
		final URL address;
		try {
			address = new URL(url);
		} catch (MalformedURLException e) {
			return BindResult.ERROR;
		}
		view.setImageDrawable(null);
		new Thread() {
			@Override
			public void run() {
				Bitmap loaded = null;
				Throwable error = null;
				try {
					URLConnection connection = address.openConnection();
					if (cookie != null) {
						connection.setRequestProperty("Cookie", cookie);
					}
					InputStream in = connection.getInputStream();
					loaded = BitmapFactory.decodeStream(in);
					in.close();
					if (loaded == null) {
						error = new IOException("Not an image: " + url);
					}
				} catch (IOException e) {
					error = e;
				}
				final Bitmap result = loaded;
				final Throwable failure = error;
				handler.post(new Runnable() {
					public void run() {
						if (result != null) {
							cache.put(url, result);
						}
						if (!url.equals(bound.get(view))) {
							return;
						}
						if (result != null) {
							view.setImageBitmap(result);
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else if (callback != null) {
							callback.onImageLoaderError(view, url, failure);
						}
					}
				});
			}
		}.start();
		return BindResult.LOADING;
	}
}
