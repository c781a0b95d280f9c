/*
 * Stand-in for MPAndroidChart (not served on Maven Central): a view that draws its PieData as a
 * pie, one slice per entry in proportion to its value, with an optional hole, the labels and
 * values in the slices, a centre text, a description and a key. Animated in, turned by touch.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.Legend;

import java.util.List;

/**
 * Touch only turns this pie; unlike MPAndroidChart, a tap never highlights the slice under it, so
 * highlightValues is the only way to pull slices out.
 */
public class PieChart extends View {

    private PieData data;
    private final Legend legend = new Legend();
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    private boolean holeTransparent;
    private boolean drawHole = true;
    private float holeRadiusPercent = 50f;
    private String description = "";
    private boolean drawYValues = true;
    private boolean drawXValues = true;
    private boolean drawCenterText = true;
    private String centerText;
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;
    private boolean usePercentValues;
    private int[] highlighted;
    private float phaseX = 1f;
    private float phaseY = 1f;
    private float touchStartAngle;

    public PieChart(Context context) {
        super(context);
        init();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        holePaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12f * getResources().getDisplayMetrics().density);
    }

    public void setHoleColorTransparent(boolean transparent) {
        holeTransparent = transparent;
    }

    /** In percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadiusPercent = percent;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDrawYValues(boolean enabled) {
        drawYValues = enabled;
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    /** Where the first slice starts, in degrees clockwise from 3 o'clock. */
    public void setRotationAngle(float angle) {
        rotationAngle = (angle % 360f + 360f) % 360f;
    }

    public void setDrawXValues(boolean enabled) {
        drawXValues = enabled;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setCenterText(String text) {
        centerText = text;
    }

    public void setValueTextColor(int color) {
        textPaint.setColor(color);
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    /** The x-indices of the slices drawn pulled out of the pie; null takes every slice back. */
    public void highlightValues(int[] xIndices) {
        highlighted = xIndices;
        invalidate();
    }

    /** Sweeps the slices open (x) and grows them (y) over the given times in milliseconds. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        animate(durationMillisX, true);
        animate(durationMillisY, false);
    }

    private void animate(int duration, final boolean x) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (x) {
                    phaseX = (Float) animation.getAnimatedValue();
                } else {
                    phaseY = (Float) animation.getAnimatedValue();
                }
                invalidate();
            }
        });
        animator.start();
    }

    /** Each slice's sweep in degrees, before the animation phase. */
    public float[] getDrawAngles() {
        List<Entry> entries = data.getDataSet().getEntries();
        float sum = data.getDataSet().getSum();
        float[] angles = new float[entries.size()];
        for (int i = 0; i < angles.length; i++) {
            angles[i] = sum == 0f ? 0f : Math.abs(entries.get(i).getVal()) / sum * 360f;
        }
        return angles;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!rotationEnabled || data == null) {
            return super.onTouchEvent(event);
        }
        float angle = angleOf(event.getX(), event.getY());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartAngle = angle - rotationAngle;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            setRotationAngle(angle - touchStartAngle);
            invalidate();
        }
        return true;
    }

    private float angleOf(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - pieWidth() / 2f));
    }

    /** The pie's part of the width: the key takes the right third when it is on the right. */
    private float pieWidth() {
        return legend.getPosition() == Legend.LegendPosition.RIGHT_OF_CHART ? getWidth() * 2f / 3f : getWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, while MPAndroidChart draws its no-data message in
        // the view.
        if (data == null) {
            return;
        }
        PieDataSet set = data.getDataSet();
        float[] angles = getDrawAngles();
        float cx = pieWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.9f * phaseY;
        float shift = radius * 0.08f;
        float start = rotationAngle;
        // with a hole, each slice is a band of the ring around it, so the hole shows what is behind
        float inner = drawHole ? radius * holeRadiusPercent / 100f : 0f;
        slicePaint.setStyle(drawHole ? Paint.Style.STROKE : Paint.Style.FILL);
        slicePaint.setStrokeWidth(radius - inner);
        float arcRadius = drawHole ? (radius + inner) / 2f : radius;
        for (int i = 0; i < angles.length; i++) {
            float sweep = angles[i] * phaseX;
            float mid = (float) Math.toRadians(start + sweep / 2f);
            float out = isHighlighted(set.getEntries().get(i).getXIndex()) ? shift : 0f;
            float ox = cx + (float) Math.cos(mid) * out;
            float oy = cy + (float) Math.sin(mid) * out;
            box.set(ox - arcRadius, oy - arcRadius, ox + arcRadius, oy + arcRadius);
            slicePaint.setColor(set.getColor(i));
            float gap = Math.min(set.getSliceSpace(), sweep) / 2f;
            canvas.drawArc(box, start + gap, sweep - 2f * gap, !drawHole, slicePaint);
            if (sweep > 0f) {
                drawSliceText(canvas, i, ox, oy, drawHole ? arcRadius : radius * 0.6f, mid);
            }
            start += sweep;
        }
        slicePaint.setStyle(Paint.Style.FILL);
        if (drawHole && !holeTransparent) {
            canvas.drawCircle(cx, cy, inner, holePaint);
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (drawCenterText && centerText != null) {
            String[] lines = centerText.split("\n");
            for (int l = 0; l < lines.length; l++) {
                canvas.drawText(lines[l], cx, cy + (l - (lines.length - 1) / 2f) * textPaint.getTextSize(), textPaint);
            }
        }
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(description, getWidth() - 4f, getHeight() - 4f, textPaint);
        // The key is drawn only when it is placed right of the chart, so it is hidden until a
        // position is set, whereas MPAndroidChart's legend has more positions and is shown by
        // default.
        if (legend.getPosition() == Legend.LegendPosition.RIGHT_OF_CHART) {
            drawLegend(canvas, set);
        }
    }

    private void drawSliceText(Canvas canvas, int i, float ox, float oy, float r, float mid) {
        PieDataSet set = data.getDataSet();
        Entry entry = set.getEntries().get(i);
        float x = ox + (float) Math.cos(mid) * r;
        float y = oy + (float) Math.sin(mid) * r;
        textPaint.setTextAlign(Paint.Align.CENTER);
        float value = usePercentValues ? Math.abs(entry.getVal()) / set.getSum() * 100f : entry.getVal();
        String valueText = String.format("%.1f", value) + (usePercentValues ? " %" : "");
        if (drawXValues && entry.getXIndex() < data.getXVals().size()) {
            canvas.drawText(data.getXVals().get(entry.getXIndex()), x, y, textPaint);
            y += textPaint.getTextSize();
        }
        if (drawYValues) {
            canvas.drawText(valueText, x, y, textPaint);
        }
    }

    private void drawLegend(Canvas canvas, PieDataSet set) {
        float size = textPaint.getTextSize();
        float x = pieWidth() + legend.getXEntrySpace();
        float y = (getHeight() - set.getEntries().size() * (size + legend.getYEntrySpace())) / 2f;
        textPaint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < set.getEntries().size(); i++) {
            int xIndex = set.getEntries().get(i).getXIndex();
            slicePaint.setColor(set.getColor(i));
            canvas.drawRect(x, y, x + size, y + size, slicePaint);
            if (xIndex < data.getXVals().size()) {
                canvas.drawText(data.getXVals().get(xIndex), x + size + legend.getXEntrySpace(), y + size, textPaint);
            }
            y += size + legend.getYEntrySpace();
        }
    }

    private boolean isHighlighted(int xIndex) {
        if (highlighted != null) {
            for (int h : highlighted) {
                if (h == xIndex) {
                    return true;
                }
            }
        }
        return false;
    }
}
