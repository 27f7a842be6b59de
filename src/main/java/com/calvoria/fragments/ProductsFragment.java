/*
 * Shows a paged, searchable two-column grid of products fetched through the API object that
 * Session provides. onCreateView builds the list, adapter and endless-scroll listener, and
 * onCreateOptionsMenu wires the search and home items and then requests page 1. Scrolling near the
 * end raises currentPage and calls loadData, while a search submit or collapse first calls reset
 * so the keyword, page counter, scroll state and list start over. loadData keeps only its newest
 * Call in currentCall, and its callbacks fill the shared productsList, show a warning with a retry
 * listener, or drop replies from superseded calls.
 */
package com.calvoria.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.adapter.ProductsAdapter;
import com.calvoria.api.ServerRequest;
import com.calvoria.api.ServerResponse;
import com.calvoria.helpers.customs.AITSRecyclerView;
import com.calvoria.helpers.scrolllistener.EndlessRecyclerViewScrollListener;
import com.calvoria.helpers.session.Session;
import com.calvoria.helpers.utilities.FontIconDrawable;
import com.calvoria.helpers.utilities.FontSettings;
import com.calvoria.models.IntentData;
import com.calvoria.models.ItemData;
import com.calvoria.models.MiscData;
import com.piegypt.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductsFragment extends Fragment {
    private AppCompatActivity act;
    /**
     * One-based page number sent to the server; set back to 1 by reset and onCreateOptionsMenu,
     * and raised only by the scroll listener.
     */
    private int currentPage = 1;
    /**
     * Search filter sent with each request: null until the first reset, then "" after the search
     * field expands or collapses, or the submitted query text.
     */
    private String keyword;
    private View view;
    private Session session;
    private ProductsAdapter adapter;
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Backing list shared by reference with the adapter, so it is changed in place with clear and
     * addAll and never reassigned after onCreateView; each change must be followed by an adapter
     * notification.
     */
    private List<ItemData> productsList;
    /**
     * Newest request; the callbacks compare their call against it to ignore older ones, and
     * onDestroy cancels it.
     */
    private Call<ServerResponse> currentCall;
    /**
     * Navigation entry passed in through newInstance; onResume hands it to session.setChecked when
     * it is present.
     */
    private IntentData menu;
    private AITSRecyclerView recyclerView;

    /**
     * Retry action attached to every warning; it requests the current page again with the current
     * keyword.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadData();
        }
    };

    /**
     * Stores the entry under "menu", the key onCreateView reads back; fragment arguments are kept
     * when the framework re-creates the fragment.
     */
    public static ProductsFragment newInstance(IntentData menu) {
        ProductsFragment fragment = new ProductsFragment();
        Bundle params = new Bundle();
        params.putParcelable("menu", menu);
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Session is created only while attached to an activity; later calls on session rely on it
        // having been set here.
        act = (AppCompatActivity) getActivity();
        if (act != null) session = new Session(act);
        menu = getArguments() != null ? getArguments().getParcelable("menu") : null;
        view = inflater.inflate(R.layout.fragment_products, container, false);

        recyclerView = view.findViewById(R.id.ProductsRecyclerView);
        recyclerView.setEmptyView(view.findViewById(R.id.noContentLayout));
        GridLayoutManager layoutManager = new GridLayoutManager(act, 2);
        recyclerView.setLayoutManager(layoutManager);
        // The page argument of onLoadMore is not used; the fragment's own counter decides what is
        // fetched, so after pages 1 and 2 the next trigger requests page 3.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                currentPage = currentPage + 1;
                loadData();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        productsList = new ArrayList<>();
        adapter = new ProductsAdapter(act, productsList);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Turns on the options menu callbacks, and onCreateOptionsMenu is where the first load is
        // started.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.inside_menu, menu);

        MenuItem homeItem = menu.findItem(R.id.action_home);
        MenuItem searchItem = menu.findItem(R.id.menu_search);

        // Both icons are font glyphs from the fontawesome-webfont typeface, tinted white and sized
        // for the action bar.
        homeItem.setIcon(new FontIconDrawable(act, getString(R.string.fa_home), FontSettings.getFont(act, "fontawesome-webfont")).colorRes(R.color.white).actionBarSize());
        searchItem.setIcon(new FontIconDrawable(act, getString(R.string.fa_search), FontSettings.getFont(act, "fontawesome-webfont")).colorRes(R.color.white).actionBarSize());

        // If wiring the search view throws, the error is logged and the initial load below still
        // runs.
        try {
            // Expanding empties the list and keyword without fetching; collapsing also refetches
            // page 1 with keyword "", giving the unfiltered listing.
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    reset("");
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    reset("");
                    loadData();
                    return true;
                }
            });
            SearchView sv = (SearchView) searchItem.getActionView();
            // Lets the search field take the full toolbar width and show expanded instead of as an
            // icon.
            sv.setMaxWidth(Integer.MAX_VALUE);
            sv.setIconifiedByDefault(false);
            sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // An empty submit only shows a toast; a non-empty query hides the keyboard and
                    // starts a fresh page-1 search.
                    if (!query.isEmpty()) {
                        session.hideKeyboard(view);
                        reset(query);
                        loadData();
                    } else {
                        session.showToast(act.getString(R.string.input_label) + " " + act.getString(R.string.input_keyword_text), 2);
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each time the menu is built, scroll state and page counter are reset and page 1 is
        // requested; the list is not cleared here, but the page-1 reply replaces its contents.
        scrollListener.resetState();
        currentPage = 1;
        loadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled; returning false leaves other items to other handlers.
        if (item.getItemId() == R.id.action_home) {
            session.goHome();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (menu != null) session.setChecked(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the newest call is cancelled; earlier calls were already replaced in currentCall,
        // and their replies are dropped by the identity check.
        if (currentCall != null && currentCall.isExecuted()) currentCall.cancel();
    }

    /**
     * Must run before loadData when the keyword changes, so page 1 is requested with fresh scroll
     * state; the immediate notification empties the grid right away.
     */
    private void reset(String searchKw) {
        keyword = searchKw;
        currentPage = 1;
        scrollListener.resetState();
        recyclerView.setFirstStart(true);
        productsList.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Fetches page currentPage of products filtered by keyword, which stays null until a search is
     * made. Only the latest call is kept in currentCall.
     */
    private void loadData() {
        try {
            // Clears any earlier warning and sets progress state 1 before sending; an exception
            // here is logged so the request still goes out.
            session.setWarning(false, null, null);
            session.setAcProgress(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ServerRequest request = new ServerRequest();
        MiscData misc = new MiscData();
        misc.setSearchq(keyword);
        misc.setPage(currentPage);
        // These fields select the products listing on the server, and the user info from session
        // goes with it.
        request.setOperation("getOp");
        request.setParent("products");
        request.setSubType("get");
        request.setUser(session.getUserInfo());
        request.setMisc(misc);
        // Assigning before enqueue makes this the only call the callbacks accept; any call still
        // in flight becomes stale.
        currentCall = session.api().operation(request);

        currentCall.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {
                // Only the latest request is answered: a reply to an earlier page or query is dropped.
                if (call != currentCall) return;
                // Retrofit gives a null body for unsuccessful HTTP responses, which leads to the
                // generic later-retry warning below.
                ServerResponse resp = response.body();
                if (resp != null) {
                    // A body whose result is null gets no handling: no progress update and no
                    // warning.
                    if (resp.getResult() != null) {
                        String result = resp.getResult();
                        switch (result) {
                            case "success":

                                try {
                                    session.setWarning(false, null, null);
                                    session.setAcProgress(2);
                                    // Example: a page-2 reply with ten items appends them after
                                    // page 1's items; a page-1 reply with no items leaves the list
                                    // empty, and an empty reply for a later page leaves the list
                                    // unchanged.
                                    if(resp.getItems()!=null && resp.getItems().length > 0){
                                        // currentPage is read when the response arrives, so a page-1
                                        // result replaces whatever the list held instead of
                                        // appending to it.
                                        if (currentPage == 1) {
                                            productsList.clear();
                                            recyclerView.setFirstStart(false);
                                        }
                                        productsList.addAll(Arrays.asList(resp.getItems()));
                                        adapter.notifyDataSetChanged();
                                    }else{
                                        if(currentPage==1) {
                                            productsList.clear();
                                            recyclerView.setFirstStart(false);
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            // Any result other than "success" shows the server message, or a
                            // default text when it is null, with retry.
                            default:
                                try {
                                    String error_msg = getString(R.string.error_failed_try_again);
                                    if(resp.getMessage()!=null){
                                        error_msg = resp.getMessage();
                                    }
                                    session.setAcProgress(2);
                                    session.setWarning(true, error_msg, listener);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }
                } else {
                    // Reached when the HTTP body is missing; sets progress state 2 and shows a
                    // retry warning.
                    try {
                        session.setAcProgress(2);
                        session.setWarning(true, getString(R.string.error_failed_later), listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable t) {
                // Network errors and cancellations of the current call show the connection warning
                // with retry; failures of older calls are ignored.
                if (call != currentCall) return;
                try {
                    session.setAcProgress(2);
                    session.setWarning(true, getString(R.string.error_internet_check), listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
