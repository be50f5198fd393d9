/*
 * A pager row; ThreadViewActivity puts one above the posts, with its text on top, and one below.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class Pager implements Serializable {
	private static final long serialVersionUID = 3306951L;
	/** The page text shows above the arrows (top pager) rather than below them. */
	public boolean textTop;
}
