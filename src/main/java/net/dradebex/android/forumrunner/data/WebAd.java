/*
 * Serializable type with no fields beyond its fixed serialVersionUID.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class WebAd implements Serializable {
	private static final long serialVersionUID = 8799150L;
}
