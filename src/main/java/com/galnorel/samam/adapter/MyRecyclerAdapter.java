package com.galnorel.samam.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.qualeno.mylib.objects.TypeFaces;

/**
 * Base of the app's list adapters: the activity, the screen size and the typefaces.
 */
public abstract class MyRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Activity context;
    protected TypeFaces typeFaces = new TypeFaces();

    public MyRecyclerAdapter(Activity context) {
        this.context = context;
    }

    public Activity getContext() {
        return context;
    }

    /**
     * Screen width in pixels.
     */
    public int getWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Screen density (pixels per dp).
     */
    public float getScale() {
        return context.getResources().getDisplayMetrics().density;
    }
}
