/*
 * Shadow for ActivityGroup whose getCurrentActivity asks the group's real LocalActivityManager for
 * its current activity, instead of reading the field that ShadowActivityGroup keeps.
 */
package net.dradebex.android.forumrunner.shadows;

import android.app.Activity;
import android.app.ActivityGroup;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Robolectric's built-in ShadowActivityGroup replaces getCurrentActivity() with a field that is only set by
 * shadowOf(group).setCurrentActivity(..), so it returns null. Restore the real behaviour
 * (LocalActivityManager's current activity). Registered in robolectric.properties.
 */
@Implements(ActivityGroup.class)
public class ShadowActivityGroupWithLam extends ShadowActivityGroup {
    /**
     * Robolectric injects the ActivityGroup being shadowed, so the call below runs the real
     * framework code.
     */
    @RealObject private ActivityGroup realGroup;

    @Implementation
    @Override
    protected Activity getCurrentActivity() {
        return realGroup.getLocalActivityManager().getCurrentActivity();
    }
}
