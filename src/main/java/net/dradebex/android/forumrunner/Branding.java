/*
 * Holds the build switches and the tab list that a branded build would change. With no custom tabs
 * here, customTab finds nothing, so validTab is false for every name.
 */
package net.dradebex.android.forumrunner;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * What a branded build of the app changes. This build is the plain, unbranded one.
 */
public class Branding {
	public static final boolean IS_BRANDED = false;
	public static final boolean IS_LIMITED = false;

	/** Options of a branded build, such as FR_FORUMS_MENU_TITLE (a string resource ID). */
	public static final HashMap<String, Object> options = new HashMap<String, Object>();

	/**
	 * A branded build's own tabs: name, caption (string resource), icon (drawable resource) and
	 * the activity the tab hosts. This build has none.
	 */
	private static final Object[][] CUSTOM_TABS = {};

	public static String[] getTabOrder() {
		return new String[] { "forums", "news", "current", "messages", "subscribed", "profile", "search", "online" };
	}

	/**
	 * Callers must check this before calling tabCaption, tabIcon or tabIntent, because those index
	 * straight into customTab's result and throw on its null for an unknown name.
	 */
	public static boolean validTab(String name) {
		return customTab(name) != null;
	}

	public static int tabCaption(String name) {
		return (Integer) customTab(name)[1];
	}

	public static int tabIcon(String name) {
		return (Integer) customTab(name)[2];
	}

	public static Intent tabIntent(String name, Context context) {
		return new Intent(context, (Class<?>) customTab(name)[3]);
	}

	private static Object[] customTab(String name) {
		for (Object[] tab : CUSTOM_TABS) {
			if (tab[0].equals(name)) {
				return tab;
			}
		}
		return null;
	}
}
