/*
 * Draws a drag shadow from a bitmap snapshot of the dragged view, at twice the view's size.
 */
package com.zalderix.multylamp.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class LampDragShadowBuilder extends View.DragShadowBuilder {

    /**
     * Static, so every instance draws the drawable from the most recently built one.
     */
    private static Drawable shadowDrawable;

    public LampDragShadowBuilder(Context context, View v){
        super(v);
        // The drawing cache must be enabled before getDrawingCache can return the snapshot.
        v.setDrawingCacheEnabled(true);
        Bitmap bitmap = v.getDrawingCache();
        shadowDrawable = new BitmapDrawable(context.getResources(), bitmap);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        shadowDrawable.draw(canvas);
    }

    @Override
    public void onProvideShadowMetrics(Point shadowSize,
                                       Point shadowTouchPoint) {

        final int width = getView().getWidth()*2;
        final int height = getView().getHeight()*2;

        shadowDrawable.setBounds(0, 0, width, height);
        shadowSize.set(width, height);
        // For a 60x40 view the shadow is 120x80 with the touch point at (60, 80), bottom centre,
        // so the shadow sits above the finger.
        shadowTouchPoint.set(width/2, height);

    }

}
