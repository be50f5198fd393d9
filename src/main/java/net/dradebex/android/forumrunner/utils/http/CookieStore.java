/*
 * Adds to java.net.CookieManager a way to get the stored cookies as one header string.
 */
package net.dradebex.android.forumrunner.utils.http;

import android.text.TextUtils;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

/**
 * The app's cookies, kept in memory for as long as the app runs. HttpConnection stores what the
 * forum sets and sends it back; image loads take the same cookies as a header string.
 */
public class CookieStore extends CookieManager {
	/** The Cookie header value for uri, or null when no cookie applies. */
	public String getCookieStringForURI(URI uri) throws IOException {
		// get lists the matching cookies as name=value under Cookie, so a=1 and b=2 join to a=1;
		// b=2.
		List<String> cookies = get(uri, new HashMap<String, List<String>>()).get("Cookie");
		return cookies == null || cookies.isEmpty() ? null : TextUtils.join("; ", cookies);
	}
}
