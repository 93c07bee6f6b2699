// Stand-in for the AdColony ad type (see AdColony.java): one ad of a zone.
package com.jirbo.adcolony;

public class AdColonyAd {
    final String mZone;

    AdColonyAd(String zone) {
        mZone = zone;
    }
}
