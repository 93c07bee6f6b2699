// Stand-in for the Flurry ad types (see FlurryAds.java).
package com.flurry.android;

public enum FlurryAdType {
    VIDEO_TAKEOVER
}
