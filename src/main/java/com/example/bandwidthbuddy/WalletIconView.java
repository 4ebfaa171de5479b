/*
 * Draws a wallet icon by hand: three banknotes loop downward behind the wallet body, with a count
 * badge when rewards can be claimed. The icon is gold and green when the count is above zero and
 * grey otherwise. One infinite ValueAnimator, started on attach and cancelled on detach, writes
 * noteProgress and invalidates on every frame so onDraw repaints. Shapes are laid out on a 48-unit
 * grid scaled to the view's shorter side.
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

/** 带纸币飘动动画的共享奖励钱包图标，可显示可领取数量。 */
public final class WalletIconView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Never negative; zero means no badge and grey colors.
     */
    private int claimableCount;
    /**
     * Animation phase in 0..1, shared by all three notes with different offsets.
     */
    private float noteProgress;
    private ValueAnimator noteAnimator;

    public WalletIconView(Context context) {
        super(context);
        setContentDescription("共享奖励钱包");
        setClickable(true);
        setFocusable(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Created once and reused across later attachments.
        if (noteAnimator == null) {
            noteAnimator = ValueAnimator.ofFloat(0f, 1f);
            noteAnimator.setDuration(1700);
            noteAnimator.setRepeatCount(ValueAnimator.INFINITE);
            noteAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            noteAnimator.addUpdateListener(animation -> {
                noteProgress = (float) animation.getAnimatedValue();
                invalidate();
            });
        }
        // Restarts the animator after a detach cancelled it, without restarting one already
        // running.
        if (!noteAnimator.isStarted()) {
            noteAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (noteAnimator != null) {
            // Stops frame updates and invalidate calls while the view is off screen.
            noteAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    public void setClaimable(boolean value) {
        // A boolean maps to a count of 1 or 0.
        setClaimableCount(value ? 1 : 0);
    }

    public void setClaimableCount(int count) {
        // Negative counts clamp to 0, so -3 shows no badge.
        claimableCount = Math.max(0, count);
        setContentDescription(claimableCount > 0
                ? "共享奖励钱包，可领取 " + claimableCount + " 项"
                : "共享奖励钱包，暂无可领取奖励");
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // One grid unit is 1/48 of the shorter side. For example a 96x120 view gives unit 2.
        float unit = Math.min(getWidth(), getHeight()) / 48f;
        paint.setStyle(Paint.Style.FILL);

        boolean active = claimableCount > 0;
        // Offsets 0, 0.38 and 0.72 stagger the notes, and % 1 wraps the phase, e.g. 0.5 + 0.72 =
        // 1.22 becomes 0.22.
        drawBanknote(canvas, unit, noteProgress % 1f, 15f, -5f);
        drawBanknote(canvas, unit, (noteProgress + 0.38f) % 1f, 24f, -2f);
        drawBanknote(canvas, unit, (noteProgress + 0.72f) % 1f, 32f, -6f);

        // The notes are drawn first, so the wallet body paints over their lower part.
        paint.setColor(active ? Color.rgb(255, 201, 74) : Color.rgb(88, 117, 126));
        canvas.drawRoundRect(new android.graphics.RectF(7f * unit, 12f * unit, 41f * unit, 37f * unit),
                7f * unit, 7f * unit, paint);
        paint.setColor(active ? Color.rgb(255, 226, 137) : Color.rgb(139, 161, 168));
        canvas.drawRoundRect(new android.graphics.RectF(10f * unit, 8f * unit, 34f * unit, 16f * unit),
                4f * unit, 4f * unit, paint);
        paint.setColor(Color.rgb(16, 40, 50));
        canvas.drawRoundRect(new android.graphics.RectF(29f * unit, 20f * unit, 44f * unit, 31f * unit),
                5f * unit, 5f * unit, paint);
        paint.setColor(active ? Color.rgb(255, 201, 74) : Color.rgb(191, 208, 212));
        canvas.drawCircle(35.5f * unit, 25.5f * unit, 2.1f * unit, paint);

        if (active) {
            paint.setColor(Color.rgb(18, 168, 120));
            canvas.drawCircle(39f * unit, 9f * unit, 7f * unit, paint);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(9f * unit);
            paint.setFakeBoldText(true);
            // Counts above 9 show as "9+" to fit the badge.
            canvas.drawText(claimableCount > 9 ? "9+" : String.valueOf(claimableCount),
                    39f * unit, 12f * unit, paint);
            // The Paint is shared with later draws, so bold is switched back off.
            paint.setFakeBoldText(false);
        }
    }

    private void drawBanknote(Canvas canvas, float unit, float amount, float x, float y) {
        // Smoothstep 3a²−2a³ eases the fall at both ends; a = 0.5 gives 0.5.
        float eased = amount * amount * (3f - 2f * amount);
        // Horizontal sway spans -1.5 to +1.5 units across a cycle.
        float drift = (eased - 0.5f) * 3f * unit;
        float ny = (y + eased * 21f) * unit;
        // Fully opaque until 0.82, then fading to 0 by 1. For example a = 0.91 gives alpha 0.5.
        float alpha = amount < 0.82f ? 1f : Math.max(0f, (1f - amount) / 0.18f);
        paint.setColor(Color.argb((int) (225f * alpha), claimableCount > 0 ? 76 : 123,
                claimableCount > 0 ? 205 : 161, claimableCount > 0 ? 135 : 168));
        canvas.save();
        // Tilts each note about its top center by (x−23)·0.65 degrees: −5.2° at x 15, 0.65° at 24
        // and 5.85° at 32.
        canvas.rotate((x - 23f) * 0.65f, x * unit + drift, ny);
        android.graphics.RectF note = new android.graphics.RectF(x * unit + drift - 5.5f * unit, ny,
                x * unit + drift + 5.5f * unit, ny + 7f * unit);
        canvas.drawRoundRect(note, 1.5f * unit, 1.5f * unit, paint);
        paint.setColor(Color.argb((int) (210f * alpha), 245, 255, 249));
        canvas.drawCircle(x * unit + drift, ny + 3.5f * unit, 1.5f * unit, paint);
        // Restoring the canvas keeps this note's rotation away from the next shape.
        canvas.restore();
    }
}
