package com.nordanix.plugins.astats;

import android.app.Activity;

/**
 * What the stats plug-ins need from their host. The host (the Unity game) hands an implementation in.
 */
public interface AStatsPlatformEnvironment {

    Activity getCurrentActivity();
}
