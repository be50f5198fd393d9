/*
 * A tab screen whose menu behaviour comes wholly from TabContentActivity.
 */
package net.dradebex.android.forumrunner.activity;

public class ProfileActivity extends TabContentActivity {
}
