/*
 * Draws its image clipped to a circle, then strokes a ring of fixed width around it. The
 * constructor sets the ring's width and its black default colour, and setBorderColor changes the
 * colour and redraws.
 */
package com.rendavan.frotcomfree.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn as a circle, inside a border ring whose colour setBorderColor sets.
 */
public class CircleImageView extends ImageView {

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private final float borderWidth;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Sets the ring to 4 dp in pixels; at density 2 that is 8 px.
        borderWidth = 4 * getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(Color.BLACK);
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Uses the shorter half-side, so the circle fits a non-square view. For example, a 100×80
        // view has its centre at (50, 40) and a radius of 40.
        float radius = Math.min(centerX, centerY);

        clipPath.reset();
        // In the 100×80 example at 8 px, the image is clipped to a radius of 32.
        clipPath.addCircle(centerX, centerY, radius - borderWidth, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        // Restoring the canvas drops the clip, so the ring drawn next is not cut off.
        canvas.restore();

        // The stroke is centred half a width inside the radius, so the ring covers radii 32 to 40
        // and its outer edge meets the view's short side.
        canvas.drawCircle(centerX, centerY, radius - borderWidth / 2, borderPaint);
    }
}
