/*
 * Screen opened by VideoAds.launchScreen that offers up to two offer-wall buttons and a
 * watch-video button. onCreate reads the icon resource names that VideoAds put into the intent,
 * turns them into resource ids by name, fills the buttons, then registers its own listener with
 * the shared VideoAdsManager and preloads under the "videoads" placement. A press starts a button
 * timer, and further presses are ignored while it runs. The timer is cancelled when a video
 * finishes or fails and on every resume. onDestroy unregisters the listener and reports
 * onCloseVideoAds to the game callbacks.
 */
package com.nordanix.plugins.aads.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.util.KitchenTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Video Ads screen activity.
 */
public class VideoAdsActivity extends Activity {
    /**
     * Extra keys that VideoAds.launchScreen fills: one icon name per offer wall, plus the medium
     * and small currency icon names.
     */
    public static final String ARGUMENT_OFFERWALL_ICONS = "ARGUMENT_OFFERWALL_ICONS";
    public static final String ARGUMENT_CURRENCY_ICON_MEDIUM = "ARGUMENT_CURRENCY_ICON_MEDIUM";
    public static final String ARGUMENT_CURRENCY_ICON_SMALL = "ARGUMENT_CURRENCY_ICON_SMALL";

    /**
     * Takes the highlight colour as bare hex RGB and is closed by HIGHLIGHT_END; both are passed
     * as the two arguments of the button text formats.
     */
    private static final String HIGHLIGHT_START = "<font color=#%x>";
    private static final String HIGHLIGHT_END = "</font>";
    private static final long BUTTONS_TIMEOUT = 3000; // 3 sec

    private final XLogger log = XLoggerFactory.getXLogger(getClass());

    private Html.ImageGetter mHtmlImageGetter;
    private Html.ImageGetter mHtmlImageGetterSmall;
    private KitchenTimer buttonsTimer;
    /**
     * Set only when a manager existed in onCreate, so onDestroy removes exactly what was added.
     */
    private VideoAdsManager.Callbacks mCallbacks;
    /**
     * Stays false until the user presses watch or a video finishes or fails, so a failure of the
     * automatic preload at open shows no toast.
     */
    private boolean mShowNoMoreVideosToast;
    private int offerWall0ButtonID;
    private int offerWall1ButtonID;
    private int watchVideoButtonID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // VideoAds keeps its callbacks in static fields; null here means it has not been
        // initialized in this process.
        if (getCallbacks() == null) {
            log.warn("No callbacks found. App has probably been killed - exit");
            finish();
        }

        setContentView(getResourceId("activity_video_ads", "layout"));

        buttonsTimer = new KitchenTimer();

        Intent i = getIntent();

        String currencyIcon = i.getStringExtra(ARGUMENT_CURRENCY_ICON_MEDIUM);
        String currencySmallIcon = i.getStringExtra(ARGUMENT_CURRENCY_ICON_SMALL);

        List<String> offerWallStringIcons = i.getStringArrayListExtra(ARGUMENT_OFFERWALL_ICONS);

        // Resources.getIdentifier yields 0 for an unknown name, so a bad icon name still adds an
        // entry and keeps its button visible.
        List<Integer> offerWallIcons = new ArrayList<Integer>();
        if (offerWallStringIcons != null) {
            for (String icon : offerWallStringIcons) {
                offerWallIcons.add(getResourceId(icon, "drawable"));
            }
        }

        // The medium getter serves button texts and the small one serves the reward toast.
        mHtmlImageGetter = createImageGetter(currencyIcon);
        mHtmlImageGetterSmall = createImageGetter(currencySmallIcon);

        initUI(offerWallIcons);

        // The listener is added before preload so that a preload result reported during the call
        // still reaches this screen.
        if (VideoAds.getVideoAdsManager() != null) {
            mCallbacks = new VideoAdsManagerCallbacks();
            VideoAds.getVideoAdsManager().addCallbacks(mCallbacks);

            VideoAds.getVideoAdsManager().preload("videoads");
        }
    }

    @Override
    public void onDestroy() {

        log.entry();

        super.onDestroy();

        if (VideoAds.getVideoAdsManager() != null && mCallbacks != null) {
            VideoAds.getVideoAdsManager().removeCallbacks(mCallbacks);
        }

        if (getCallbacks() != null) {
            getCallbacks().onCloseVideoAds();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (VideoAds.getVideoAdsManager() != null) {
            VideoAds.getVideoAdsManager().resume();
        }
        // Re-enables the buttons when the user comes back from an offer wall or a video.
        buttonsTimer.cancel();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (VideoAds.getVideoAdsManager() != null) {
            VideoAds.getVideoAdsManager().pause();
        }
    }

    public void onButtonPressed(View v) {

        log.entry(v);

        if (buttonsTimer.isRunning()) {
            log.debug("Ignore button");
        } else {
            int id = v.getId();

            if (id == offerWall0ButtonID) {
                buttonsTimer.start(BUTTONS_TIMEOUT);
                VideoAds.launchOfferWall(0);
            } else if (id == offerWall1ButtonID) {
                buttonsTimer.start(BUTTONS_TIMEOUT);
                VideoAds.launchOfferWall(1);
            } else if (id == watchVideoButtonID) {
                buttonsTimer.start(BUTTONS_TIMEOUT);
                // Arms the toast so that if this show fails, the user is told no videos are
                // available.
                mShowNoMoreVideosToast = true;
                VideoAds.getVideoAdsManager().show("videoads");
            }
        }
    }

    private static Spanned prepareText(String text, Html.ImageGetter imageGetter) {

        return Html.fromHtml(text, imageGetter, null);
    }

    private static Spanned prepareButtonText(String text, Html.ImageGetter imageGetter) {
        Spanned spanned = prepareText(text, imageGetter);

        // Spans are copied back at the same offsets, so each char is upper-cased alone and one whose
        // upper case is longer (such as a sharp s) is kept as it is.
        char[] chars = spanned.toString().toCharArray();
        // Each char is upper-cased alone so that the text length, and with it every span offset,
        // stays the same.
        for (int i = 0; i < chars.length; i++) {
            String upper = String.valueOf(chars[i]).toUpperCase(Locale.getDefault());
            chars[i] = upper.length() == 1 ? upper.charAt(0) : chars[i];
        }
        SpannableString ret = new SpannableString(new String(chars));
        TextUtils.copySpansFrom(spanned, 0, spanned.length(), null, ret, 0);

        return ret;
    }

    private Html.ImageGetter createImageGetter(final String currencyIcon) {
        // With no icon name the id is 0, and the getter then returns null for every image source.
        final int currencyIconDrawableId = (currencyIcon != null) ? getResourceId(currencyIcon, "drawable") : 0;

        return new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                Drawable drawable = null;

                if (source != null && currencyIconDrawableId != 0) {
                    // Only <img src="currency"> is resolved; any other source gets null.
                    if (source.equals("currency")){
                        drawable = getResources().getDrawable(currencyIconDrawableId);
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                                drawable.getIntrinsicHeight());
                    }
                }
                return drawable;
            }
        };
    }

    private void initUI(List<Integer> offerWallIcons) {

        List<Integer> offerWallButtons = new ArrayList<Integer>();

        offerWall0ButtonID = getResourceId("video_ads_button_offerwall_0", "id");
        offerWall1ButtonID = getResourceId("video_ads_button_offerwall_1", "id");
        watchVideoButtonID = getResourceId("video_ads_button_watch_video", "id");

        offerWallButtons.add(offerWall0ButtonID);
        offerWallButtons.add(offerWall1ButtonID);

        // Buttons are matched to icons by position. With one icon, button 0 is shown and button 1
        // is hidden; icons past the second have no button.
        for (int i = 0; i < offerWallButtons.size(); ++i) {
            Button btn = findViewById(offerWallButtons.get(i));
            if (i < offerWallIcons.size()) {
                String s = String.format(getResourceString("video_ads_tapjoy_offer_wall"), highlightStart(), HIGHLIGHT_END);

                btn.setText(prepareButtonText(s, mHtmlImageGetter));
                setButtonIcon(btn, offerWallIcons.get(i));
            } else {
                btn.setVisibility(View.GONE);
            }
        }

        Button watchVideoButton = findViewById(watchVideoButtonID);

        String messageFormat = getResourceString("video_ads_watch_video_ad_for_award");
        String message = String.format(messageFormat,
                                       highlightStart(),
                                       HIGHLIGHT_END);

        watchVideoButton.setText(prepareButtonText(message, mHtmlImageGetter));
        setButtonIcon(watchVideoButton, getResourceId("video_ads_tv", "drawable"));

        // The button is hidden rather than removed, so onButtonPressed reaches show only when a
        // manager exists.
        if (VideoAds.getVideoAdsManager() == null) {
            watchVideoButton.setVisibility(View.GONE);
        }
    }

    private VideoAds.Callbacks getCallbacks() {

        return VideoAds.getCallbacks();
    }

    private int getResourceId(String name, String type) {

        return getResources().getIdentifier(name, type, getPackageName());
    }

    private String getResourceString(String id) {

        return getResources().getString(getResourceId(id, "string"));
    }

    private String highlightStart() {

        int id = getResourceId("video_ads_font_highlighted", "color");
        int color = getResources().getColor(id);

        // The mask drops alpha. For example, 0xFF33AA00 becomes 0x33AA00 and gives "<font
        // color=#33aa00>".
        return String.format(HIGHLIGHT_START, color & 0x00FFFFFF);
    }

    private void setButtonIcon(Button button, int icon) {

        Drawable drawable = getResources().getDrawable(icon);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        button.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Listener that ties the manager's results to the button timer, the no-videos toast and the
     * reward toast.
     */
    private class VideoAdsManagerCallbacks  implements VideoAdsManager.Callbacks {
        @Override
        public void onVideoStarted(String source, String placement) {

            // do nothing
        }

        @Override
        public void onVideoFinished(String source, String placement, boolean completed) {

            mShowNoMoreVideosToast = true;

            // Enable button
            buttonsTimer.cancel();

            // Starts loading the next ad at once, so the next watch press can show it without
            // waiting.
            VideoAds.getVideoAdsManager().preload("videoads");
        }

        @Override
        public void onVideoFailed(String source, String placement, Throwable throwable) {

            // Failures of the open-time preload are silent; any later failure shows the toast. The
            // flag then stays set, so every later failure is shown.
            if (mShowNoMoreVideosToast) {
                Toast.makeText(VideoAdsActivity.this, getResourceString("video_ads_no_videos_available"), Toast.LENGTH_LONG).show();
            }

            mShowNoMoreVideosToast = true;

            // Enable button
            buttonsTimer.cancel();
        }

        @Override
        public void onVideoPreloaded(String source, String placement) {

            // do nothing
        }

        @Override
        public void onVideoRewardReceived(String source, String placement, Reward reward) {

            // Per the callback contract, a negative amount means no reward; zero still shows a
            // toast.
            if (reward.getAmount() >= 0) {
                String format = getResourceString("video_ads_award_received");
                String text = String.format(format, reward.getAmount());

                Toast.makeText(VideoAdsActivity.this, prepareText(text, mHtmlImageGetterSmall), Toast.LENGTH_LONG).show();
            }
        }
    }
}
