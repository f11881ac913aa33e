/*
 * Drives two list fragments, one single-type and one multi-type, inside a Robolectric activity,
 * feeding each page number from a map of prepared observables and recording every page number
 * requested. The main looper runs only when idle() is called, so work queued for the main thread
 * lands at a point the test chooses, and PublishSubjects hold a page back until the test releases
 * it. Scrolling to the last row binds the adapter's footer, which asks for the next page, and the
 * footer's text (Loading, Retry or End) shows the paging state. The tests cover first load, paging
 * ends, retry, refresh races, empty and error states, JSON mapping and removal.
 */
package com.dorbero.base.mei.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.dorbero.base.mei.R;
import com.dorbero.base.mei.adapter.BaseMultiAdapter;
import com.dorbero.base.mei.adapter.MeiBaseAdapter;
import com.dorbero.base.mei.entity.Result;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListFragmentsTest {

    /**
     * The type is 1 or 2, matching the two layouts MultiFragment registers; name is what rows show
     * and what the JSON tests fill.
     */
    public static class Item implements MultiItemEntity {
        String name;
        int type;

        Item(String name, int type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public int getItemType() {
            return type;
        }
    }

    /** Pages by number; each request is recorded. */
    static class Pages {
        /**
         * Page number to observable; a page with no entry returns null, so each test puts every
         * page it expects to be asked for.
         */
        final Map<Integer, Observable<Result<List<Item>>>> sources = new HashMap<>();
        /**
         * Every call in order, repeats included, so a retry or a refresh shows up as a repeated
         * number.
         */
        final List<Integer> asked = new ArrayList<>();

        Observable<Result<List<Item>>> get(int page) {
            asked.add(page);
            return sources.get(page);
        }
    }

    /**
     * A real RecyclerView with a linear layout manager, so rows and the footer are laid out and
     * bound under Robolectric.
     */
    static RecyclerView list(Activity activity) {
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        return rv;
    }

    /**
     * Single-type fragment with preload on and keepData off by default; the overrides read these
     * fields, so tests set them before host().
     */
    public static class ItemFragment extends BaseListFragment<Item> {
        final Pages pages = new Pages();
        boolean preload = true;
        boolean keepData;
        RecyclerView rv;

        @Override
        protected View createContentView(LayoutInflater inflater, ViewGroup container) {
            // Kept for getRecyclerView, which returns null until the view is created.
            return rv = list(getActivity());
        }

        @Override
        protected RecyclerView getRecyclerView() {
            return rv;
        }

        @Override
        protected MeiBaseAdapter<Item> createAdapter() {
            return new MeiBaseAdapter<Item>(android.R.layout.simple_list_item_1) {
                @Override
                protected void convert(BaseViewHolder helper, Item item) {
                    ((TextView) helper.itemView).setText(item.name);
                }
            };
        }

        @Override
        public boolean isLoadMoreEnabled() {
            return true;
        }

        @Override
        public boolean isDataLoaded() {
            // Once a row is held, BaseFragment no longer loads again on resume or when shown.
            return adapter.getDataCount() > 0;
        }

        @Override
        protected boolean isPreload() {
            return preload;
        }

        @Override
        protected boolean isKeepDataOnError() {
            return keepData;
        }

        @Override
        protected Observable<Result<List<Item>>> createObservable(int pageIndex) {
            return pages.get(pageIndex);
        }
    }

    /**
     * preload and autoLoad default to false here, the reverse of ItemFragment's preload, so the
     * multi tests cover the other paths.
     */
    public static class MultiFragment extends BaseMultiListFragment<Item> {
        final Pages pages = new Pages();
        boolean preload;
        boolean autoLoad;
        RecyclerView rv;

        @Override
        protected View createContentView(LayoutInflater inflater, ViewGroup container) {
            return rv = list(getActivity());
        }

        @Override
        protected RecyclerView getRecyclerView() {
            return rv;
        }

        @Override
        protected BaseMultiAdapter<Item> createAdapter() {
            return new BaseMultiAdapter<Item>() {
                {
                    // items() alternates types 1 and 2, so even positions get the one-line row and
                    // odd positions the two-line row.
                    addItemType(1, android.R.layout.simple_list_item_1);
                    addItemType(2, android.R.layout.simple_list_item_2);
                }

                @Override
                protected void convert(BaseViewHolder helper, Item item) {
                    ((TextView) helper.itemView.findViewById(android.R.id.text1)).setText(item.name);
                }
            };
        }

        @Override
        public boolean isLoadMoreEnabled() {
            return true;
        }

        @Override
        public boolean isDataLoaded() {
            return adapter.getDataCount() > 0;
        }

        @Override
        protected boolean isPreload() {
            return preload;
        }

        @Override
        protected boolean isAutoLoad() {
            return autoLoad;
        }

        @Override
        protected Observable<Result<List<Item>>> createObservable(int pageIndex) {
            return pages.get(pageIndex);
        }
    }

    static List<Item> items(String prefix, int count) {
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // i=0 gives type 1 and i=1 type 2; names are the prefix plus the index, so page("a",
            // 20) holds a0 to a19.
            items.add(new Item(prefix + i, 1 + i % 2));
        }
        return items;
    }

    /**
     * Emits the page at once on subscription; a count of 0 gives an empty list in data, not null.
     */
    static Observable<Result<List<Item>>> page(String prefix, int count) {
        Result<List<Item>> result = new Result<>();
        result.data = items(prefix, count);
        return Observable.just(result);
    }

    /**
     * Anything queued for the main looper, such as a page on its way to the list, runs only here,
     * so asserts on delivered data follow a call to this.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <F extends Fragment> F host(F fragment) {
        // setup() takes the activity through create, start and resume, and commitNow attaches the
        // fragment at once, so the fragment's onResume has run before idle().
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return fragment;
    }

    static boolean shown(Fragment fragment, int id) {
        return fragment.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Scrolls to the last row; returns it if it is still the last one once pages arrived. */
    static TextView footer(RecyclerView rv) {
        // Scrolling to the last position binds the footer if there is one, and the adapter asks
        // for the next page while binding it; after idle() the last position is read again, so the
        // result is null when an appended page pushed the new last row off screen.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        idle();
        return (TextView) rv.getLayoutManager().findViewByPosition(rv.getAdapter().getItemCount() - 1);
    }

    static String name(RecyclerView rv, int position) {
        // Reads the adapter data rather than a view, so positions off screen work too.
        return ((Item) ((MeiBaseAdapter<?>) rv.getAdapter()).getData().get(position)).name;
    }

    @Test
    public void firstResumeLoadsPageOneIntoTheList() {
        ItemFragment f = new ItemFragment();
        f.pages.sources.put(1, page("a", 20));
        host(f);
        // Only page 1 is asked because 20 rows keep the footer off screen, so it is never bound.
        assertEquals(Arrays.asList(1), f.pages.asked);
        assertEquals("a0", ((TextView) f.rv.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, f.rv.getVisibility());
        assertFalse(shown(f, R.id.mei_loading) || shown(f, R.id.mei_empty));
    }

    /**
     * With preload off the loading view shows at setup and stays until the held page 1 is
     * released; setup and resume together still ask for page 1 once.
     */
    @Test
    public void withoutPreloadSetupShowsLoadingAndLoadsOnce() {
        ItemFragment f = new ItemFragment();
        f.preload = false;
        PublishSubject<Result<List<Item>>> first = PublishSubject.create();
        f.pages.sources.put(1, first);
        host(f);
        assertTrue(shown(f, R.id.mei_loading));
        first.onNext(page("a", 3).blockingFirst());
        idle();
        assertEquals(Arrays.asList(1), f.pages.asked);
        assertEquals(3, f.adapter.getDataCount());
        assertFalse(shown(f, R.id.mei_loading));
    }

    /**
     * Page 1 fills the list; scrolling to its end asks for page 2, appended at position 20 as b0.
     * The next scroll loads page 3 with 5 rows, 20 + 20 + 5 = 45, and since 5 is short of the
     * earlier 20-row pages the footer reads End and no page 4 is asked.
     */
    @Test
    public void scrollingToTheEndLoadsNextPagesUntilAShortOne() {
        ItemFragment f = new ItemFragment();
        f.pages.sources.put(1, page("a", 20));
        f.pages.sources.put(2, page("b", 20));
        f.pages.sources.put(3, page("c", 5));
        host(f);
        footer(f.rv);
        assertEquals(Arrays.asList(1, 2), f.pages.asked);
        assertEquals("b0", name(f.rv, 20));
        footer(f.rv);
        assertEquals(45, f.adapter.getDataCount());
        assertEquals("End", footer(f.rv).getText().toString());
        assertEquals(Arrays.asList(1, 2, 3), f.pages.asked);
    }

    /**
     * A failed page 2 turns the footer to Retry; tapping it asks for page 2 again, which now is
     * empty, and an empty later page ends paging with the count still 20.
     */
    @Test
    public void emptyLaterPageEndsAndFailedPageRetriesOnTap() {
        ItemFragment f = new ItemFragment();
        f.pages.sources.put(1, page("a", 20));
        f.pages.sources.put(2, Observable.<Result<List<Item>>>error(new RuntimeException()));
        host(f);
        TextView footer = footer(f.rv);
        assertEquals("Retry", footer.getText().toString());
        f.pages.sources.put(2, page("b", 0));
        // The click asks for page 2 at once, so asked holds the retry before idle() runs.
        footer.performClick();
        assertEquals(Arrays.asList(1, 2, 2), f.pages.asked);
        idle();
        assertEquals("End", footer(f.rv).getText().toString());
        assertEquals(20, f.adapter.getDataCount());
    }

    @Test
    public void refreshReplacesItemsAndDropsAStalePage() {
        ItemFragment f = new ItemFragment();
        PublishSubject<Result<List<Item>>> second = PublishSubject.create();
        f.pages.sources.put(1, page("a", 20));
        f.pages.sources.put(2, second);
        host(f);
        footer(f.rv);
        f.rv.scrollToPosition(0);
        idle();
        SwipeRefreshLayout refresh = f.getView().findViewById(R.id.mei_refresh);
        // Set by hand, since calling onRefresh directly does not start the spinner.
        refresh.setRefreshing(true);
        PublishSubject<Result<List<Item>>> first = PublishSubject.create();
        f.pages.sources.put(1, first);
        // Page 2 is on its way to the main thread when the refresh starts
        second.onNext(page("c", 20).blockingFirst());
        // onRefresh runs before idle(), so page c is still queued when the refresh begins; the
        // test expects it dropped, not appended.
        f.onRefresh();
        idle();
        // Rows and the error from the old page-2 request after the refresh must neither touch the
        // list nor stop the spinner: the count stays 20 and refreshing stays true.
        second.onNext(page("d", 20).blockingFirst());
        second.onError(new RuntimeException());
        idle();
        assertEquals(20, f.adapter.getDataCount());
        assertTrue(refresh.isRefreshing());
        // Only the new page 1 ends the refresh, and it replaces the 20 a rows with 20 b rows
        // instead of adding to them, giving requests 1, 2, 1.
        first.onNext(page("b", 20).blockingFirst());
        idle();
        assertEquals(Arrays.asList(1, 2, 1), f.pages.asked);
        assertEquals(20, f.adapter.getDataCount());
        assertEquals("b0", name(f.rv, 0));
        assertFalse(refresh.isRefreshing());
    }

    /**
     * An empty first page shows the empty view. With keepData a failed first load, having nothing
     * to keep, shows it too; after a good reload of 20 rows a failed reload keeps those rows and
     * hides the empty view.
     */
    @Test
    public void emptyOrFailedFirstPageShowsTheEmptyStateUnlessDataIsKept() {
        ItemFragment f = new ItemFragment();
        f.pages.sources.put(1, page("a", 0));
        host(f);
        assertTrue(shown(f, R.id.mei_empty));

        f = new ItemFragment();
        f.keepData = true;
        f.pages.sources.put(1, Observable.<Result<List<Item>>>error(new RuntimeException()));
        host(f);
        assertTrue(shown(f, R.id.mei_empty));

        f.pages.sources.put(1, page("a", 20));
        f.reload();
        idle();
        f.pages.sources.put(1, Observable.<Result<List<Item>>>error(new RuntimeException()));
        f.reload();
        idle();
        assertFalse(shown(f, R.id.mei_empty));
        assertEquals(20, f.adapter.getDataCount());
    }

    /**
     * The array under the key becomes the page's items; these objects carry no type, so each
     * item's type is 0, which the single-type adapter never reads.
     */
    @Test
    public void jsonUnderAKeyBecomesAPageOfObjects() {
        ItemFragment f = new ItemFragment();
        String json = "{\"items\":[{\"name\":\"a\"},{\"name\":\"b\"}]}";
        f.pages.sources.put(1, f.mapJsonToList(json, "items", Item.class));
        host(f);
        assertEquals(2, f.adapter.getDataCount());
        assertEquals("b", f.adapter.getData().get(1).name);

        assertEquals("a", f.mapObservableToList(Observable.just(json), "items", Item.class).blockingFirst().data.get(0).name);
        // Empty input and a missing key both give a page whose data is null, while truncated JSON
        // ends the stream with JSONException.
        assertNull(f.mapJsonToList("", "items", Item.class).blockingFirst().data);
        assertNull(f.mapObservableToList(Observable.just(json), "other", Item.class).blockingFirst().data);
        f.mapJsonToList("{\"items\":", "items", Item.class).test().assertError(JSONException.class);
    }

    @Test
    public void multiTypeItemsUseTheirOwnLayoutsAndLoadWhenShown() {
        MultiFragment f = new MultiFragment();
        f.pages.sources.put(1, page("a", 20));
        // Hidden before it is added, so the resume that host() brings asks for nothing.
        f.setUserVisibleHint(false);
        host(f);
        assertTrue(f.pages.asked.isEmpty());
        // Now visible, resumed and still empty, so the check in BaseFragment passes and page 1 is
        // asked.
        f.setUserVisibleHint(true);
        idle();
        assertEquals(Arrays.asList(1), f.pages.asked);
        // Row 0 is a0 of type 1, a plain TextView; row 1 is a1 of type 2, inflated from the
        // two-line layout.
        assertTrue(f.rv.getChildAt(0) instanceof TextView);
        assertTrue(f.rv.getChildAt(1) instanceof TwoLineListItem);
        assertEquals("a1", ((TextView) f.rv.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
    }

    /**
     * With preload on, page 1 is asked at setup even while hidden, and the loading view stays
     * because the subject never emits.
     */
    @Test
    public void multiPreloadShowsLoadingAtSetup() {
        MultiFragment f = new MultiFragment();
        f.preload = true;
        f.pages.sources.put(1, PublishSubject.<Result<List<Item>>>create());
        f.setUserVisibleHint(false);
        host(f);
        assertEquals(Arrays.asList(1), f.pages.asked);
        assertTrue(shown(f, R.id.mei_loading));
    }

    /**
     * With autoLoad, a 5-row first page keeps the footer and it reads End; without it the count
     * equals the 5 data rows, so no footer is shown.
     */
    @Test
    public void multiShortFirstPageEndsOrTurnsOffLoadMore() {
        MultiFragment f = new MultiFragment();
        f.autoLoad = true;
        f.pages.sources.put(1, page("a", 5));
        host(f);
        assertEquals("End", footer(f.rv).getText().toString());

        f = new MultiFragment();
        f.pages.sources.put(1, page("a", 5));
        host(f);
        assertEquals(5, f.adapter.getItemCount());
    }

    /**
     * At page size 4, a 4-row first page counts as full, so its footer asks for page 2.
     */
    @Test
    public void multiPageSizeDecidesWherePagingEnds() {
        MultiFragment f = new MultiFragment();
        f.setPageSize(4);
        PublishSubject<Result<List<Item>>> second = PublishSubject.create();
        f.pages.sources.put(1, page("a", 4));
        f.pages.sources.put(2, second);
        host(f);
        assertEquals(Arrays.asList(1, 2), f.pages.asked);
        // The size changes while page 2 is still held; the empty page 2 then leaves 4 rows and no
        // footer, with nothing added.
        f.setPageSize(20);
        second.onNext(page("b", 0).blockingFirst());
        idle();
        assertEquals(4, f.adapter.getItemCount());
    }

    /**
     * The one prepended row x0 and the one parsed row p make 2, a full page at size 2, so page 2
     * is asked; x0 comes before p.
     */
    @Test
    public void prependedItemsComeFirstAndCountTowardThePageSize() {
        MultiFragment f = new MultiFragment();
        f.setPageSize(2);
        f.pages.sources.put(1, f.mapObservableToPrependedList(Observable.just("{\"items\":[{\"name\":\"p\",\"type\":2}]}"),
                "items", Item.class, new ArrayList<>(items("x", 1))));
        f.pages.sources.put(2, page("b", 0));
        host(f);
        assertEquals("x0", name(f.rv, 0));
        assertEquals("p", name(f.rv, 1));
        assertEquals(Arrays.asList(1, 2), f.pages.asked);
    }

    /**
     * Removing the fragment must drop its subscription to the pending page 1, so the subject has
     * no observers and a late emission leaves the adapter empty.
     */
    @Test
    public void aPageAfterRemovalIsNotDelivered() {
        ItemFragment f = new ItemFragment();
        PublishSubject<Result<List<Item>>> first = PublishSubject.create();
        f.pages.sources.put(1, first);
        host(f).getFragmentManager().beginTransaction().remove(f).commitNow();
        assertFalse(first.hasObservers());
        first.onNext(page("a", 20).blockingFirst());
        idle();
        assertEquals(0, f.adapter.getDataCount());
    }
}
