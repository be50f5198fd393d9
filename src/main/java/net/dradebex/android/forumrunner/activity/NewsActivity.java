package net.dradebex.android.forumrunner.activity;

/**
 * A tab screen that keeps TabContentActivity's menu handling unchanged.
 */
public class NewsActivity extends TabContentActivity {
}
