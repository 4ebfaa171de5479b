package com.example.bandwidthbuddy;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONArray;

/**
 * Touch handler for the campaign carousel. Its return value comes straight from the activity and
 * decides whether the touch is consumed.
 */
public final class CarouselTouchListener implements View.OnTouchListener {
    public final MainActivity activity;
    /**
     * Arrays here are shared with the carousel's runnables, so the start position and flags
     * recorded on one touch event are still there on the next.
     */
    public final float[] positions;
    public final FrameLayout container;
    public final boolean[] flags;
    public final Handler handler;
    /**
     * The scheduled runnable lives in an array slot so the activity can swap or cancel the posted
     * callback through the shared handler.
     */
    public final Runnable[] runnables;
    public final int index;
    public final int[] indices;
    public final JSONArray array;
    public final Runnable runnable;

    public CarouselTouchListener(MainActivity activity, float[] positions, FrameLayout container, boolean[] flags, Handler handler, Runnable[] runnables, int index, int[] indices, JSONArray array, Runnable runnable) {
        this.activity = activity;
        this.positions = positions;
        this.container = container;
        this.flags = flags;
        this.handler = handler;
        this.runnables = runnables;
        this.index = index;
        this.indices = indices;
        this.array = array;
        this.runnable = runnable;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return activity.onCampaignCarouselTouch(positions, container, flags, handler, runnables, index, indices, array, runnable, view, motionEvent);
    }
}
