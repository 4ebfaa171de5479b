/*
 * Draws an animated banner: a rounded gradient backdrop, a row of thirteen bars and a 24-point
 * line that ripple while running and lie flat and grey otherwise, plus a glowing dot and two
 * sparks while running. One repeating ValueAnimator moves a phase from 0 to 1 every 2.6 seconds.
 * Each update stores the phase and invalidates, and onDraw derives every shape from that phase and
 * the view size. setRunning and the attach and detach callbacks all go through updateAnimator, so
 * the animator runs only while running is true and the view is attached.
 */
package com.example.bandwidthbuddy;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

public final class EarningsFlowView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path linePath = new Path();
    private final RectF background = new RectF();
    private final ValueAnimator animator;
    private boolean running;
    /**
     * Fraction of the current cycle, from 0 to 1; onDraw reads it only while running, and it is
     * reset to 0 when stopped.
     */
    private float phase;

    public EarningsFlowView(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(2600);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        // Runs on every animation frame; invalidate schedules onDraw so the new phase gets drawn.
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
    }

    public void setRunning(boolean running) {
        // A repeated value returns early, so the animator is not restarted or cancelled and the
        // view is not redrawn for nothing.
        if (this.running == running) return;
        this.running = running;
        updateAnimator();
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // updateAnimator does nothing while detached, so this starts the animation if
        // setRunning(true) came before attachment.
        updateAnimator();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops frame callbacks for an off-screen view; onAttachedToWindow starts
        // it again if running is still true.
        animator.cancel();
        super.onDetachedFromWindow();
    }

    private void updateAnimator() {
        if (!isAttachedToWindow()) return;
        if (running) {
            // The isStarted check keeps a running animation from jumping back to phase 0.
            if (!animator.isStarted()) animator.start();
        } else {
            animator.cancel();
            // Idle drawing ignores phase, but resetting it makes the next start begin at 0.
            phase = 0f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float width = getWidth();
        float height = getHeight();
        // Before layout the size is 0, so nothing is drawn, which also avoids a zero-width
        // gradient.
        if (width <= 0 || height <= 0) return;

        background.set(0, 0, width, height);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, 0, width, 0,
                Color.rgb(20, 55, 64), Color.rgb(14, 72, 69), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(background, 10 * density, 10 * density, paint);
        // Clearing the shader lets the bars and line below use plain colors.
        paint.setShader(null);

        float baseline = height * 0.72f;
        // Dividing by 14 gives 13 evenly spaced bar centers at step*(i+1); for example, width 280
        // gives x = 20, 40, ..., 260.
        float step = width / 14f;
        paint.setColor(running ? Color.argb(76, 95, 224, 181) : Color.argb(38, 185, 200, 206));
        for (int index = 0; index < 13; index++) {
            // The sine is shifted into 0..1 and offset 0.78 rad per bar, so crests travel along as
            // phase grows; bar height spans 5 to 22 dp, and idle bars sit at about 8.1 dp.
            float wave = running ? (float) (Math.sin(index * 0.78 - phase * Math.PI * 2d) * 0.5 + 0.5) : 0.18f;
            float barHeight = (5f + wave * 17f) * density;
            float x = step * (index + 1);
            canvas.drawRoundRect(
                    x - 2f * density,
                    baseline - barHeight,
                    x + 2f * density,
                    baseline,
                    2f * density,
                    2f * density,
                    paint);
        }

        linePath.reset();
        int pointCount = 24;
        for (int index = 0; index < pointCount; index++) {
            float progress = index / (float) (pointCount - 1);
            // The 24 points span the width with an 8 dp inset on each side.
            float x = 8f * density + progress * (width - 16f * density);
            // While running, the line rises up to 9 dp across the width and carries a two-cycle
            // ±2.2 dp ripple that moves with phase; idle, it stays flat 2 dp above the baseline.
            float trend = running ? -9f * progress * density : 0f;
            float wave = running
                    ? (float) Math.sin(progress * Math.PI * 4d - phase * Math.PI * 2d) * 2.2f * density
                    : 0f;
            float y = baseline - 2f * density + trend - wave;
            if (index == 0) linePath.moveTo(x, y);
            else linePath.lineTo(x, y);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(running ? Color.rgb(94, 232, 187) : Color.rgb(99, 126, 133));
        canvas.drawPath(linePath, paint);

        if (running) {
            // The dot uses the line's formula with progress equal to phase, so it rides along the
            // curve from left to right over each cycle.
            float progress = phase;
            float x = 8f * density + progress * (width - 16f * density);
            float y = baseline - 2f * density - progress * 9f * density
                    - (float) Math.sin(progress * Math.PI * 4d - phase * Math.PI * 2d) * 2.2f * density;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(55, 94, 232, 187));
            canvas.drawCircle(x, y, 7f * density, paint);
            paint.setColor(Color.rgb(132, 248, 207));
            canvas.drawCircle(x, y, 3f * density, paint);
            drawSpark(canvas, width * 0.72f, height * 0.26f, phase, density);
            // Offsetting the second spark by 0.45 of a cycle makes the two fade in and out at
            // different times.
            drawSpark(canvas, width * 0.86f, height * 0.43f, (phase + 0.45f) % 1f, density);
        }
    }

    private void drawSpark(Canvas canvas, float x, float y, float value, float density) {
        // sin(value*π) is 0 at both ends and 1 at 0.5, so the spark's alpha of 210*scale fades in
        // and then out; for example, value 0.5 gives alpha 210.
        float scale = (float) Math.sin(value * Math.PI);
        // Lifts the cross by up to 8 dp over one cycle.
        float rise = -value * 8f * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * density);
        paint.setColor(Color.argb((int) (210 * scale), 243, 198, 93));
        canvas.drawLine(x - 3f * density, y + rise, x + 3f * density, y + rise, paint);
        canvas.drawLine(x, y - 3f * density + rise, x, y + 3f * density + rise, paint);
    }
}
