/*
 * Runnable that hands one carousel step to MainActivity.showNextCampaignSlide, passing along the
 * slide data, frame, indicator dots, label and caption it was built with.
 */
package com.example.bandwidthbuddy;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

public final class CampaignCarouselRunnable implements Runnable {
    public final MainActivity activity;
    public final JSONArray slides;
    public final FrameLayout slideFrame;
    /**
     * Held by reference, not copied, so any index the activity writes into this array is still
     * there on the next run and is seen by every other holder of the same array.
     */
    public final int[] position;
    public final LinearLayout dots;
    public final String label;
    public final TextView caption;

    public CampaignCarouselRunnable(MainActivity activity, JSONArray slides, FrameLayout slideFrame, int[] position, LinearLayout dots, String label, TextView caption) {
        this.activity = activity;
        this.slides = slides;
        this.slideFrame = slideFrame;
        this.position = position;
        this.dots = dots;
        this.label = label;
        this.caption = caption;
    }

    @Override
    public final void run() {
        activity.showNextCampaignSlide(slides, slideFrame, position, dots, label, caption);
    }
}
