/*
 * Shows a paged, searchable list of items of one type fetched from the server, with an optional
 * floating menu of categories that filter the list. newInstance packs the type, menu entry and fab
 * flag into arguments, and onCreateView reads them back before building the list, adapter and
 * scroll listener. Loading starts only when the options menu is created: with fab set it first
 * fetches the categories, builds one button each and then requests page 1 of category 0; without
 * it, page 1 is requested straight away. Every item request goes through setFilter, which reads
 * the shared fields catId, currentPage and keyword, so reset, the search callbacks, the category
 * buttons and the endless scroll listener set those fields first. The latest call is kept in
 * currentCall so stale item replies are dropped and the last call is cancelled in onDestroy.
 */
package com.calvoria.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.calvoria.adapter.ItemsAdapter;
import com.calvoria.api.ServerRequest;
import com.calvoria.api.ServerResponse;
import com.calvoria.helpers.customs.AITSRecyclerView;
import com.calvoria.helpers.scrolllistener.EndlessRecyclerViewScrollListener;
import com.calvoria.helpers.session.Session;
import com.calvoria.helpers.transformations.CircleTransform;
import com.calvoria.helpers.utilities.FontIconDrawable;
import com.calvoria.helpers.utilities.FontSettings;
import com.calvoria.models.FabData;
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

public class ItemsFragment extends Fragment {

    /**
     * Root layout inflated in onCreateView; the search submit handler passes it to hideKeyboard.
     */
    private View view;

    // Views & Widgets
    private AITSRecyclerView recyclerView;
    /**
     * Requests the next page when the list nears its end; its state is reset whenever paging
     * restarts at page 1 so it can fire again for the fresh list.
     */
    private EndlessRecyclerViewScrollListener sListener;

    // Variables
    private List<ItemData> itemsList;
    /**
     * Built over itemsList; the code changes that list in place and then calls
     * notifyDataSetChanged.
     */
    private ItemsAdapter adapter;
    private Session session;

    /**
     * Holds the most recently started request, for categories or items; the setFilter callbacks
     * compare against it to ignore replies from superseded requests.
     */
    private Call<ServerResponse> currentCall;

    private AppCompatActivity act;

    /**
     * Menu entry passed in at creation; its item id is the starting category, and onResume passes
     * it to session.setChecked.
     */
    private IntentData menu;
    private String type;
    /**
     * Boxed flag assigned in onCreateView from the arguments; onViewCreated reads it, which works
     * because onCreateView runs first.
     */
    private Boolean fab;
    /**
     * prvCat keeps the category that was active when search opened, so collapsing search can
     * restore it; catId is the category every item request sends, 0 when no menu entry was given
     * and after categories are first loaded.
     */
    private int prvCat, catId;

    private int AccentColor;
    private int PrimaryColor;

    private FloatingActionMenu fabMenu;
    /**
     * Retry action shown with item-loading warnings: it repeats setFilter for the current category
     * and page.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setFilter(catId);
        }
    };
    /**
     * Retry action for the category-loading warnings; it starts loadFab again.
     */
    private View.OnClickListener fabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadFab();
        }
    };

    /**
     * Page number sent with each item request; on reply, page 1 replaces the list and higher pages
     * are appended.
     */
    private int currentPage = 1;
    private boolean searching = false;
    /**
     * Search text sent with each item request; it stays null until reset first runs.
     */
    private String keyword;

    /**
     * The values go into a Bundle so onCreateView can read them back.
     */
    public static ItemsFragment newInstance(String type, IntentData menu, boolean fab) {
        ItemsFragment fragment = new ItemsFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putParcelable("menu", menu);
        args.putBoolean("fab", fab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Back handling is only wired when the floating menu is used, since all it does is close
        // that menu.
        if(fab) {
            setUpBackPressed();
        }
        // Enables onCreateOptionsMenu, which is where the first load is started.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Find Session Activity Context
        act = (AppCompatActivity) getActivity();

        // Start Session Management
        if(act != null) {
            session = new Session(act);
        }

        // Get Defaults
        PrimaryColor = session.color().getPrimaryColor();
        AccentColor = session.color().getAccentColor();

        // Arguments
        type = getArguments() != null ? getArguments().getString("type", "") : "";
        menu = getArguments() != null ? getArguments().getParcelable("menu") : null;
        // With no menu entry the list starts on category 0.
        catId = menu != null ? menu.getItemId() : 0;
        // fab is false when there are no arguments.
        fab = getArguments() != null && getArguments().getBoolean("fab");

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_items, container, false);

        // Find Widgets
        recyclerView = view.findViewById(R.id.RecyclerView);

        // Setup Recyclerview
        recyclerView.setHasFixedSize(true);
        recyclerView.setEmptyView(view.findViewById(R.id.noContentLayout));

        // Vertical Direction
        final LinearLayoutManager layoutManager =
                new LinearLayoutManager(act);
        recyclerView.setLayoutManager(layoutManager);

        // Endless Load More Scroll
        sListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The page argument is ignored; the fragment's own counter advances, for example
                // from 1 to 2 on the first load-more, and setFilter then appends that page.
                currentPage++;
                setFilter(catId);
            }
        };
        recyclerView.addOnScrollListener(sListener);
        
        // Setup FAB Button & Menu
        fabMenu = view.findViewById(R.id.fabMenu);

        // Set FAB Menu Visibility
        if (fab) {
            // The menu button shows a Font Awesome glyph drawn in white, with the accent color
            // normally and the primary color when pressed.
            fabMenu.getMenuIconView().setImageDrawable(new FontIconDrawable(act, getString(R.string.fa_th_large),
                    FontSettings.getFont(act, "fontawesome-webfont")).colorRes(R.color.white).actionBarSize());
            fabMenu.setMenuButtonColorNormal(AccentColor);
            fabMenu.setMenuButtonColorPressed(PrimaryColor);
            fabMenu.setClosedOnTouchOutside(true);
        } else {
            // Without the flag the category menu is hidden and never populated.
            fabMenu.setVisibility(View.GONE);
        }

        // Init ArrayList
        itemsList = new ArrayList<>();

        // Find Items adapter
        int intentType = type.equals("blog") ? 15 : type.equals("news") ? 17 : 16;
        // intentType is chosen from type: "blog" gives 15, "news" gives 17, and any other value,
        // including an empty type, gives 16; the adapter receives it along with the list.
        adapter = new ItemsAdapter(act, itemsList, intentType);

        // Set adapter
        recyclerView.setAdapter(adapter);

        // Return
        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the home and search items; both icons are drawn from the same icon font as the
        // floating menu.
        inflater.inflate(R.menu.inside_menu, menu);

        // Icons
        final MenuItem action_home = menu.findItem(R.id.action_home);
        final MenuItem action_search = menu.findItem(R.id.menu_search);

        action_home.setIcon(new FontIconDrawable(act, getString(R.string.fa_home),
                FontSettings.getFont(act, "fontawesome-webfont")).colorRes(R.color.white).actionBarSize());
        action_search.setIcon(new FontIconDrawable(act, getString(R.string.fa_search),
                FontSettings.getFont(act, "fontawesome-webfont")).colorRes(R.color.white).actionBarSize());

        // Search
        try {
            // Opening search remembers the current category and clears the list without loading;
            // collapsing restores that category, clears the keyword and reloads page 1.
            action_search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    searching = true;
                    prvCat = catId;
                    reset("");
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    searching = false;
                    catId = prvCat;
                    reset("");
                    setFilter(catId);
                    return true;
                }
            });

            // Widened to the full toolbar and not iconified, so the field is ready for typing when
            // the item expands.
            SearchView searchView = (SearchView) action_search.getActionView();
            searchView.setMaxWidth(Integer.MAX_VALUE);
            searchView.setIconifiedByDefault(false);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A non-empty submit starts a fresh search from page 1 in the current
                    // category; an empty one only shows a toast joining two string resources.
                    if (!query.isEmpty()) {
                        session.hideKeyboard(view);
                        // Reload
                        reset(query);
                        setFilter(catId);
                    } else {
                        session.showToast(act.getString(R.string.input_label) + " " +
                                act.getString(R.string.input_keyword_text), 2);
                    }
                    // Returning false leaves the default submit handling to the SearchView.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // Typing alone does not search; only submitting does.
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Load Categories
        if (fab) {
            // Categories load first; setFabMenus or the empty-category branch of loadFab then
            // requests the items.
            loadFab();
        } else {
            // Load Items
            sListener.resetState();
            currentPage = 1;
            // Because this runs on each menu creation, rebuilding the options menu fetches page 1
            // again.
            setFilter(catId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_home) {
            // Home is handled by the session; any other item returns false so the activity or
            // other fragments may handle it.
            session.goHome();
            return true;
        }

        return false;
    }

    private void setFabMenus(ArrayList<FabData> fabMenus) {
        // 24 dp converted to pixels for the button images; at a density of 2.0 this gives 48 px,
        // and the cast drops any fraction.
        int dimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24.0F,
                act.getResources().getDisplayMetrics());
        // A rebuilt options menu loads the categories again: they replace the earlier buttons.
        fabMenu.removeAllMenuButtons();
        // Builds one mini button per category, in the order received.
        for (int i = 0; i < fabMenus.size(); i++) {
            final FabData fabData = fabMenus.get(i);
            final FloatingActionButton fabButton = new FloatingActionButton(act);

            fabButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            fabButton.setButtonSize(FloatingActionButton.SIZE_MINI);
            // The label carries the category title; an empty image URL is passed to the loader as
            // null rather than as an empty string.
            fabButton.setLabelText(fabData.getTitle());

            //set image
            session.imgLoader()
                    .load(TextUtils.isEmpty(fabData.getImageUrl()) ? null : fabData.getImageUrl())
                    .transform(new CircleTransform())
                    .resize(dimension, dimension).centerCrop().into(fabButton);

            // Colors & click handling
            fabButton.setColorNormal(PrimaryColor);
            fabButton.setColorPressed(AccentColor);
            fabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A category tap keeps the current search text while search is open and clears
                    // it otherwise, then loads page 1 of the tapped category and closes the menu
                    // with animation.
                    String query = searching ? keyword : "";
                    reset(query);
                    catId = fabData.getId();
                    setFilter(catId);
                    fabMenu.toggle(true);
                }
            });
            // Add the menu button to the FloatingActionsMenu
            fabMenu.addMenuButton(fabButton);
        }
        // Once the buttons are built, the list starts at page 1 of category 0, the same as the
        // empty-category branch of loadFab.
        sListener.resetState();
        currentPage = 1;
        setFilter(0);
    }

    private void setUpBackPressed() {
        // Backpressed
        if (getView() != null) {
            // The root view must be focusable and focused to receive key events, so this runs only
            // once the view exists, as it does when called from onViewCreated.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down of Back is consumed, and only while the floating menu is
                    // open; otherwise false lets the activity handle Back.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (fabMenu.isOpened()) {
                                fabMenu.toggle(true);
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onResume() {
        // On Resume
        super.onResume();
        if (menu != null) {
            // Marks this fragment's menu entry through the session each time the fragment resumes.
            session.setChecked(menu);
        }
    }

    @Override
    public void onDestroy() {
        // On Destroy
        super.onDestroy();
        // Only the most recent call is held in currentCall, because loadFab and setFilter both
        // overwrite it. Earlier requests still in flight are not cancelled here.
        if (currentCall != null && currentCall.isExecuted()) {
            currentCall.cancel();
        }
    }


    // ========================================================================================== //
    // Categories


    public void loadFab() {

        try {
            // Clears any earlier warning and sets progress state 1 before the request; the catch
            // keeps a failure here from stopping the load.
            session.setWarning(false, null, null);
            session.setAcProgress(1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Type & User
        final ServerRequest request = new ServerRequest();
        // Same operation as item loading, but with subType "fab", and the reply is read through
        // getFab.
        request.setOperation("getOp");
        request.setParent(type);
        request.setSubType("fab");
        request.setUser(session.getUserInfo());
        currentCall = session.api().operation(request);

        // Execute
        currentCall.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {
                final ServerResponse resp = response.body();

                if (resp != null) {

                    // A body whose result is null reaches neither branch, so no warning or
                    // progress change follows.
                    if (resp.getResult() != null) {
                        switch (resp.getResult()) {
                            case "success":

                                try {
                                    // Clear
                                    session.setWarning(false, null, null);

                                    // Set FAB Items
                                    if (resp.getFab() != null && resp.getFab().length > 0) {
                                        // The array is copied into an ArrayList because
                                        // setFabMenus takes that type.
                                        ArrayList<FabData> fabMenus = new ArrayList<>(Arrays.asList(resp.getFab()));

                                        // Populate and load
                                        setFabMenus(fabMenus);
                                    } else {
                                        // With no categories the menu is hidden and page 1 of
                                        // every item is loaded, as setFabMenus does.
                                        fabMenu.setVisibility(View.GONE);
                                        sListener.resetState();
                                        currentPage = 1;
                                        setFilter(0);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                break;

                            default:
                                // Warning
                                try {
                                    // The server's message is preferred; the generic retry text is
                                    // used only when it sends none.
                                    String msg = getString(R.string.error_failed_try_again);

                                    if (resp.getMessage() != null) {
                                        msg = resp.getMessage();
                                    }

                                    // Reload
                                    session.setAcProgress(2);
                                    // Progress state 2 and a warning whose action reruns loadFab.
                                    session.setWarning(true, msg, fabListener);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                break;
                        }
                    }

                } else {
                    try {
                        session.setAcProgress(2);
                        // A missing body gets the generic later-failure text and the same retry.
                        session.setWarning(true, getString(R.string.error_failed_later), fabListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable t) {
                try {
                    session.setAcProgress(2);
                    // Internet connection error
                    session.setWarning(true, getString(R.string.error_internet_check), fabListener);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    // ========================================================================================== //
    // Items


    private void reset(String keyword) {
        // Reset
        this.keyword = keyword;
        // Paging restarts at 1 and the scroll listener is reset so load-more can fire again on the
        // new list; the list is emptied at once, before any new request is sent.
        currentPage = 1;
        sListener.resetState();
        // setFirstStart(true) here is paired with setFirstStart(false) once a page 1 reply
        // arrives.
        recyclerView.setFirstStart(true);

        itemsList.clear();
        adapter.notifyDataSetChanged();
    }

    public void setFilter(int catId) {
        // Stored in the field so the retry listener and later pages reuse this category.
        this.catId = catId;

        try {
            session.setWarning(false, null, null);
            session.setAcProgress(1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Type & User
        final ServerRequest request = new ServerRequest();

        // Other
        MiscData miscData = new MiscData();
        miscData.setCatid(this.catId);
        // currentPage and keyword are read from the fields at call time, so callers must set them
        // before calling this.
        miscData.setPage(currentPage);
        miscData.setSearchq(keyword);

        request.setOperation("getOp");
        request.setParent(type);
        request.setSubType("get");
        request.setUser(session.getUserInfo());
        request.setMisc(miscData);
        // Replacing currentCall marks any earlier call as stale for the checks in the callbacks
        // below.
        currentCall = session.api().operation(request);

        // Execute
        currentCall.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {
                // Only the latest request is answered: a reply to an earlier page or query is dropped.
                if (call != currentCall) return;
                final ServerResponse resp = response.body();

                if (resp != null) {
                    if (resp.getResult() != null) {
                        switch (resp.getResult()) {
                            case "success":
                                try {
                                    // Clear
                                    session.setWarning(false, null, null);
                                    // Progress state 2 is set on success as well as on every error
                                    // path.
                                    session.setAcProgress(2);

                                    // Populate Items
                                    if (resp.getItems() != null && resp.getItems().length > 0) {

                                        // Page 1 replaces the list and any later page is appended;
                                        // for example, page 1 with 20 items shows 20, and page 2
                                        // with 20 more shows 40.
                                        if (currentPage == 1) {
                                            itemsList.clear();
                                            recyclerView.setFirstStart(false);
                                        }

                                        itemsList.addAll(Arrays.asList(resp.getItems()));
                                        adapter.notifyDataSetChanged();

                                    } else {
                                        // An empty reply for page 1 still clears the list, so a
                                        // search or category with no matches shows nothing from
                                        // before; an empty later page changes nothing.
                                        if (currentPage == 1) {
                                            itemsList.clear();
                                            recyclerView.setFirstStart(false);
                                            adapter.notifyDataSetChanged();
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;

                            default:
                                try {
                                    String msg = getString(R.string.error_failed_try_again);

                                    // The server's message is preferred over the generic text; the
                                    // warning's retry repeats setFilter through listener.
                                    if (resp.getMessage() != null) {
                                        msg = resp.getMessage();
                                    }

                                    // Reload
                                    session.setAcProgress(2);
                                    session.setWarning(true, msg, listener);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                break;
                        }
                    }
                } else {
                    try {
                        // No response error
                        session.setAcProgress(2);
                        // A missing body gets the generic later-failure text with the same retry.
                        session.setWarning(true, getString(R.string.error_failed_later), listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable t) {
                // Failures of superseded requests are ignored too, so an error from an old request
                // cannot cover a newer list.
                if (call != currentCall) return;
                try {
                    // Internet connection error
                    session.setAcProgress(2);
                    session.setWarning(true, getString(R.string.error_internet_check), listener);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
