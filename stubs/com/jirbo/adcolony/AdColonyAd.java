// Stand-in for the AdColony ad type (see AdColony.java): one ad of a zone.
package com.jirbo.adcolony;

public class AdColonyAd {
    final String mZone;
    boolean mShown;
    boolean mSkipped;

    AdColonyAd(String zone) {
        mZone = zone;
    }

    /** Whether the last attempt played the video. */
    public boolean shown() {
        return mShown;
    }

    /** Whether the user skipped the video before its end. */
    public boolean skipped() {
        return mSkipped;
    }

    /** Whether the user closed the video before its end; this stand-in's views are never closed early. */
    public boolean canceled() {
        return false;
    }
}
