/*
 * Draws a horizontal progress line with a rounded label bubble riding above its filled end and
 * showing the whole-number percent. setProgress maps a 0–100 value to an x position using the
 * width stored while measuring, so layout must come first. onDraw then paints the track, the
 * filled part, the bubble, its arrow and the centred text in that order, so later parts sit on
 * top. Sizes come from dp and sp in the constructors, before the paints that read them are built.
 */
package com.dallalin.ralmevio.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.text.DecimalFormat;

public class HorizontalProgressBar extends View {

    private int measuredWidth;
    private int measuredHeight;
    private int contentHeight;
    private int maxValue = 1000;
    private int midValue = 500;
    private int strokeWidth;
    private int indicatorWidth;
    private int indicatorStroke;
    private int barHeight;
    private int arrowSize;
    private int lineOffset;
    private Paint thumbPaint;
    private float progressX;
    private int textSize;
    /**
     * Left edge of the bubble; it keeps its last value whenever setProgress finds progressX
     * outside the allowed range.
     */
    private float indicatorX;
    private Path arrowPath = new Path();
    private Paint outlinePaint;
    private Paint progressPaint;
    private Rect textBounds = new Rect();
    private String progressText = "0";
    private float progress;
    private int cornerRadius;
    private int trackColor = -1972760; //进度条背景颜色
    private int progressColor = -627950; //进度颜色
    private RectF barRect = new RectF();
    private Paint textPaint;

    public HorizontalProgressBar(Context context) {
        super(context);
        // Sizes must come first: initPaints reads strokeWidth and indicatorStroke, which are still
        // 0 before initSizes runs.
        initSizes();
        initPaints();
    }

    public HorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSizes();
        initPaints();
    }

    public static int toInt(double d){
        return (int) d;
    }

    /**
     * Only an EXACTLY spec updates measuredWidth; AT_MOST and UNSPECIFIED return the width from
     * the last exact pass, which is 0 before any.
     */
    private int resolveWidth(int mode, int size) {
        switch (mode) {
            case MeasureSpec.EXACTLY:
                measuredWidth = size;
                return measuredWidth;
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
                return measuredWidth;
            default:
                return measuredWidth;
        }
    }

    /**
     * Non-exact specs fall back to contentHeight from initSizes.
     */
    private int resolveHeight(int mode, int size) {
        switch (mode) {
            case MeasureSpec.EXACTLY:
                measuredHeight = size;
                return measuredHeight;
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
                measuredHeight = contentHeight;
                return measuredHeight;
            default:
                return measuredHeight;
        }
    }

    private Paint createPaint(int strokeWidth, int color, Paint.Style style) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(style);
        return paint;
    }

    /**
     * Pattern "0" prints the integer with no grouping or decimals, e.g. 1234 becomes "1234".
     */
    public static String formatValue(int value) {
        DecimalFormat df = new DecimalFormat("0");
        return df.format(value);
    }

    // Initialization
    private void initSizes() {
        strokeWidth     = dpToPx(4);
        barHeight       = dpToPx(15); //bar 自定义高度

        indicatorWidth  = dpToPx(30);
        indicatorStroke = dpToPx(1);
        arrowSize       = dpToPx(3);
        lineOffset      = dpToPx(8);
        cornerRadius    = dpToPx(2);

        textSize        = spToPx(10);

        // Height used when not measured exactly; at density 2 it is 30 + 2 + 6 + 8 + 16 = 62 px.
        contentHeight = barHeight + indicatorStroke + arrowSize + strokeWidth + lineOffset;
    }

    private void drawComponents(Canvas canvas) {
        drawBar(canvas);
        drawArrow(canvas);
    }

    private void initPaints() {
        outlinePaint    = createPaint(strokeWidth, trackColor, Paint.Style.STROKE);
        progressPaint   = createPaint(strokeWidth, progressColor, Paint.Style.STROKE);

        thumbPaint = createPaint(indicatorStroke,progressColor, Paint.Style.FILL);

        initTextPaint();
    }

    private void initTextPaint() {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
    }

    private void drawProgressText(Canvas canvas, String progress) {

        textBounds.left     = (int)indicatorX;
        textBounds.top      = 0;
        textBounds.right    = (int) (indicatorWidth + indicatorX);
        textBounds.bottom   = barHeight;

        Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
        // Centres the text vertically in the bubble: box midpoint minus half of the font's top
        // plus bottom; with box 0..30, top -24 and bottom 6 the baseline is (30 + 24 - 6) / 2 =
        // 24.
        int baseline = (textBounds.bottom + textBounds.top - fontMetricsInt.bottom - fontMetricsInt.top) / 2;

        // Align is CENTER, so x is the bubble's centre.
        canvas.drawText(progress+"%", textBounds.centerX(), baseline, textPaint );
    }

    private void drawArrow(Canvas canvas) {

        // Triangle with corners arrowSize either side of the bubble's centre on its bottom edge
        // and the tip arrowSize below; the FILL paint closes it.
        arrowPath.moveTo(indicatorWidth / 2 - arrowSize + indicatorX, barHeight);

        arrowPath.lineTo(indicatorWidth / 2 + indicatorX, barHeight + arrowSize);

        arrowPath.lineTo(indicatorWidth / 2 + arrowSize + indicatorX, barHeight);

        canvas.drawPath(arrowPath, thumbPaint);

        // The path is a reused field, so without this reset each frame would add another triangle
        // to it.
        arrowPath.reset();
    }

    private void drawBar(Canvas canvas) {
        barRect.set(indicatorX, 0, indicatorWidth + indicatorX, barHeight);
        canvas.drawRoundRect(barRect, cornerRadius, cornerRadius, thumbPaint);
    }

    protected int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    protected int spToPx(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Track across the full width at barHeight + lineOffset, below the bubble; the progress
        // line is drawn over it next.
        canvas.drawLine(getPaddingLeft(), barHeight + lineOffset, getWidth(), barHeight + lineOffset, outlinePaint);

        canvas.drawLine(getPaddingLeft(), barHeight + lineOffset, progressX, barHeight + lineOffset, progressPaint);

        drawComponents(canvas);

        drawProgressText(canvas,progressText);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(resolveWidth(widthMode, widthSize), resolveHeight(heightMode, heightSize));
    }

    public HorizontalProgressBar setProgress(float progress) {
        this.progress = progress;
        // Progress is on a 0–100 scale, e.g. width 600 and 50 give progressX 300.
        progressX = (measuredWidth * progress) / 100.0F; //最大按100计算

        // The cast truncates, so 49.9 shows as 49.
        progressText = HorizontalProgressBar.formatValue(toInt(progress));

        // Moves the bubble only while it fits inside the width: with width 600 and a 60 px bubble,
        // progressX 30..570 gives indicatorX = progressX - 30, e.g. 300 gives 270, while 12 leaves
        // it unchanged.
        if (progressX >= indicatorWidth / 2 && progressX <= measuredWidth - indicatorWidth / 2) {
            indicatorX = progressX - indicatorWidth / 2;
        }

        invalidate();
        return this;
    }
}
