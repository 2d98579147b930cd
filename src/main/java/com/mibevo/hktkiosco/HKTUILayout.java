/*
 * Lays out child views at fixed coordinates scaled by a single factor. On each layout pass, the
 * factor is taken from this layout's own params when they are HKTUILayoutParams, and is otherwise
 * 1. It is copied into every child's params, and each child is placed at its transformed
 * rectangle.
 */
package com.mibevo.hktkiosco;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class HKTUILayout extends ViewGroup {

    public HKTUILayout(Context context) {
        super(context);
    }
    
    protected void updateChildrenPosition() {
        float scaleFactor;
        ViewGroup.LayoutParams parentLayoutParams;
        int count;
        
        scaleFactor = 1.0f;
        parentLayoutParams = getLayoutParams();
        if (parentLayoutParams instanceof HKTUILayoutParams) {
        	scaleFactor = ((HKTUILayoutParams)parentLayoutParams).scale;
        }
        
        count = getChildCount();
        
        for (int i=0; i<count; i++) {
            final View child = getChildAt(i);
           	// Every child must carry HKTUILayoutParams, otherwise this cast throws.
           	HKTUILayoutParams layoutParams = (HKTUILayoutParams)child.getLayoutParams();
            layoutParams.scale = scaleFactor;
            
            // forceLayout makes the child lay itself out again on this pass even when its bounds
            // do not change, so its own children pick up the new scale.
            if (child instanceof HKTUIPageSingle) {
                child.forceLayout();
            }
            
            // The measure specs are unused for placement; the bounds come entirely from the
            // params.
            child.measure(0, 0);
            child.layout(layoutParams.getTransformedLeft(), layoutParams.getTransformedTop(), layoutParams.getTransformedRight(), layoutParams.getTransformedBottom());
            
            if (child instanceof HKTUITileImage)
                child.invalidate();
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        updateChildrenPosition();
    }
}
