/*
 * Builds each list screen from one layout that holds a pull-to-refresh container plus loading and
 * empty views, puts the subclass's content inside the container, and calls setupList once the view
 * exists. Loading starts through refreshIfNeeded, from onResume or setUserVisibleHint, and only
 * when the fragment is both visible to the user and resumed and isDataLoaded is false, so
 * whichever of the two comes last triggers it. showState picks which of the three views is
 * visible, and onReleaseView runs before the view is destroyed.
 */
package com.dorbero.base.mei.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorbero.base.mei.R;
import com.trello.rxlifecycle3.components.RxFragment;

/**
 * Base of the list fragments: the content inside a pull-to-refresh layout, with loading and
 * empty-or-error views beside it.
 */
public abstract class BaseFragment extends RxFragment implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;
    private View contentView;
    private View loadingView;
    private View emptyView;

    /**
     * The content, the refresh layout's one child.
     */
    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container);

    public abstract boolean isDataLoaded();

    protected abstract void setupList();

    protected abstract void onReleaseView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mei_fragment_base, container, false);
        refreshLayout = view.findViewById(R.id.mei_refresh);
        refreshLayout.setOnRefreshListener(this);
        // The content is added by hand right after, so createContentView must return a view with
        // no parent, or addView throws.
        contentView = createContentView(inflater, refreshLayout);
        refreshLayout.addView(contentView);
        loadingView = view.findViewById(R.id.mei_loading);
        emptyView = view.findViewById(R.id.mei_empty);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupList();
    }

    @Override
    public void onDestroyView() {
        // Subclass cleanup runs while the views still exist, before super tears them down.
        onReleaseView();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The visible hint is true by default, so a fragment that is not in a pager loads on its
        // first resume.
        if (getUserVisibleHint() && !isDataLoaded()) {
            refreshIfNeeded();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed() && !isDataLoaded()) {
            refreshIfNeeded();
        }
    }

    /**
     * Called on resume or when shown, while no data is loaded; subclasses load here.
     */
    public void refreshIfNeeded() {
    }

    /**
     * 2 loading, 4 content, 6 empty or error. The args are not needed.
     */
    protected void showState(int state, Object... args) {
        // Any other number, 0 for one, hides all three views; passing 4 after a page arrives shows
        // only the content.
        loadingView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        contentView.setVisibility(state == 4 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(state == 6 ? View.VISIBLE : View.GONE);
    }

    protected void setRefreshing(boolean refreshing) {
        refreshLayout.setRefreshing(refreshing);
    }
}
