package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the letter-avatar library's drawable (TextDrawable, not served by a registry here): a
 * filled circle in one colour with a letter centred on it in bold white. Built through
 * builder().round().build(letter, colour).
 */
public class TextDrawable extends Drawable {

    private final String letter;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(String letter, int color) {
        this.letter = letter == null ? "" : letter;
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Starts building a letter drawable.
     */
    public static IShapeBuilder builder() {
        // Only round() is offered here. The library's IShapeBuilder also has rect(), roundRect()
        // and beginConfig().
        return () -> TextDrawable::new;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        canvas.drawCircle(cx, cy, size / 2f, circlePaint);
        // The text is always half the smaller side here. The library uses that size only when no
        // font size is configured.
        textPaint.setTextSize(size / 2f);
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(letter, cx, baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        circlePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        circlePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Builder step: gives the round-shape factory.
     */
    public interface IShapeBuilder {
        IBuilder round();
    }

    /**
     * Makes round letter drawables.
     */
    public interface IBuilder {
        TextDrawable build(String letter, int color);
    }
}
