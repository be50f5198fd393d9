/*
 * A tab screen with TabContentActivity's menu handling and nothing more.
 */
package net.dradebex.android.forumrunner.activity;

public class SubscribedActivity extends TabContentActivity {
}
