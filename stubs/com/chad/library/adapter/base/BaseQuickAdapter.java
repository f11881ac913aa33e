package com.chad.library.adapter.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for BaseRecyclerViewAdapterHelper 2.x, which no registry here serves: an adapter over
 * a list, each item inflated from a layout and bound by convert, with a load-more footer row.
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    private static final int LOAD_MORE_VIEW = Integer.MIN_VALUE;
    private static final int IDLE = 0, LOADING = 1, FAILED = 2, END = 3;
    private static final String[] WORDS = {"Loading", "Loading", "Retry", "End"};

    private final int layoutResId;
    private List<T> data;
    private RequestLoadMoreListener loadMoreListener;
    private boolean loadMoreEnabled;
    private int loadMoreState = IDLE;
    private boolean endGone;

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.data = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(K helper, T item);

    /**
     * The view type of the item at position; types other than the footer's are the caller's.
     */
    protected int getDefItemViewType(int position) {
        return 0;
    }

    protected int getLayoutId(int viewType) {
        return layoutResId;
    }

    public List<T> getData() {
        return data;
    }

    public void setNewData(List<T> data) {
        // This stub copies the given list, while the library's 2.x adapter keeps the very list it
        // is given.
        this.data = data == null ? new ArrayList<T>() : new ArrayList<T>(data);
        loadMoreState = IDLE;
        notifyDataSetChanged();
    }

    public void addData(Collection<? extends T> newData) {
        data.addAll(newData);
        notifyDataSetChanged();
    }

    /**
     * Here the RecyclerView argument is ignored and setting the listener does not turn load more
     * on, so setEnableLoadMore(true) is also needed; in the library's 2.x adapter this call
     * enables load more itself.
     */
    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        loadMoreListener = listener;
        notifyDataSetChanged();
    }

    public void setEnableLoadMore(boolean enable) {
        loadMoreEnabled = enable;
        if (enable) {
            loadMoreState = IDLE;
        }
        notifyDataSetChanged();
    }

    public void loadMoreComplete() {
        setLoadMoreState(IDLE, false);
    }

    public void loadMoreFail() {
        setLoadMoreState(FAILED, false);
    }

    public void loadMoreEnd() {
        loadMoreEnd(false);
    }

    /**
     * Stops asking for pages; gone hides the footer instead of showing the end.
     */
    public void loadMoreEnd(boolean gone) {
        setLoadMoreState(END, gone);
    }

    private void setLoadMoreState(int state, boolean gone) {
        loadMoreState = state;
        endGone = gone;
        notifyDataSetChanged();
    }

    private boolean hasFooter() {
        return loadMoreEnabled && loadMoreListener != null && !data.isEmpty()
                && !(loadMoreState == END && endGone);
    }

    @Override
    public int getItemCount() {
        return data.size() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < data.size() ? getDefItemViewType(position) : LOAD_MORE_VIEW;
    }

    @SuppressWarnings("unchecked")
    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == LOAD_MORE_VIEW) {
            TextView footer = new TextView(parent.getContext());
            footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            footer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 点击重试
                    if (loadMoreState == FAILED) {
                        requestMore();
                        ((TextView) v).setText(WORDS[loadMoreState]);
                    }
                }
            });
            return (K) new BaseViewHolder(footer);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false);
        return (K) new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        if (position < data.size()) {
            convert(holder, data.get(position));
            return;
        }
        if (loadMoreState == IDLE) {
            requestMore();
        }
        ((TextView) holder.itemView).setText(WORDS[loadMoreState]);
    }

    private void requestMore() {
        loadMoreState = LOADING;
        loadMoreListener.onLoadMoreRequested();
    }
}
