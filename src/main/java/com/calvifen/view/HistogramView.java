/*
 * Draws four 256-bin histograms (red, green, blue and luminance) as filled paths, with an optional
 * dashed vertical grid. setValues finds each channel's peak and builds each path in a 256-by-100
 * unit space. It then scales the paths by the view's width and height at the time of that call, so
 * it needs to run after layout. The setHas toggles only choose which paths onDraw paints, and
 * luminance is drawn only when all three color channels are off. clear empties both the arrays and
 * the paths.
 */
package com.calvifen.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class HistogramView extends View {
	
	/**
	 * Additive blending, so overlapping channel fills sum their colors. It stays null below
	 * Honeycomb, where drawing uses the default blending.
	 */
	@SuppressLint("NewApi")
	PorterDuffXfermode porter = null;
	
    private int[] histr;
    private int[] histg;
    private int[] histb;
    private int[] histy;

	Paint paint = null;
	Paint fgPaintSel = null;
	
	/**
	 * Per-channel peak counts, floored at 1 so the height division never divides by zero when a
	 * channel is all zeros.
	 */
	int maxr = 1;
	int maxg = 1;
	int maxb = 1;
	int maxy = 1;
	
	Path redPath = null;
	Path greenPath = null;
	Path bluePath = null;
	Path lumPath = null;
	
	private boolean hasRed = true;
	private boolean hasGreen = true;
	private boolean hasBlue = true;
	private boolean hasGrid = true;

	Matrix matrix = new Matrix();
	
	@SuppressLint("NewApi") 
    public HistogramView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        paint  = new Paint();
        paint.setAntiAlias(true);
    	paint.setStyle(Paint.Style.FILL);
    	
    	fgPaintSel = new Paint();
        fgPaintSel.setColor(0xFF696969);
        fgPaintSel.setStyle(Paint.Style.FILL_AND_STROKE);
        // Dashes of 10 units drawn, 3 skipped, repeated.
        DashPathEffect dashPath = new DashPathEffect(new float[]{10, 3, 10, 3}, 0);
        fgPaintSel.setPathEffect(dashPath);
        
        redPath = new Path();
        greenPath = new Path();
        bluePath = new Path();
        lumPath = new Path();
        
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
    		porter = new PorterDuffXfermode(PorterDuff.Mode.ADD);
    }
	
	public void setHasRed(boolean enabled) {
		hasRed = enabled;
		invalidate();
	}
	
	public void setHasGreen(boolean enabled) {
		hasGreen = enabled;
		invalidate();
	}
	
	public void setHasBlue(boolean enabled) {
		hasBlue = enabled;
		invalidate();
	}
	
	public void setHasGrid(boolean enabled) {
		hasGrid = enabled;
		invalidate();
	}
	
	public void clear() {
		maxr = maxb = maxg = maxy = 1;
		
		histr = null;
		histg = null;
		histb = null;
		histy = null;
		
		// rewind empties the paths but keeps their internal storage for reuse; setValues resets
		// them again before rebuilding.
		redPath.rewind();
		greenPath.rewind();
		bluePath.rewind();
		lumPath.rewind();
		
		invalidate();
	}
	
    /**
     * Only r, g and b are length-checked; y must still hold 256 entries. The arrays are
     * kept by reference and are not copied.
     */
    public void setValues(int[] r, int[] g, int[] b, int[] y) throws Exception {
    	if(r.length != 256 || g.length != 256 || b.length != 256) {
    		throw new Exception("Invalid values data length");
    	}
    	
    	maxr = maxb = maxg = maxy = 1;
    	
    	histr = r;
    	histg = g;
    	histb = b;
    	histy = y;
    	
    	redPath.reset();
		greenPath.reset();
		bluePath.reset();
		lumPath.reset();
		
		// Each path starts on the baseline (y = 100, the bottom of the unit space), so the fill
		// closes along the bottom edge.
		redPath.moveTo(0, 100);
		greenPath.moveTo(0, 100);
		bluePath.moveTo(0, 100);
		lumPath.moveTo(0, 100);
		
    	// All bins, 0 to 255, are scanned and plotted.
    	for(int i = 0; i < 256; ++i){
			if(histr[i] > maxr){
				maxr = histr[i];
			}
			
			if(histg[i] > maxg){
				maxg = histg[i];
			}
			
			if(histb[i] > maxb){
				maxb = histb[i];
			}
			
			if(histy[i] > maxy){
				maxy = histy[i];
			}
    	}
    	
    	for(int i = 0; i < 256; ++i){
			// Scales each bin so the peak reaches y = 0 at the top. For example, a count of 50
			// with a peak of 200 gives 100 - 5000/200 = 75. Integer division truncates, so very
			// small bins can land on the baseline.
			redPath.lineTo(i, 100 - ((histr[i] * 100) / maxr));
			greenPath.lineTo(i, 100 - ((histg[i] * 100) / maxg));
			bluePath.lineTo(i, 100 - ((histb[i] * 100) / maxb));
			lumPath.lineTo(i, 100 - ((histy[i] * 100) / maxy));
    	}
    	
    	// Ending on the baseline at x = 256 gives the last bin its full width before the fill
    	// closes.
    	redPath.lineTo(256, 100);
    	greenPath.lineTo(256, 100);
    	bluePath.lineTo(256, 100);
    	lumPath.lineTo(256, 100);
    	
    	int width = getWidth();
    	int height = getHeight();
    	
    	matrix.reset();
    	// Maps x 0..256 to 0..width and y 0..100 to just under full height; for example, height
    	// 202 puts the baseline at 200. If width and height are still 0 before layout, every point
    	// collapses to the origin.
    	matrix.postScale((float)width/256F, (float)height/101F);
    	
    	lumPath.transform(matrix);
    	redPath.transform(matrix);
    	greenPath.transform(matrix);
    	bluePath.transform(matrix);

    	invalidate();
    }

    @Override 
    protected void onDraw(Canvas canvas)
    {  
        if(hasGrid) {
	    	final int xStepCount = 5;
	    	// Six lines go at multiples of width/5, and integer division can leave the last one
	    	// short of the edge. For example, width 103 gives step 20 and the last line at 100, so
	    	// one more line is drawn at width-1.
	    	final int clineStep = canvas.getWidth() / xStepCount;
	    	final int hLineLen = canvas.getHeight()-1;
	    	
	        if(porter != null)
	    		fgPaintSel.setXfermode(porter);
	        	    	
	    	for(int i = 0; i <= xStepCount; ++i){
	    		canvas.drawLine(i * clineStep, 0, i * clineStep, hLineLen, fgPaintSel);
	    	}
	    	
	    	canvas.drawLine(canvas.getWidth()-1, 0, canvas.getWidth()-1, hLineLen, fgPaintSel);
        }
    	
    	if(porter != null)
    		paint.setXfermode(porter);
        
        // draw the histogram
        if(!hasRed && !hasGreen && !hasBlue) {
        	paint.setColor(0xFFa0a0a0);
        	canvas.drawPath(lumPath, paint);
        } else {
	        if(hasRed) {
	        	paint.setColor(0xFFFF0000);
	            canvas.drawPath(redPath, paint);
	        }
	        
	    	if(hasGreen) {
	    		paint.setColor(0xFF00FF00);
	    		canvas.drawPath(greenPath, paint);
	    	}
	    	
	    	if(hasBlue) {
	    		paint.setColor(0xFF0000FF);
	    		canvas.drawPath(bluePath, paint);
	    	}
        }
    }
}
