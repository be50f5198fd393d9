/*
 * Replaces the static isSdkSandboxActivityIntent of the hidden SdkSandboxActivityAuthority class,
 * so activities launched through LocalActivityManager are always treated as ordinary activities.
 */
package net.dradebex.android.forumrunner.shadows;

import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * API 35's ActivityThread.performLaunchActivity asks SdkSandboxActivityAuthority whether the intent is an
 * SDK-sandbox activity; under Robolectric that NPEs (mSystemContext == null) or hits an unsupported
 * IPackageManager.getSdkSandboxPackageName(). Only LocalActivityManager (ActivityGroup/TabActivity) goes
 * down this path. Registered in src/test/resources/robolectric.properties (shadows=...).
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
    /**
     * The class is named by string and marked isInAndroidSdk false because it is not part of the
     * public SDK; both arguments are ignored and the answer is always false.
     */
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
