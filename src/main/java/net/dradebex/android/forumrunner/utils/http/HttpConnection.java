/*
 * Builds a URL-encoded form with addParam; post then sends it from a new thread with the cookie
 * store's cookies, saves the cookies the server sets, and hands the body or a failure to the
 * caller's handler. Every addParam call must come before post, since the thread reads params while
 * it sends.
 */
package net.dradebex.android.forumrunner.utils.http;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts a form on a background thread. The reply body is handed to the handler as what=2 with
 * obj set to the body; a failed request sends what=1 with no body. A request whose cancelRequest
 * flag is raised before the reply arrives sends nothing.
 */
public class HttpConnection {
	private static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;

	/**
	 * The flag is volatile so that a value set on the main thread is seen by the sending thread
	 * when the reply arrives.
	 */
	public volatile boolean cancelRequest = false;

	private final Handler handler;
	private final CookieStore cookieStore;
	private final StringBuilder params = new StringBuilder();

	public HttpConnection(Handler handler, CookieStore cookieStore) {
		this.handler = handler;
		this.cookieStore = cookieStore;
	}

	public void addParam(String name, String value) {
		try {
			if (params.length() > 0) {
				params.append('&');
			}
			// For example, name a b and value x&y append a+b=x%26y.
			params.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public void post(final String url) {
		new Thread() {
			@Override
			public void run() {
				String body = null;
				try {
					body = send(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!cancelRequest) {
					// Any exception, including a bad URL or an unreadable reply, leaves body null
					// and so sends DID_ERROR.
					handler.obtainMessage(body != null ? DID_SUCCEED : DID_ERROR, body).sendToTarget();
				}
			}
		}.start();
	}

	private String send(String url) throws Exception {
		URI uri = new URI(url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		String cookies = cookieStore.getCookieStringForURI(uri);
		if (cookies != null) {
			connection.setRequestProperty("Cookie", cookies);
		}
		OutputStream out = connection.getOutputStream();
		out.write(params.toString().getBytes("UTF-8"));
		out.close();

		// HttpURLConnection throws here for a status of 400 or more, so such a reply becomes
		// DID_ERROR and its cookies are not stored.
		InputStream in = connection.getInputStream();
		cookieStore.put(uri, connection.getHeaderFields());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
