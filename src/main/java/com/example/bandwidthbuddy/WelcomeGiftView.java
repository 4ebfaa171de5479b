/*
 * Draws an animated gift box for a welcome reward in three states. Loading is a static box with no
 * badge, claimable adds a pulsing scale, a glowing ring and a "50" badge, and claimed turns the
 * box grey with a check mark. setState and celebrate change the flags, the description and the
 * animator, then redraw; celebrate also plays a one-time spin and zoom. An infinite ValueAnimator
 * feeds motion only while the view is attached, unclaimed and not loading, and
 * updateAmbientAnimation alone decides that. Drawing uses a 58-unit grid on the shorter side.
 */
package com.example.bandwidthbuddy;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/** 首次见面礼的礼盒动图。 */
public final class WelcomeGiftView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float motion;
    private boolean claimed;
    /**
     * Starts as loading, so no pulse or badge shows until setState says otherwise.
     */
    private boolean loading = true;

    public WelcomeGiftView(Context context) {
        super(context);
        setClickable(true);
        setFocusable(true);
        // Sets an initial description from the default state.
        updateDescription();
    }

    public void setState(boolean claimedValue, boolean loadingValue) {
        claimed = claimedValue;
        loading = loadingValue;
        updateDescription();
        // Runs before invalidate, so the redraw already sees motion reset when the pulse stops.
        updateAmbientAnimation();
        invalidate();
    }

    public void celebrate() {
        claimed = true;
        loading = false;
        updateDescription();
        updateAmbientAnimation();
        // rotationBy adds to the current rotation, so each call spins one more full turn. The
        // scale rises to 1.18 over 420 ms and returns to 1 over 180 ms once that ends.
        animate().rotationBy(360f).scaleX(1.18f).scaleY(1.18f).setDuration(420)
                .withEndAction(() -> animate().scaleX(1f).scaleY(1f).setDuration(180).start()).start();
        invalidate();
    }

    private void updateDescription() {
        // The chosen text goes through AppLanguage.translate with the view's context.
        setContentDescription(AppLanguage.translate(getContext(),
                claimed ? "首次见面礼，已领取" : "首次见面礼，可领取 50 Token"));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Created once and reused after later detach and attach cycles.
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(1800);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                motion = (float) animation.getAnimatedValue();
                invalidate();
            });
        }
        // A state set before attach is applied here, since updateAmbientAnimation does nothing
        // while detached.
        updateAmbientAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    private void updateAmbientAnimation() {
        // Nothing happens before attach; onAttachedToWindow calls this again.
        if (animator == null || !isAttachedToWindow()) {
            return;
        }
        if (claimed || loading) {
            animator.cancel();
            // Keeps motion at a fixed 0 while stopped, not a leftover mid-cycle value.
            motion = 0f;
        } else if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // One grid unit is 1/58 of the shorter side. For example a 116-pixel square gives unit 2.
        float unit = Math.min(getWidth(), getHeight()) / 58f;
        // sin(motion·π)·0.06 is 0 at both ends and 0.06 at motion 0.5, so the box swells to 106%
        // and back each 1800 ms cycle.
        float bounce = claimed || loading ? 0f : (float) Math.sin(motion * Math.PI) * 0.06f;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        canvas.save();
        // This scale about the center applies to every shape until restore.
        canvas.scale(1f + bounce, 1f + bounce, centerX, centerY);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(claimed ? Color.rgb(227, 241, 237) : Color.rgb(230, 252, 244));
        canvas.drawCircle(centerX, centerY, 25f * unit, paint);

        if (!claimed && !loading) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * unit);
            // As motion goes from 0 to 1, the ring's alpha rises from 90 to 170 and its radius
            // from 22 to 25 units.
            paint.setColor(Color.argb((int) (90f + motion * 80f), 18, 184, 134));
            canvas.drawCircle(centerX, centerY, (22f + motion * 3f) * unit, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        // The box is 28 units wide and runs from 7 units above center to 14 below.
        float left = centerX - 14f * unit;
        float top = centerY - 7f * unit;
        float bottom = centerY + 14f * unit;
        float ribbon = 2.5f * unit;
        paint.setColor(claimed ? Color.rgb(125, 151, 151) : Color.rgb(14, 166, 119));
        canvas.drawRoundRect(new android.graphics.RectF(left, top, centerX + 14f * unit, bottom),
                3f * unit, 3f * unit, paint);
        paint.setColor(claimed ? Color.rgb(167, 187, 185) : Color.rgb(255, 202, 73));
        canvas.drawRect(centerX - ribbon, top, centerX + ribbon, bottom, paint);
        // The lid overhangs the box by 2 units per side and spans from 5 above the box top to 2
        // below it.
        canvas.drawRoundRect(new android.graphics.RectF(left - 2f * unit, top - 5f * unit,
                centerX + 16f * unit, top + 2f * unit), 2f * unit, 2f * unit, paint);
        canvas.drawRect(centerX - ribbon, top - 5f * unit, centerX + ribbon, top + 2f * unit, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f * unit);
        paint.setColor(claimed ? Color.rgb(125, 151, 151) : Color.rgb(255, 202, 73));
        // Two stroked ovals above the lid form the bow loops, one on each side of the ribbon.
        canvas.drawOval(new android.graphics.RectF(centerX - 11f * unit, top - 13f * unit,
                centerX - 1f * unit, top - 4f * unit), paint);
        canvas.drawOval(new android.graphics.RectF(centerX + 1f * unit, top - 13f * unit,
                centerX + 11f * unit, top - 4f * unit), paint);
        paint.setStyle(Paint.Style.FILL);

        // Claimed shows a check mark, claimable shows a red "50" badge at upper right, and loading
        // shows neither.
        if (claimed) {
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(15f * unit);
            paint.setFakeBoldText(true);
            canvas.drawText("✓", centerX, centerY + 9f * unit, paint);
        } else if (!loading) {
            paint.setColor(Color.rgb(238, 78, 66));
            canvas.drawCircle(centerX + 19f * unit, centerY - 18f * unit, 11f * unit, paint);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(8.5f * unit);
            paint.setFakeBoldText(true);
            canvas.drawText("50", centerX + 19f * unit, centerY - 15f * unit, paint);
        }
        // The Paint is shared across frames, so bold is cleared after either text branch.
        paint.setFakeBoldText(false);
        canvas.restore();
    }
}
