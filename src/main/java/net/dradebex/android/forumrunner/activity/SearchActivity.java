/*
 * A tab screen that keeps TabContentActivity's menu handling unchanged.
 */
package net.dradebex.android.forumrunner.activity;

public class SearchActivity extends TabContentActivity {
}
