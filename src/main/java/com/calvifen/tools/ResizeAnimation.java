/*
 * Animates a view's layout width and height in a straight line from the size it had when the
 * animation was built to the given target size, updating the layout params on every frame.
 */
package com.calvifen.tools;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class ResizeAnimation extends Animation {
    final int targetWidth;
    final int targetHeight;
    final View view;
    final int origWidth;
    final int origHeight;

    public ResizeAnimation(View view, int targetWidth, int targetHeight) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.view = view;
        // Read at construction, so the view must already have been laid out; before layout both
        // values are 0.
        this.origWidth = view.getWidth();
        this.origHeight= view.getHeight();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // With an original width of 100, a target of 300 and interpolatedTime 0.5, the new width
        // is 100 + 200 × 0.5 = 200.
        int newWidth = (int)(origWidth + (targetWidth-origWidth)*interpolatedTime);
        int newHeight = (int)(origHeight + (targetHeight-origHeight)*interpolatedTime);
        // The cast requires the view's parent to be a LinearLayout; any other layout params type
        // throws ClassCastException.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
        lp.height = newHeight;
        lp.width = newWidth;
        view.setLayoutParams(lp);
        view.requestLayout();
    }

    @Override public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }


    /**
     * Returning true tells the animation framework that the view's bounds change while it runs.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
