/*
 * Runs a paged list on the fragment base. setupList connects the adapter and the load-more
 * callback, and every later load goes through loadPage. loadPage asks the subclass for that page's
 * observable and hands each result, on the main thread, to handleResult. The currentPage field
 * holds the last page requested, so results and errors from older requests are dropped once a
 * newer one starts. handleResult uses the page number and the item count to decide whether to
 * replace or append data and whether more pages remain.
 */
package com.dorbero.base.mei.base;

import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.dorbero.base.mei.adapter.MeiBaseAdapter;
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

/**
 * 列表
 * <p>
 * Paged list screen: subclasses supply the view, the adapter and one observable per page, and
 * this class drives paging and state changes.
 */
public abstract class BaseListFragment<T> extends BaseFragment {

    protected abstract RecyclerView getRecyclerView();

    protected abstract MeiBaseAdapter<T> createAdapter();

    public abstract boolean isLoadMoreEnabled();

    @Override
    public abstract boolean isDataLoaded();

    protected abstract Observable<Result<List<T>>> createObservable(int pageIndex);

    /**
     * 数据加载不完全是否要显示loading界面。
     */
    protected boolean isLoadOnEmptyData() {
        return false;
    }

    /**
     * 数据是否需要自动加载
     */
    protected boolean isAutoLoad() {
        return true;
    }

    /**
     * 该界面的数据是否需要预加载
     */
    protected boolean isPreload() {
        return true;
    }

    /**
     * 出错时,如果已显示数据是否继续展示
     */
    protected boolean isKeepDataOnError() {
        return false;
    }

    /**
     * Each page's item count is compared with this value; a page shorter than it is taken as the
     * last one.
     */
    protected int getPageSize() {
        return 20;
    }

    protected MeiBaseAdapter<T> adapter;
    /**
     * Page number of the latest loadPage call, used to discard responses that belong to a
     * superseded request.
     */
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
                    // The next page number comes from the adapter's own counter, not from
                    // currentPage.
                    loadPage(adapter.getPage() + 1);
                }
            }, rv);
        }
        // With the defaults (auto load on, load-on-empty off, preload on) this is false, so
        // nothing loads here and page 1 comes from refreshIfNeeded instead. A subclass that
        // returns false from isPreload shows the loading state and loads at once.
        if (isAutoLoad() && (isLoadOnEmptyData() || !isPreload())) {
            // 加载中状态
            showState(2);
            loadPage(1);
        }
    }

    @Override
    public void refreshIfNeeded() {
        super.refreshIfNeeded();
        // This mirrors the setup condition: preloading screens load page 1 here on every call, and
        // the others already loaded in setupList.
        if (isPreload()) {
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

    @Override
    protected void onReleaseView() {

    }

    protected void reload() {
        loadPage(1);
    }

    protected void loadPage(final int page) {
        if (adapter == null) {
            return;
        }
        // This is set before subscribing, so an older request still running for another page fails
        // the page check below.
        currentPage = page;
        Observable<Result<List<T>>> observable = createObservable(page);
        if (observable == null) {
            return;
        }
        // The filter runs after the switch to the main thread, together with handleResult. For
        // example, if page 3 is still in flight when a pull-to-refresh calls loadPage(1),
        // currentPage becomes 1 and page 3's result is filtered out.
        observable.observeOn(AndroidSchedulers.mainThread()).filter(new Predicate<Result<List<T>>>() {
            @Override
            public boolean test(Result<List<T>> result) throws Exception {
                // 丢弃已过期页码的结果
                return page == currentPage;
            }
        }).compose(bindToLifecycle()).subscribe(new Observer<Result<List<T>>>() {
            @Override
            public void onNext(Result<List<T>> listResult) {
                setRefreshing(false);
                handleResult(page, listResult);
            }

            // Errors bypass the filter, so the stale-page check is repeated here by hand. On page
            // 1 the error state replaces the list unless isKeepDataOnError is true and items are
            // still shown; on later pages only the load-more footer reports the failure.
            @Override
            public void onError(Throwable t) {
                // 丢弃已过期页码的错误
                if (page != currentPage) {
                    return;
                }
                setRefreshing(false);
                if (page == 1) {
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
     * A null or empty first page shows the empty state, and a short first page (7 of 20) turns
     * load-more off. On later pages an empty result passes true only while the list holds fewer
     * than half a page (8 items < 20 / 2 = 10). A short non-empty page is appended and ends
     * loading.
     */
    protected void handleResult(int page, Result<List<T>> result) {
        List<T> pageData = result.data;
        if (page == 1) {
            if (ListUtils.isEmpty(pageData)) {
                // 空或错误状态
                showState(6);
            } else {
                adapter.setNewData(pageData);
                if (pageData.size() < getPageSize()) {
                    adapter.setEnableLoadMore(false);
                } else {
                    adapter.setEnableLoadMore(true);
                }
                // 内容状态
                showState(4);
            }
        } else {
            if (ListUtils.isEmpty(pageData)) {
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

    /**
     * Builds the runtime type List<clazz> so Gson creates clazz elements instead of generic maps.
     */
    private List<T> parseList(String jsonString, Class<T> clazz) {
        ParameterizedTypeImpl type = new ParameterizedTypeImpl(List.class, new Class[]{clazz});
        return new Gson().fromJson(jsonString, type);
    }

    /**
     * Reads the array stored under key in a JSON object string. An empty string, a null key or a
     * missing key leaves data unset, which handleResult treats as an empty page. A string that is
     * not a JSON object makes the JSONObject constructor throw, so the observable errors and
     * loadPage's onError runs.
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
     * Applies the same parsing to each string the source emits; one Result instance is created per
     * call and returned for every emission.
     */
    protected Observable<Result<List<T>>> mapObservableToList(Observable<String> observable, final String key, final Class<T> clazz) {
        final Result<List<T>> result = new Result<>();
        return observable.map(new Function<String, Result<List<T>>>() {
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
}
