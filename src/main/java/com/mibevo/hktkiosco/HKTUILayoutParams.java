/*
 * Holds a child's unscaled rectangle and the scale and translation that HKTUILayout applies to it
 * when placing the child. Each edge is computed as the coordinate times scale plus the
 * translation, then truncated to an int.
 */
package com.mibevo.hktkiosco;

import android.annotation.SuppressLint;
import android.view.ViewGroup;

public class HKTUILayoutParams extends ViewGroup.LayoutParams {

    /**
     * left, top, width and height are in unscaled units, and translateX and translateY are added
     * after scaling.
     */
    public int left, top;
    
    public float scale, translateX, translateY;
    
    public HKTUILayoutParams(int left, int top, int width, int height) {
        super(width, height);
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.scale = 1f;
        translateX = 0f;
        translateY = 0f;
    }   

    public HKTUILayoutParams(int left, int top, int width, int height, float scale) {
        super(width, height);
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.scale = scale;
        translateX = 0f;
        translateY = 0f;
    }   
    
    public int getTransformedLeft() {
        // For example, with left 100, scale 0.5 and translateX 20, the result is 70.
        return (int)(left*scale + translateX);
    }
    
    public int getTransformedRight() {
        // Continuing the example with width 200, this gives (300 × 0.5) + 20 = 170.
        return (int)((left + width)*scale + translateX);
    }
    
    public int getTransformedWidth() {
        // Sizes are scaled but not translated, and each is truncated on its own, so it can differ
        // by one from right minus left.
        return (int)(width*scale);
    }   

    public int getTransformedTop() {
        return (int)(top*scale + translateY);
    }
    
    public int getTransformedBottom() {
        return (int)((top + height)*scale + translateY);
    }
    
    public int getTransformedHeight() {
        return (int)(height*scale);
    }
    
    @SuppressLint("DefaultLocale")
    public String debug() {
        return String.format("left: %d top: %d width: %d height: %d translatex: %f translatey: %f scale: %f", left, top, width, height, translateX, translateY, scale);
    }
}
