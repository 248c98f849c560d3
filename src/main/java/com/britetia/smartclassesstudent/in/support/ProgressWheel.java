/*
 * Draws a 270-degree arc in the primary color. On each frame while the view is visible, it moves
 * the arc's start angle on by 8 degrees and asks for the next frame, so the arc spins without a
 * separate timer.
 */
package com.britetia.smartclassesstudent.in.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.britetia.smartclassesstudent.in.R;

/**
 * An arc that turns while the view is shown.
 */
public class ProgressWheel extends View {
    private static final int SWEEP = 270;
    private static final int STEP = 8;

    private final Paint moPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF moBounds = new RectF();
    private int miAngle;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        moPaint.setStyle(Paint.Style.STROKE);
        // The stroke is four density-independent pixels wide. On a density-2 screen that is 8 px.
        moPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        moPaint.setColor(getResources().getColor(R.color.colorPrimary));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke on each side keeps the stroke's outer edge inside the view.
        // Without the inset, the edge would be clipped; at 8 px the inset is 4 px.
        float lfInset = moPaint.getStrokeWidth() / 2;
        moBounds.set(lfInset, lfInset, getWidth() - lfInset, getHeight() - lfInset);
        canvas.drawArc(moBounds, miAngle, SWEEP, false, moPaint);
        if (getVisibility() == VISIBLE) {
            // The modulo keeps the angle in 0..359. From 352 it wraps to 0 instead of growing.
            miAngle = (miAngle + STEP) % 360;
            postInvalidateOnAnimation();
        }
    }
}
