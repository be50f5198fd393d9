/*
 * A row holding a thread page's title, shown first.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class SectionTitle implements Serializable {
	private static final long serialVersionUID = 4471950L;
	public String title;
}
