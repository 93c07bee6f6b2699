package com.nordanix.plugins.aads;

import android.app.Activity;

/**
 * What the ads plug-ins need from their host. The host (the Unity game) hands an implementation in.
 */
public interface AAdsPlatformEnvironment {

    /**
     * @return the activity now in front; callers use it as a Context and to start activities
     */
    Activity getCurrentActivity();
}
