package com.chad.library.adapter.base.entity;

/**
 * Stand-in for BaseRecyclerViewAdapterHelper 2.x, which no registry here serves: an item of a
 * multi-type list.
 */
public interface MultiItemEntity {
    int getItemType();
}
