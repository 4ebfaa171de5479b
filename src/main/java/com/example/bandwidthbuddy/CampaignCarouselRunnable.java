package com.example.bandwidthbuddy;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

/**
 * Timed step of the marketplace campaign carousel, posted repeatedly; the activity decides what to
 * show next.
 */
public final class CampaignCarouselRunnable implements Runnable {
    public final MainActivity activity;
    public final JSONArray array;
    public final FrameLayout container;
    /**
     * Mutable index holder shared with the touch listener, so a swipe and a timed step both
     * advance the same position.
     */
    public final int[] indices;
    public final LinearLayout layout;
    public final String label;
    public final TextView textView;

    public CampaignCarouselRunnable(MainActivity activity, JSONArray array, FrameLayout container, int[] indices, LinearLayout layout, String label, TextView textView) {
        this.activity = activity;
        this.array = array;
        this.container = container;
        this.indices = indices;
        this.layout = layout;
        this.label = label;
        this.textView = textView;
    }

    @Override
    public final void run() {
        activity.showNextCampaignSlide(array, container, indices, layout, label, textView);
    }
}
