/*
 * Chooses each row's layout by item type: getDefItemViewType returns the item's getItemType() and
 * getLayoutId maps it through the addItemType registrations, so the 0 passed to super is never
 * inflated.
 */
package com.dorbero.base.mei.adapter;

import android.util.SparseIntArray;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * Multi-type adapter: each item is inflated from the layout registered for its getItemType().
 */
public abstract class BaseMultiAdapter<T extends MultiItemEntity> extends MeiBaseAdapter<T> {
    private final SparseIntArray layouts = new SparseIntArray();

    public BaseMultiAdapter() {
        super(0);
    }

    protected void addItemType(int type, int layoutResId) {
        layouts.put(type, layoutResId);
    }

    @Override
    protected int getDefItemViewType(int position) {
        return getData().get(position).getItemType();
    }

    @Override
    protected int getLayoutId(int viewType) {
        // An unregistered type yields SparseIntArray's default, 0.
        return layouts.get(viewType);
    }
}
