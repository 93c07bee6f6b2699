// Stand-in for the AdColony rewarded (V4VC) ad (see AdColony.java).
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd {
    private AdColonyAdListener mListener;

    public AdColonyV4VCAd(String zone) {
        super(zone);
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        mListener = listener;
        return this;
    }

    public int getAvailableViews() {
        return AdColony.availableViews(mZone);
    }

    public void show() {
        AdColony.play(this, mListener);
    }
}
