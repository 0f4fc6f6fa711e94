package com.mivorio.dev130378.app172387;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView 
{
    public ExtendedWebView(Context context) 
    {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }	
	
    /** 
     * Checks whether this View can still scroll horizontally in a specific
     * direction.
     * 
     * @param direction
     * Positive to check scrolling to the right and negative to check scrolling
     * to the left.
     * 
     * @return 
     * true if the view can scroll further in the specified direction,
     * false otherwise.
     * 
     * @see android.view.View#canScrollHorizontally(int)
     */
    public final boolean hasHorizontalScrollInDirection(int direction)
    {
        final int offset = computeHorizontalScrollOffset();
        // Range is the scrollable distance: content 1500 wide in a view 1000 wide gives 500, so
        // offsets run from 0 to 500.
        final int horizontalRange = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        // Direction 0 falls through to the rightward check.
        if (horizontalRange == 0) return false;
        if (direction < 0) 
        {
            return offset > 0;
        } 
        else 
        {
            // Minus one treats the last pixel as the end: with range 500, offset 499 already
            // returns false.
            return offset < horizontalRange - 1;
        }
    }	
}
