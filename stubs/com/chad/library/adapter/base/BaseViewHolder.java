package com.chad.library.adapter.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for BaseRecyclerViewAdapterHelper 2.x, which no registry here serves: a holder over
 * one row's view.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    /**
     * Only the constructor is here; the library's holder also offers helpers such as getView and
     * setText.
     */
    public BaseViewHolder(View view) {
        super(view);
    }
}
