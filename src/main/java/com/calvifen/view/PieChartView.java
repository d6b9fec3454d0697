package com.calvifen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * A pie chart: one slice per value, each slice's angle its share of the sum of the values, drawn
 * clockwise from the top in the colour of the same index. Negative values count as 0.
 */
public class PieChartView extends View {

	private ArrayList<Integer> colours = new ArrayList<Integer>();
	private ArrayList<Float> values = new ArrayList<Float>();

	private Paint fillPaint = null;
	private Paint borderPaint = null;
	private RectF oval = new RectF();

	public PieChartView(Context context, AttributeSet attrs) {
		super(context, attrs);

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);

		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.DKGRAY);
		borderPaint.setStrokeWidth(1);
	}

	public void setColoredValues(ArrayList<Integer> colours, ArrayList<Float> values) {
		this.colours = new ArrayList<Integer>(colours);
		this.values = new ArrayList<Float>(values);
		invalidate();
	}

	/**
	 * Sweep angles in degrees, in the order of the values; all 0 when the values sum to 0.
	 */
	float[] getSweepAngles() {
		float[] angles = new float[values.size()];
		float sum = 0;
		for (Float v : values) {
			if (v > 0) sum += v;
		}
		if (sum <= 0) return angles;
		for (int i = 0; i < angles.length; i++) {
			float v = values.get(i);
			angles[i] = v > 0 ? v * 360f / sum : 0;
		}
		return angles;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int fallback = (int) (120 * getResources().getDisplayMetrics().density);
		int w = measureSide(widthMeasureSpec, fallback);
		int h = measureSide(heightMeasureSpec, fallback);
		// the chart is round: keep it square
		int side = Math.min(w, h);
		setMeasuredDimension(side, side);
	}

	private int measureSide(int spec, int fallback) {
		int mode = MeasureSpec.getMode(spec);
		int size = MeasureSpec.getSize(spec);
		if (mode == MeasureSpec.UNSPECIFIED) return fallback;
		return size;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float side = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		if (side <= 2) return;
		float left = getPaddingLeft() + 1;
		float top = getPaddingTop() + 1;
		oval.set(left, top, left + side - 2, top + side - 2);

		float[] angles = getSweepAngles();
		float start = -90;
		for (int i = 0; i < angles.length; i++) {
			if (angles[i] <= 0) continue;
			fillPaint.setColor(i < colours.size() ? colours.get(i) : Color.GRAY);
			canvas.drawArc(oval, start, angles[i], true, fillPaint);
			canvas.drawArc(oval, start, angles[i], true, borderPaint);
			start += angles[i];
		}
	}
}
