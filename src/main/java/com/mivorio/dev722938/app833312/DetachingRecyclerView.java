package com.mivorio.dev722938.app833312;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that detaches its adapter when it is detached from the window.
 * This is necessary in order to allow the view to be collected later.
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

    /**
     * The parent detach runs first, then the adapter is swapped for null with existing views
     * removed and recycled, so the adapter drops its hold on the views.
     */
    @Override
    public void onDetachedFromWindow() {
        // complete the detach
        super.onDetachedFromWindow();
        // clear the adapter to prevent a view leak
        swapAdapter(null, true);
    }
}
