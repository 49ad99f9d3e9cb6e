/*
 * Shows a paged list of Demirbas items loaded from the API, and lets the user narrow it with a
 * typed search, a barcode scan or a swipe refresh. Every load goes through getData, which builds
 * its request from shared fields: page, queryText, isBarcode, mLokasyonId and yakitKullanimi. Each
 * entry point sets those fields first, and most cancel the stored callback, before calling
 * getData. A first-page response replaces the rows and resets the endless-scroll listener, while
 * later pages append rows. A barcode response adds only its first match to the current rows and
 * scrolls to it.
 */
package net.belrilor.demirbas.fragment.Demirbas;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.vision.barcode.Barcode;
import com.qualeno.mylib.Util;
import com.qualeno.mylib.customListeners.CancellableCallback;
import com.qualeno.mylib.customListeners.EndlessRecyclerOnScrollListener;
import com.qualeno.mylib.fragments.MyFragment;
import com.qualeno.mylib.ui.SpacesItemDecoration;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.adapters.AnimationAdapter;
import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;

import net.belrilor.demirbas.R;
import net.belrilor.demirbas.adapter.DemirbasAdapter;
import net.belrilor.demirbas.model.Demirbas;
import net.belrilor.demirbas.qrcode.BarcodeCaptureActivity;
import net.belrilor.demirbas.retro.Api;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DemirbasSorgulamaFragment extends MyFragment
        implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener, View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener {
    /**
     * Request code for the barcode scanner; onActivityResult only acts on results carrying this
     * code.
     */
    private static final int QR_REQ_CODE = 9088;
    public static final int ME = 0;
    public static final String LOKASYON_ID = "lokasyon_id";

    public static final String IS_SELECT_MACHINE = "is_select_machine";

    private static final int PAGE_TYPES = 0, PAGE_MACHINES = 1;
    public static final String YAKIT_KULLANIM = "YAKIT_KULLANIM";
    private DemirbasAdapter demirbasAdapter;

    private AnimationAdapter makineAnimAdapter;
    private int mLokasyonId;

    private SearchView searchView;
    private SwipeRefreshLayout mSwipeRefresh;
    private RecyclerView mRecyclerView;
    private View progressView;
    private AnimationAdapter tipAnimAdapter;

    private CancellableCallback<List<Demirbas>> mMakineListCallBack;
    private EndlessRecyclerOnScrollListener mOnScrollListener;
    private int tipId = -1;
    /**
     * Stays -1 unless the arguments hold YAKIT_KULLANIM, and is passed as the last argument of
     * every list request.
     */
    private int yakitKullanimi = -1;
    private String queryText = "";

    /**
     * Zero-based page index; each request asks for the window page*10 to page*10+10, so page 2
     * asks for 20 to 30.
     */
    private int page = 0;
    private boolean isBarcode = false;
    private boolean dontSearch = false;
    /**
     * Bound to the main looper so the delayed item update runs on the UI thread; onPause removes
     * any pending post.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public DemirbasSorgulamaFragment() {
    }

    /**
     * Puts -1 as the location and no YAKIT_KULLANIM, so createItems falls back to -1 for both
     * filters.
     */
    public static DemirbasSorgulamaFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt(RES_ID, R.layout.recycler);
        args.putInt(LOKASYON_ID, -1);
        DemirbasSorgulamaFragment fragment = new DemirbasSorgulamaFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same layout as the no-argument factory, plus the location and fuel-usage filters and
     * IS_SELECT_MACHINE set to true.
     */
    public static DemirbasSorgulamaFragment newInstance(int lokasyonId, int yakitKullanim) {
        Bundle args = new Bundle();
        args.putInt(RES_ID, R.layout.recycler);
        args.putInt(LOKASYON_ID, lokasyonId);
        args.putInt(YAKIT_KULLANIM, yakitKullanim);
        args.putBoolean(IS_SELECT_MACHINE, true);
        DemirbasSorgulamaFragment fragment = new DemirbasSorgulamaFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu would not be called, and the search and
        // barcode actions would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void createItems() {
        mSwipeRefresh = (SwipeRefreshLayout) getChild(R.id.swipe);
        mSwipeRefresh.setOnRefreshListener(this);
        // The -1 default covers the no-argument factory, which never puts YAKIT_KULLANIM.
        yakitKullanimi = getArguments().getInt(YAKIT_KULLANIM, -1);
        mLokasyonId = getArguments().getInt(LOKASYON_ID);
        mRecyclerView = (RecyclerView) getChild(R.id.recyclerView);
        // Must follow the mRecyclerView assignment above, since it reads the decorations from that
        // view.
        clearItemDecorations();
        progressView = getChild(R.id.progress);
        progressView.setVisibility(View.GONE);
        // The adapter is built only once per fragment instance, so its rows survive a recreated
        // view and onActivityCreated can skip the reload.
        if (demirbasAdapter == null) {
            demirbasAdapter = new DemirbasAdapter(getActivity(), this);
            makineAnimAdapter = new ScaleInAnimationAdapter(demirbasAdapter);
            makineAnimAdapter.setFirstOnly(false);
        }

        mSwipeRefresh.setColorSchemeResources(getRefreshColorList());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(R.string.demirbas_sorgulama);

        // The scroll listener and adapter must be attached before any load; the fetch only runs
        // when there are no rows yet.
        prepareForMakineList();
        if (demirbasAdapter == null || demirbasAdapter.getItemCount() == 0) {
            getData();
        }

    }

    /**
     * Reads the shared query fields at call time, so callers must set page, queryText and
     * isBarcode before calling it.
     */
    private void getData() {
        // Only a first-page load shows the progress view; later pages load quietly while the user
        // scrolls.
        if (page == 0) showLoading();
        // Retry calls getData again, so it repeats whatever page and query the fields hold when
        // the button is pressed.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    getData();
            }
        };

        // The callback is kept in mMakineListCallBack so a later search, scan or refresh can
        // cancel it; barcode lookups send -1 in place of the location.
        getAct().getApi().makineListesiCall(getAuth(), page * 10, page * 10 + 10, getUser().getId(),
                -1, -1, queryText,
                isBarcode, isBarcode ? -1 : mLokasyonId, yakitKullanimi).enqueue(mMakineListCallBack = new CancellableCallback<>(new Callback<List<Demirbas>>() {
            @Override
            public void onResponse(Call<List<Demirbas>> call, Response<List<Demirbas>> response) {
                // The response may arrive after the fragment has left its activity, and the view
                // work below would then be invalid.
                if (isDetached() || getActivity() == null)
                    return;

                dismissLoading();
                mSwipeRefresh.setRefreshing(false);
                if (response.isSuccessful() && response.body() != null) {
                    // The barcode flag and query are cleared at once, so the next scroll page or
                    // reload runs as a plain list request again.
                    if (isBarcode) {
                        isBarcode = false;
                        queryText = "";
                        // Only the first returned item is used; an empty body shows the no-item
                        // notice and leaves the list unchanged.
                        if (response.body().size() < 1)
                            showErrorDialog(getString(R.string.no_dmb_noti));
                        else {
                            final Demirbas makine = response.body().get(0);
                            List<Demirbas> makines = new ArrayList<>();
                            makines.add(makine);
                            demirbasAdapter.addItems(makines);

                            // The position is looked up after adding, in the adapter's own list,
                            // so the scroll targets wherever the item landed.
                            final int index = demirbasAdapter.getItems().indexOf(makine);
                            mRecyclerView.smoothScrollToPosition(index);

                            // refresh the scanned item after one second
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    demirbasAdapter.updateItem(makine);
                                }
                            }, 1000);
                        }
                    } else {
                        // A first page clears the rows and calls prepareForMakineList, which sets
                        // the scroll listener's counter back to 0 before the new rows go in.
                        if (page == 0) {
                            demirbasAdapter.clearItems();
                            prepareForMakineList();

                            demirbasAdapter.setItems(response.body());
                        } else demirbasAdapter.addItems(response.body());
                    }
                } else {
                    // A response with an error body shows the API error dialog; any other
                    // unsuccessful or empty response takes the failure path with a null throwable.
                    if (response.errorBody() != null)
                        showErrorDialog(getString(R.string.api_exception));
                    else onFailure(null, null);
                }
            }

            @Override
            public void onFailure(Call<List<Demirbas>> call, Throwable t) {
                if (isDetached() || getActivity() == null)
                    return;

                dismissLoading();
                mSwipeRefresh.setRefreshing(false);
                // Only a failed first page offers the retry dialog; a failed later page just stops
                // the spinners.
                if (page == 0)
                    showErrorDialogRetry(t, listener);
            }
        }));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.barcode_search, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener(this);

        // Connects the SearchView to the activity's searchable configuration from the search
        // service.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_barcode:
                // launch barcode activity.
                Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
                // Asks the scanner activity for autofocus through the "AutoFocus" extra.
                intent.putExtra("AutoFocus", true);

                startActivityForResult(intent, QR_REQ_CODE);
                return true;
            case R.id.search:
                // The search item is consumed here, so its action view can expand without further
                // handling.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == QR_REQ_CODE && resultCode == Activity.RESULT_OK) {
            // get the scanned barcode from the Intent
            Barcode barcode = data.getParcelableExtra("Barcode");
            // A scan starts a fresh first-page lookup with the scanned value as the query, after
            // cancelling the request still running.
            if (mMakineListCallBack != null) mMakineListCallBack.cancel();
            tipId = -1;
            isBarcode = true;
            queryText = barcode.displayValue;
            page = 0;
            getData();
        }
        // The super call runs for every result, including ones this fragment has handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            /**
             * Setting the query would call {@link #onQueryTextChange(String)}
             * which may do an additional search operation. Accordingly, we should remove the
             * SearchQueryListener first, and then we can set the query text, and then re-register this Listener.
             */
            searchView.setOnQueryTextListener(null);
            // Restores the active query into the field each time it gains focus.
            searchView.setQuery(queryText, false);
            searchView.setOnQueryTextListener(this);
        }
    }

    /**
     * No request is sent on submit; searching happens in onQueryTextChange. The submitted text
     * stays in queryText, so the shown results remain while the field is cleared and collapsed.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // The field is cleared below with the listener detached, so no text change is left to skip.
        dontSearch = false;
        Util.hideKeyboard(getActivity(), searchView);

        // remove listener so clearing the query doesn't start a search
        searchView.setOnQueryTextListener(null);
        searchView.setQuery("", false);
        searchView.setOnQueryTextListener(this);

        searchView.clearFocus();

        if (!searchView.isIconified())
            searchView.setIconified(true);

        // Returns false, so the SearchView still runs its own default submit handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String queryText) {
        // A set flag swallows exactly one text change and then clears itself.
        if (dontSearch) {
            dontSearch = false;
            return false;
        }

        // Texts shorter than three characters send nothing: "ab" is ignored and "abc" starts a
        // search. Erasing back to a short text keeps the last results.
        if (queryText.length() < 3)
            return false;
        // The previous request is cancelled before the fields change, since it was built from the
        // old query.
        if (mMakineListCallBack != null) mMakineListCallBack.cancel();
        this.queryText = queryText;
        page = 0;
        tipId = -1;
        isBarcode = false;
        getData();

        setSubTitle(getString(R.string.iceren_makineler, this.queryText));

        return false;
    }

    @Override
    public void showLoading() {
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void dismissLoading() {
        progressView.setVisibility(View.GONE);
    }

    /**
     * Resets paging for a fresh list. An existing scroll listener is removed before it is added
     * again, so it is never registered twice, and its page counter is set to the page last asked
     * for: 0 for a fresh list, the loaded one for a recreated view that keeps its rows.
     */
    private void prepareForMakineList() {
        if (mOnScrollListener != null) {
            mRecyclerView.removeOnScrollListener(mOnScrollListener);
            mOnScrollListener.setCurrent_page(page);
        } else
            mOnScrollListener = new EndlessRecyclerOnScrollListener() {
                @Override
                public void onLoadMore(int current_page) {
                    page = current_page;
                    getData();
                }
            };
        mRecyclerView.addOnScrollListener(mOnScrollListener);

        // Old decorations are removed first so the 10dp spacing is not stacked each time this
        // runs.
        clearItemDecorations();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(dp(10)));

        // The animated wrapper is attached rather than the bare adapter; both are created together
        // in createItems.
        if (demirbasAdapter != null)
            mRecyclerView.setAdapter(makineAnimAdapter);

        if (!queryText.isEmpty())
            setSubTitle(getString(R.string.iceren_makineler, queryText));
    }

    /**
     * Colours for the swipe-refresh spinner, passed in createItems.
     */
    private int[] getRefreshColorList() {
        return new int[]{
                R.color.colorPrimary,
                R.color.colorAccent,
                R.color.colorPrimaryDark
        };
    }

    /**
     * Always removes index 0 until none are left, because removing shifts the remaining
     * decorations down.
     */
    private void clearItemDecorations() {
        while (mRecyclerView.getItemDecorationCount() > 0)
            mRecyclerView.removeItemDecorationAt(0);
    }

    @Override
    public void onPause() {
        // Drops the pending one-second item update so it cannot run while the fragment is paused.
        mHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public boolean canGoback() {
        if (!searchView.isIconified()) {
            // Reuses the submit handler just to clear, unfocus and collapse the field.
            onQueryTextSubmit("");
            setSubTitle("");
            return true;
        } else if (!queryText.isEmpty()) {
            if (mMakineListCallBack != null) mMakineListCallBack.cancel();
            queryText = "";
            page = 0;
            getData();
            setSubTitle("");
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Long presses are consumed only on list items, with no further action here.
        return v.getId() == R.id.makine_list_item;
    }

    @Override
    public void onRefresh() {
        // Refresh drops any text or barcode query and reloads from the first page; a request still
        // running is cancelled so its late response cannot be taken for the new first page.
        mSwipeRefresh.setRefreshing(true);
        if (mMakineListCallBack != null) mMakineListCallBack.cancel();
        clearSearchParams();
        getData();
    }

    /**
     * Does not cancel the running request; onRefresh cancels it before calling this.
     */
    private void clearSearchParams() {
        queryText = "";
        page = 0;
        isBarcode = false;
        setSubTitle("");
    }


}
