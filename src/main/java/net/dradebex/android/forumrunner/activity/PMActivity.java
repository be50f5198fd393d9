/*
 * A tab screen that only inherits TabContentActivity's empty menu handling.
 */
package net.dradebex.android.forumrunner.activity;

public class PMActivity extends TabContentActivity {
}
