/*
 * Tracks how many pages the adapter holds: replacing the data resets the counter to 1 and each
 * appended batch adds 1, so one setNewData and then two addData calls leave getPage() at 3.
 */
package com.dorbero.base.mei.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.Collection;
import java.util.List;

/**
 * Adapter of the paged list: counts the pages it holds, so the next request is getPage() + 1.
 */
public abstract class MeiBaseAdapter<T> extends BaseQuickAdapter<T, BaseViewHolder> {
    private int page;

    public MeiBaseAdapter(int layoutResId) {
        super(layoutResId, null);
    }

    public int getPage() {
        return page;
    }

    public int getDataCount() {
        return getData().size();
    }

    @Override
    public void setNewData(List<T> data) {
        super.setNewData(data);
        page = 1;
    }

    @Override
    public void addData(Collection<? extends T> newData) {
        super.addData(newData);
        // Every call counts, an empty batch too.
        page++;
    }
}
