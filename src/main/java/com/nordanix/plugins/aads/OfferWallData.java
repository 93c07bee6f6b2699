package com.nordanix.plugins.aads;

/**
 * An offer wall with the name of the drawable that its button shows.
 */
public class OfferWallData {
    private final OfferWall mOfferWall;
    private final String mIcon;

    public OfferWallData(OfferWall offerWall, String icon) {
        mOfferWall = offerWall;
        mIcon = icon;
    }

    public OfferWall getOfferWall() {
        return mOfferWall;
    }

    public String getIcon() {
        return mIcon;
    }
}
