/*
 * Applies the same paging flow to items that carry a view type, with the page size held in a
 * settable field. loadPage records the requested page in currentPage, observes the subclass's
 * observable on the main thread, drops results and errors from superseded requests, and passes the
 * rest to handleResult. The start-up load depends on isPreload and isLoadOnVisible. Here
 * isAutoLoad only decides how a short first page ends. Three helpers turn JSON strings into page
 * results, and one of them inserts fixed items ahead of the parsed list.
 */
package com.dorbero.base.mei.base;

import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.google.gson.Gson;
import com.dorbero.base.mei.adapter.BaseMultiAdapter;
import com.dorbero.base.mei.entity.Result;
import com.dorbero.base.mei.utils.ListUtils;
import com.dorbero.base.mei.utils.ParameterizedTypeImpl;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.List;

import org.json.JSONObject;

public abstract class BaseMultiListFragment<T extends MultiItemEntity> extends BaseFragment {
    protected abstract RecyclerView getRecyclerView();

    protected abstract BaseMultiAdapter<T> createAdapter();

    public abstract boolean isLoadMoreEnabled();

    @Override
    public abstract boolean isDataLoaded();

    protected abstract Observable<Result<List<T>>> createObservable(int pageIndex);

    /**
     * 首页数据不足一页时，是否保留加载更多并显示加载完毕
     */
    protected boolean isAutoLoad() {
        return false;
    }

    /**
     * 该界面的数据是否需要预加载
     */
    protected boolean isPreload() {
        return false;
    }

    /**
     * 该界面是否需要第一次滑入视野时加载
     */
    protected boolean isLoadOnVisible() {
        return true;
    }

    /**
     * 出错时,如果已显示数据是否继续展示
     */
    protected boolean isKeepDataOnError() {
        return false;
    }

    /**
     * Read through getPageSize whenever a result arrives, so a change made with setPageSize
     * applies to the next page handled.
     */
    protected int pageSize = 20;

    protected BaseMultiAdapter<T> adapter;
    private int currentPage;

    @Override
    protected void setupList() {
        adapter = createAdapter();
        RecyclerView rv = getRecyclerView();
        if (adapter == null || rv == null) {
            return;
        }
        rv.setAdapter(adapter);
        if (isLoadMoreEnabled()) {
            adapter.setEnableLoadMore(true);
            adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
                @Override
                public void onLoadMoreRequested() {
                    loadPage(adapter.getPage() + 1);
                }
            }, rv);
        }
        // The defaults are preload off and load-on-visible on, so this is false and page 1 waits
        // for refreshIfNeeded. Turning preload on or load-on-visible off shows the loading state
        // and loads at once.
        if (isPreload() || !isLoadOnVisible()) {
            // 加载中状态
            showState(2);
            loadPage(1);
        }
    }

    @Override
    public void refreshIfNeeded() {
        super.refreshIfNeeded();
        // Page 1 reloads on every call while load-on-visible is on, even if preload already loaded
        // it in setupList.
        if (isLoadOnVisible()) {
            loadPage(1);
        }
    }

    @Override
    public void onRefresh() {
        loadPage(1);
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    protected void onReleaseView() {

    }


    protected void reload() {
        loadPage(1);
    }

    protected void loadPage(final int pageIndex) {
        if (adapter == null) {
            return;
        }
        // This is set before subscribing, so any request still running for another page fails the
        // checks below.
        currentPage = pageIndex;
        Observable<Result<List<T>>> observable = createObservable(pageIndex);
        if (observable == null) {
            return;
        }
        // The filter runs on the main thread after observeOn. For example, a refresh that calls
        // loadPage(1) while page 2 is pending sets currentPage to 1, and page 2's result is
        // dropped.
        observable.observeOn(AndroidSchedulers.mainThread()).filter(new Predicate<Result<List<T>>>() {
            @Override
            public boolean test(Result<List<T>> result) throws Exception {
                // 丢弃已过期页码的结果
                return pageIndex == currentPage;
            }
        }).compose(bindToLifecycle()).subscribe(new Observer<Result<List<T>>>() {
            @Override
            public void onNext(Result<List<T>> pageDataResult) {
                setRefreshing(false);
                handleResult(pageIndex, pageDataResult);
            }

            // Errors are not filtered, so the stale check is repeated here. A first-page error
            // shows the error state unless isKeepDataOnError is true and the adapter still holds
            // items; a later page only marks load-more as failed.
            @Override
            public void onError(Throwable t) {
                // 丢弃已过期页码的错误
                if (pageIndex != currentPage) {
                    return;
                }
                setRefreshing(false);
                if (pageIndex == 1) {
                    if (!isKeepDataOnError() || adapter.getDataCount() <= 0) {
                        // 空或错误状态
                        showState(6);
                    }
                } else {
                    adapter.loadMoreFail();
                }
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onSubscribe(Disposable d) {

            }
        });
    }

    /**
     * A null or empty first page shows the empty state. A full first page keeps load-more on. For
     * later pages, an empty result ends loading and a non-empty one is appended, then ends or
     * continues depending on whether it was shorter than getPageSize.
     */
    protected void handleResult(int pageIndex, Result<List<T>> result) {
        List<T> pageData = result.data;
        if (pageIndex == 1) {
            if (ListUtils.isEmpty(pageData)) {
                // 空或错误状态
                showState(6);
            } else {
                adapter.setNewData(pageData);
                if (pageData.size() < getPageSize()) {
                    // When isAutoLoad is on, a short first page keeps load-more enabled but marks
                    // it ended at once, so the end footer shows instead of the footer being
                    // removed. When it is off, load-more is simply switched off.
                    if (isAutoLoad()) {
                        adapter.setEnableLoadMore(true);
                        adapter.loadMoreEnd();
                    } else {
                        adapter.setEnableLoadMore(false);
                    }
                } else {
                    adapter.setEnableLoadMore(true);
                }
                // 内容状态
                showState(4);
            }
        } else {
            if (ListUtils.isEmpty(pageData)) {
                // The flag is true only while the list is under half a page; with pageSize 30, 14
                // items give 14 < 30 / 2 = 15, so it is true.
                adapter.loadMoreEnd(adapter.getData().size() < getPageSize() / 2);
            } else {
                adapter.addData(pageData);
                if (pageData.size() < getPageSize()) {
                    adapter.loadMoreEnd();
                } else {
                    adapter.loadMoreComplete();
                }
            }
        }
    }

    protected int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Builds the runtime type List<clazz> so Gson creates clazz elements instead of generic maps.
     */
    private List<T> parseList(String jsonString, Class<T> clazz) {
        ParameterizedTypeImpl type = new ParameterizedTypeImpl(List.class, new Class[]{clazz});
        return new Gson().fromJson(jsonString, type);
    }

    /**
     * Wraps a single JSON object string and parses the array under key. An empty string, a null
     * key or a missing key leaves data unset, which handleResult treats as an empty page. A string
     * that is not a JSON object makes the JSONObject constructor throw, which reaches loadPage's
     * onError.
     */
    protected Observable<Result<List<T>>> mapJsonToList(String jsonString, final String key, final Class<T> clazz) {
        final Result<List<T>> result = new Result<>();
        return Observable.just(jsonString).map(new Function<String, Result<List<T>>>() {
            @Override
            public Result<List<T>> apply(String json) throws Exception {
                if (!TextUtils.isEmpty(json)) {
                    JSONObject response = new JSONObject(json);
                    if (key != null && response.has(key)) {
                        result.data = parseList(response.optString(key), clazz);
                    }
                }
                return result;
            }
        });
    }

    /**
     * Applies the same parsing to each emitted string; the single Result created here is returned
     * for every emission.
     */
    protected Observable<Result<List<T>>> mapObservableToList(Observable<String> observable, final String key, final Class<T> clazz) {
        final Result<List<T>> result = new Result<>();
        return observable.map(json -> {
            if (!TextUtils.isEmpty(json)) {
                JSONObject response = new JSONObject(json);
                if (key != null && response.has(key) && (response.optString(key) != null)) {
                    result.data = parseList(response.optString(key), clazz);
                }
            }
            return result;
        });
    }

    /**
     * Parses like mapObservableToList, then inserts prependedList at index 0, so 2 prepended and 5
     * parsed items give a 7-item page that starts with the prepended ones. The prepended items
     * count toward the page-size comparison in handleResult. If parsing yields null, nothing is
     * inserted and data becomes null.
     */
    protected Observable<Result<List<T>>> mapObservableToPrependedList(Observable<String> observable, final String key, final Class<T> clazz, List<T> prependedList) {
        final Result<List<T>> result = new Result<>();
        return observable.map(new Function<String, Result<List<T>>>() {
            @Override
            public Result<List<T>> apply(String json) throws Exception {
                if (!TextUtils.isEmpty(json)) {
                    JSONObject response = new JSONObject(json);
                    if (key != null && response.has(key)) {
                        List<T> list = parseList(response.optString(key), clazz);
                        if (list != null) {
                            list.addAll(0, prependedList);
                        }
                        result.data = list;
                    }
                }
                return result;
            }
        });
    }
}
