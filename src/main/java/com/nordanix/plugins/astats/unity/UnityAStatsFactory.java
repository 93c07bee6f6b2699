/*
 * Static entry points that pass the Unity platform environment singleton to each tracking
 * library's initializer. Kontagent setup also receives a flat string array, which toProperties
 * turns into a Properties object.
 */
package com.nordanix.plugins.astats.unity;

import com.nordanix.plugins.astats.adx.AdX;
import com.nordanix.plugins.astats.kontagent.Kontagent;
import com.nordanix.plugins.astats.nanigans.GluNanigans;

import java.util.Properties;

public class UnityAStatsFactory {

    public static Kontagent initKontagent(final String[] properties, final boolean rootedDevice, final String mode, final boolean debug) {
        return Kontagent.create(UnityPlatformEnvironment.getInstance(), toProperties(properties), rootedDevice, mode, debug);
    }

    public static void initNanigans(final String facebookAppId, final String uid, final boolean isFirstLaunch, final boolean isDebug) {
    	GluNanigans.init(UnityPlatformEnvironment.getInstance(), facebookAppId, uid, isFirstLaunch, isDebug);
    }

    public static void initAdX(boolean isFirstLaunch, final boolean isDebug) {
    	AdX.init(UnityPlatformEnvironment.getInstance(), isFirstLaunch, isDebug);
    }
    
    private static Properties toProperties(final String[] keyValuePairs) {
        final Properties ret = new Properties();
        // Reads the array as key/value pairs and drops a trailing unpaired element; for example,
        // length 5 gives il = 4, so only two pairs are read. A repeated key keeps its last value.
        for (int i = 0, il = keyValuePairs.length - (keyValuePairs.length%2); i < il; i+=2) {
            ret.setProperty(keyValuePairs[i], keyValuePairs[i+1]);
        }
        return ret;
    }
}
