package com.nordanix.plugins.AUnityInstaller;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's start. MainActivity looks this class up by name once the data is installed.
 */
public class UnityLauncherActivity extends UnityPlayerActivity {
}
