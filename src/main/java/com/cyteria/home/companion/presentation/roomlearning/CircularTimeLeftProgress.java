/*
 * Draws a light grey ring as a track, a gradient arc over it that starts at the top and sweeps
 * clockwise by the progress percentage, and optional texts: a title just above the middle and a
 * smaller subtitle below it. All geometry comes from the smaller view side in onSizeChanged. That
 * method runs updateRect, then updateStroke, then updateTexts, and the order matters because the
 * text steps read the ring bounds and centre that updateRect stores. Each text shrinks when needed
 * so it fits the width of the circle at its own height. setAnimating runs a timed Animation whose
 * length is whatever part of totalDuration is still left.
 */
package com.cyteria.home.companion.presentation.roomlearning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.annotation.IntRange;

public class CircularTimeLeftProgress extends View {

    /**
     * Fallback sweep colours, used whenever progressColors is null; the first and last entries are
     * equal, so the gradient shows no visible edge where the sweep wraps around.
     */
    private static final int[] DEFAULT_ARC_COLORS = new int[]{
            Color.parseColor("#ef9d2b"),
            Color.parseColor("#ef902b"),
            Color.parseColor("#efab2b"),
            Color.parseColor("#ef9d2b")
    };
    private Paint backgroundPaint;
    private Paint progressPaint;

    private Paint subtitlePaint;
    private Paint titlePaint;

    /**
     * Rectangle of the stroke's centre line, inset by half the stroke width so the ring's outer
     * edge just touches the square it is fitted in; it is assigned only on a size change.
     */
    private RectF arcBounds;

    private String subtitle;
    private String title;

    private float subtitleTextSize;
    private float titleTextSize;
    private float subtitleX;
    private float subtitleY;
    private float titleX;
    private float titleY;
    private float centerX;
    private float centerY;

    private float spacing;
    private float margin;

    private int[] progressColors;
    @IntRange(from = 0, to = 100)
    private int progress;

    private boolean animating;
    private long animationStartTime;
    private long totalDuration;
    private long elapsedOffset;
    private CircularProgressAnimation animation;
    /**
     * Inner edge of the ring in whole pixels, inset a full stroke width from the square; the text
     * steps use half of arcRight minus arcLeft as the radius the text must stay inside.
     */
    private int arcLeft, arcTop, arcRight, arcBottom;

    public CircularTimeLeftProgress(Context context) {
        super(context);
        createPaints();
    }

    public CircularTimeLeftProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        createPaints();
    }

    public CircularTimeLeftProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        createPaints();
    }

    /**
     * The two rings are strokes, whose width and gradient are set on each size change.
     */
    private void createPaints() {
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setColor(Color.LTGRAY);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Width available for text on the horizontal line at y: the circle's chord there, capped at
     * the diameter. y must lie within radius of centerY for the square root to be real. Example:
     * radius 50 and y 30 from the centre give 2 * sqrt(2500 - 900) = 80.
     */
    private float maxTextWidth(float radius, float centerX, float centerY, float y) {
        return Math.min(2 * radius, 2 * (chordEndX(radius, centerX, centerY, y) - centerX));

    }

    /**
     * Recomputes size and position only for texts that are set, then requests a redraw.
     */
    private void updateTexts() {
        if (title != null) {
            updateTitle();
        }
        if (subtitle != null) {
            updateSubtitle();
        }
        invalidate();
    }

    /**
     * With a null positions array the colours are spaced evenly around the full turn; the gradient
     * is centred at the middle of the width and height passed in.
     */
    private void updateGradient(int width, int height) {
        if (progressColors == null) {
            progressColors = DEFAULT_ARC_COLORS;
        }
        SweepGradient gradient = new SweepGradient(width / 2.0f, height / 2.0f, progressColors, null);
        progressPaint.setShader(gradient);
    }

    /**
     * Centres a square of width by height in the view; arcBounds is inset half a stroke, the arc
     * fields a full stroke. Example: a 200 px view with stroke 13.56 gives padding 6.78, arcBounds
     * from 6.78 to 193.22, arcLeft (int) 13.56 = 13 and arcRight (int) 186.44 = 186.
     */
    private void updateRect(int width, int height, float strokeWidth) {
        float padding = strokeWidth / 2f;

        float borderLeft = getWidth() / 2f - width / 2f + padding;
        float borderRight = getWidth() / 2f + width / 2f - padding;

        float borderTop = getHeight() / 2f - height / 2f + padding;
        float borderBottom = getHeight() / 2f + height / 2f - padding;
        arcLeft = (int) (borderLeft + padding);
        arcRight = (int) (borderRight - padding);
        arcTop = (int) (borderTop + padding);
        arcBottom = (int) (borderBottom - padding);
        arcBounds = new RectF(borderLeft, borderTop, borderRight, borderBottom);
        centerX = getWidth() / 2f;
        centerY = getHeight() / 2f;
    }

    /**
     * Measures the text at targetSize, then scales the size linearly so the measured width becomes
     * maxWidth, never going above targetSize. Example: target 35.6, measured width 120 and limit
     * 100 give 35.6 * 100 / 120 ≈ 29.7.
     */
    private void fitText(Paint paint, float maxWidth, float targetSize, String text) {
        paint.setTextSize(targetSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        paint.setTextSize(Math.min(targetSize, maxWidth * targetSize / bounds.width()));
    }

    // x coordinate where the horizontal line at y meets the right side of the circle
    private float chordEndX(float radius, float centerX, float centerY, float y) {
        return centerX + (float) Math.sqrt(Math.pow(radius, 2) - Math.pow(y - centerY, 2));
    }

    /**
     * Both rings get the same width, so the coloured arc covers the grey track exactly.
     */
    private void updateStroke(int width, int height, float arcWidth) {
        backgroundPaint.setStrokeWidth(arcWidth);
        updateGradient(width, height);
        progressPaint.setStrokeWidth(arcWidth);
    }

    /**
     * The baseline is the centre line, so the title sits above the middle. Its width limit is the
     * chord at the top of the text, one text height above centre, less margin.
     */
    private void updateTitle() {
        titlePaint.setTextSize(titleTextSize);
        Rect bounds = new Rect();
        titlePaint.getTextBounds(title, 0, title.length(), bounds);
        // Half the inner width of the ring, used as the radius for the chord.
        float maxWidth = (arcRight - arcLeft) / 2f;
        maxWidth = maxTextWidth(maxWidth, centerX, centerY, centerY - bounds.height()) - margin;
        fitText(titlePaint, maxWidth, titleTextSize, title);
        // Measured again because fitText may have shrunk the size, and centring must use the
        // fitted width.
        titlePaint.getTextBounds(title, 0, title.length(), bounds);
        titleX = centerX - (float) bounds.width() / 2f;
        titleY = centerY;
    }

    /**
     * The subtitle's baseline sits below centre by the subtitle's height plus spacing. The chord
     * at that baseline, less margin, limits its width.
     */
    private void updateSubtitle() {
        subtitlePaint.setTextSize(subtitleTextSize);
        Rect bounds = new Rect();
        subtitlePaint.getTextBounds(subtitle, 0, subtitle.length(), bounds);
        float maxWidth = (arcRight - arcLeft) / 2f;
        maxWidth = maxTextWidth(maxWidth, getWidth() / 2f, getHeight() / 2f, centerY + bounds.height() + spacing) - margin;
        fitText(subtitlePaint, maxWidth, subtitleTextSize, subtitle);
        subtitlePaint.getTextBounds(subtitle, 0, subtitle.length(), bounds);
        subtitleX = centerX - (float) bounds.width() / 2f;
        // Uses the fitted height, so a shrunk subtitle sits a little nearer the centre than the
        // line its width was limited at, where the chord is wider.
        subtitleY = centerY + bounds.height() + spacing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The full grey circle is drawn first so the progress arc paints over it.
        canvas.drawArc(arcBounds, 0f, 360f, false, backgroundPaint);
        // Canvas angles start at three o'clock and grow clockwise, so 270 is the top; progress 25
        // sweeps 90 degrees and ends at three o'clock.
        canvas.drawArc(arcBounds, 270f, (float) progress / 100f * 360f, false, progressPaint);
        if (title != null) {
            canvas.drawText(title, titleX, titleY, titlePaint);
        }
        if (subtitle != null) {
            canvas.drawText(subtitle, subtitleX, subtitleY, subtitlePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred size is 196.7 dp in pixels plus padding; resolveSizeAndState lets an exact
        // or at-most size from the parent win.
        int desiredSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 196.7f, getResources().getDisplayMetrics());
        int desiredWidth = desiredSize + getPaddingLeft() + getPaddingRight();
        int desiredHeight = desiredSize + getPaddingTop() + getPaddingBottom();
        final int width = resolveSizeAndState(desiredWidth, widthMeasureSpec, 0);
        final int height = resolveSizeAndState(desiredHeight, heightMeasureSpec, 0);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Stroke, spacing, margin and text sizes all scale with the smaller side, so the ring
        // stays a circle. Example: a smaller side of 200 gives stroke and spacing 13.56, margin
        // 18.31, title size 35.6 and subtitle size 15.2.
        final int minDimension = Math.min(w, h);
        final float arcWidth = 0.06779661f * minDimension;
        spacing = 0.06779661f * minDimension;
        margin = 0.09152542f * minDimension;

        titleTextSize = 0.1780f * minDimension;
        subtitleTextSize = 0.0760f * minDimension;
        updateRect(minDimension, minDimension, arcWidth);
        updateStroke(minDimension, minDimension, arcWidth);
        updateTexts();
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
        if (this.animating) {
            // A fresh Animation is built on each start and given only the time still left.
            animation = new CircularProgressAnimation();
            animationStartTime = System.currentTimeMillis();
            // The remaining time is the total duration less the time since elapsedOffset, so a
            // restart resumes rather than starts over. Once the time is up the remainder is 0.
            long animationRemains = Math.max(0, totalDuration - (animationStartTime - elapsedOffset));
            animation.setDuration(animationRemains);
            startAnimation(animation);
        } else if (animation != null) {
            animation.cancel();
            animation = null;
        }
    }

    /**
     * Null brings back the default colours, since updateGradient replaces a null array. Before
     * layout the width and height are 0, so the gradient is centred at the origin until the next
     * size change rebuilds it.
     */
    public void setProgressArcColors(int[] colors) {
        progressColors = colors;
        updateGradient(getWidth(), getHeight());
        invalidate();
    }

    /**
     * Applies no transformation; it only gives the view a timed animation span.
     */
    private class CircularProgressAnimation extends Animation {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
        }
    }
}
