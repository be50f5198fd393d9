/*
 * Serializable state that DataManager stores whole in preferences: login flags and credentials,
 * counts, push settings, favourite forums and header colour. The fixed serialVersionUID keeps
 * previously stored copies readable. Booleans start false, numbers 0 and references null.
 */
package net.dradebex.android.forumrunner.utils;

import java.io.Serializable;
import java.util.HashMap;

public class Data implements Serializable
{
	private static final long serialVersionUID = 19877710L;
	public int ads;
	public int currentForumID;
	public String frVersion;
	public String frPlatform;
	public boolean loggedIn;
	public boolean useCMS;
	public int cmsSectionID;
	public String username;
	public String subCount;
	public String pmCount;
	public String md5Password;
	public String ptPassword;
	public String deviceToken;
	public boolean usingPush = false;
	public String pushUsername;
	public String pushPassword;
	public boolean pushVerified = false;
	public HashMap<Number, String> favoriteForums;
	public HashMap<Number, String> forumFavoriteForums;
	public String headerColor;
}
