/*
 * Touch listener that forwards each touch on the carousel, with the view and event, to
 * MainActivity.onCampaignCarouselTouch along with the carousel state it was built with. Whatever
 * that method returns goes back to Android, where true means the event was consumed.
 */
package com.example.bandwidthbuddy;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONArray;

public final class CarouselTouchListener implements View.OnTouchListener {
    public final MainActivity activity;
    /**
     * These arrays, like flags, loop and position, are shared by reference, so values stored in
     * them while handling one touch event are still there for the next event.
     */
    public final float[] start;
    public final FrameLayout slideFrame;
    public final boolean[] flags;
    public final Handler handler;
    public final Runnable[] loop;
    public final int swipeDistance;
    public final int[] position;
    public final JSONArray slides;
    public final Runnable step;

    public CarouselTouchListener(MainActivity activity, float[] start, FrameLayout slideFrame, boolean[] flags, Handler handler, Runnable[] loop, int swipeDistance, int[] position, JSONArray slides, Runnable step) {
        this.activity = activity;
        this.start = start;
        this.slideFrame = slideFrame;
        this.flags = flags;
        this.handler = handler;
        this.loop = loop;
        this.swipeDistance = swipeDistance;
        this.position = position;
        this.slides = slides;
        this.step = step;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return activity.onCampaignCarouselTouch(start, slideFrame, flags, handler, loop, swipeDistance, position, slides, step, view, motionEvent);
    }
}
