package com.mivorio.dev889414.app1043743;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Specialized RecyclerView that detaches itself from its adapter when the View hierarchy is
 * detached.
 */
public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops the adapter whenever the view leaves the window, and true recycles the current
		// item views; after reattaching, the list stays empty until an adapter is set again.
		swapAdapter(null, true);
	}
}
