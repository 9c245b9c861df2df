package com.aldevia.gaozhonghuaxue.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.aldevia.gaozhonghuaxue.R;

/**
 * 免费角标: a solid triangle in the top-left corner with "免费" written along its diagonal.
 */
public class CornerLabelView extends View {
    private final Paint mTrianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mTrianglePath = new Path();

    public CornerLabelView(Context context) {
        this(context, null);
    }

    public CornerLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrianglePaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setFakeBoldText(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // reset drops the old triangle. The corners (0,0), (w,0) and (0,h) put the diagonal from
        // top right to bottom left.
        mTrianglePath.reset();
        mTrianglePath.moveTo(0, 0);
        mTrianglePath.lineTo(w, 0);
        mTrianglePath.lineTo(0, h);
        mTrianglePath.close();
        // 22% of the shorter side; a 100 by 100 px view gets 22 px text.
        mTextPaint.setTextSize(Math.min(w, h) * 0.22f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mTrianglePath, mTrianglePaint);

        // The text sits on a line parallel to the diagonal, a little nearer the corner than its
        // middle, turned to run along it.
        float cx = getWidth() * 0.3f;
        float cy = getHeight() * 0.3f;
        // For a 100 by 100 view the anchor is (30, 30), which lies on x + y = 60, inside the edge
        // x + y = 100.
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        canvas.save();
        // Turning by -45 degrees makes the text run up from lower left to upper right, along the
        // diagonal.
        canvas.rotate(-45, cx, cy);
        // Subtracting half of ascent plus descent centres the glyphs on cy. With ascent -20 and
        // descent 5, the baseline lands at cy + 7.5.
        canvas.drawText("免费", cx, cy - (fm.ascent + fm.descent) / 2, mTextPaint);
        // Undoes the rotation so later drawing on this canvas is not turned.
        canvas.restore();
    }
}
