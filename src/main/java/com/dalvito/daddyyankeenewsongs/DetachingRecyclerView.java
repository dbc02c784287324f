/*
 * A RecyclerView that releases its adapter when it is detached from the window. It first runs the
 * normal detach, then swaps in a null adapter so the existing item views are removed and recycled.
 * The three constructors only pass through to RecyclerView.
 */
package com.dalvito.daddyyankeenewsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {


    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // drop the adapter so its views are released once detached
        swapAdapter(null, true);
    }
}
