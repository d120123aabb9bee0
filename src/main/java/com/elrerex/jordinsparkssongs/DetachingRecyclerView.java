/*
 * A RecyclerView that drops its adapter when it is detached from its window, so this view no
 * longer references the adapter or its item views once off screen.
 */
package com.elrerex.jordinsparkssongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView (Context context) {
        super(context);

    }

    public DetachingRecyclerView (Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public DetachingRecyclerView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    // Release the adapter once the view leaves the window
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the item views currently shown.
        swapAdapter(null, true);
    }
}
