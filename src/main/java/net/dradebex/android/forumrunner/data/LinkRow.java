/*
 * A marker row for a thread's poll link; it carries no data.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class LinkRow implements Serializable {
	private static final long serialVersionUID = 6120447L;
}
