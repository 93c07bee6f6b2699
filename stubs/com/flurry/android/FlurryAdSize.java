// Stand-in for the Flurry ad sizes (see FlurryAds.java).
package com.flurry.android;

public enum FlurryAdSize {
    FULLSCREEN
}
