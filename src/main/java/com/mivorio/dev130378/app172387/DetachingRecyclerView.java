/*
 * A RecyclerView that drops its adapter whenever it is detached from the window, so the adapter no
 * longer holds on to this view.
 */
package com.mivorio.dev130378.app172387;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle); 
	}
	
	@Override
	protected void onDetachedFromWindow() 
	{
	  super.onDetachedFromWindow();
	  // Passing true makes RecyclerView remove and recycle its current child views instead of
	  // keeping them.
	  swapAdapter(null, true);
	}	
}
