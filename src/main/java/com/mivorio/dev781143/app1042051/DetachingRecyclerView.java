/*
 * Extends RecyclerView with three constructors that only pass their arguments on, and drops the
 * adapter whenever the view leaves the window.
 */
package com.mivorio.dev781143.app1042051;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that clears its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true removes the adapter and has the existing views removed and
        // recycled; it runs after the parent's own detach handling.
        swapAdapter(null, true);
    }
}
