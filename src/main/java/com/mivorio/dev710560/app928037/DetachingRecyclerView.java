/*
 * A RecyclerView that lets go of its adapter as soon as it leaves a window, so the adapter and its
 * item views are not kept after the view is detached.
 */
package com.mivorio.dev710560.app928037;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true recycles the current child views and clears the adapter, so a new
        // adapter must be set again if this view is reattached.
        swapAdapter(null, true);
    }
}
