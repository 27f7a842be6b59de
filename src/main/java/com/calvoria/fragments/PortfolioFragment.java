/*
 * Shows a scrolling, paged list of portfolio projects fetched from the server, filtered by
 * category and by an optional search keyword. onCreateView reads the fragment arguments and builds
 * the list, and onCreateOptionsMenu starts the first load. With the floating menu enabled, loadFab
 * fetches the categories and setFabMenus turns them into buttons before page 1 is requested;
 * otherwise setFilter is called directly. setFilter sends the request and fills the list. The
 * fields catId, currentPage, keyword and currentCall are shared by the search, category, scroll
 * and retry paths, which call reset before requesting a fresh page 1.
 */
package com.calvoria.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.calvoria.adapter.PortfolioAdapter;
import com.calvoria.api.ServerRequest;
import com.calvoria.api.ServerResponse;
import com.calvoria.helpers.customs.AITSRecyclerView;
import com.calvoria.helpers.scrolllistener.EndlessRecyclerViewScrollListener;
import com.calvoria.helpers.session.Session;
import com.calvoria.helpers.transformations.CircleTransform;
import com.calvoria.helpers.utilities.Drawables;
import com.calvoria.helpers.utilities.FontIconDrawable;
import com.calvoria.helpers.utilities.FontSettings;
import com.calvoria.helpers.utilities.Utilities;
import com.calvoria.models.FabData;
import com.calvoria.models.IntentData;
import com.calvoria.models.MiscData;
import com.calvoria.models.Project;
import com.piegypt.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PortfolioFragment extends Fragment {
    /**
     * The navigation entry passed to newInstance, or null; it supplies the starting category and
     * is handed to session.setChecked on resume.
     */
    private IntentData menu;
    private AppCompatActivity act;
    private Session session;
    private View view;

    /**
     * Both colours are read from the session in onCreateView and reused for the empty-state
     * button, the floating menu and each category button.
     */
    private int PrimaryColor;
    private int AccentColor;

    private AITSRecyclerView portfolioRecyclerView;
    private PortfolioAdapter portfolioAdapter;
    private List<Project> projectList;
    private EndlessRecyclerViewScrollListener scrollListener;

    /**
     * Holds only the most recent request from loadFab or setFilter; setFilter's callbacks compare
     * against it to drop stale replies, and onDestroy cancels it.
     */
    private Call<ServerResponse> currentCall;
    /**
     * Read from the arguments in onCreateView, which runs before onViewCreated and
     * onCreateOptionsMenu read it.
     */
    private Boolean fab;
    private FloatingActionMenu fabMenu;

    /**
     * Keeps the category that was active when the search view opened, so collapsing the search can
     * return to it.
     */
    private int prvCat;
    private int catId;
    /**
     * Page number of the next request; it starts at 1 and rises only in loadNextPage.
     */
    private int currentPage = 1;

    /**
     * Retry action for warnings shown by setFilter; it repeats the request with the current
     * category, page and keyword.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setFilter(catId);
        }
    };
    /**
     * Retry action for warnings shown by loadFab.
     */
    private View.OnClickListener fabListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadFab();
        }
    };

    /**
     * Stays null until reset first runs, so the first load sends a null search term.
     */
    private String keyword;
    /**
     * True while the search view is expanded; category buttons keep the keyword only in that
     * state.
     */
    private boolean searching = false;

    /**
     * The keys "menu" and "fab" must match the ones onCreateView reads back.
     */
    public static PortfolioFragment newInstance(IntentData intentData, boolean fab) {

        PortfolioFragment fragment = new PortfolioFragment();
        final Bundle args = new Bundle();
        args.putParcelable("menu", intentData);
        args.putBoolean("fab", fab);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Back-key handling is installed only when the floating menu is used. setHasOptionsMenu(true)
     * makes the host call onCreateOptionsMenu, which is where the first data load begins.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        if (fab) setUpBackPressed();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the list, empty view, scroll listener and floating menu, and reads the arguments; no
     * request is sent here. When there is no "menu" argument the category defaults to 0, and when
     * an entry with item id 5 is passed, catId becomes 5.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        act = (AppCompatActivity) getActivity();
        if (act != null) {
            session = new Session(act);
        }

        PrimaryColor = session.color().getPrimaryColor();
        AccentColor = session.color().getAccentColor();

        menu = (getArguments() != null) ? getArguments().getParcelable("menu") : null;
        catId = (menu != null) ? menu.getItemId() : 0;
        fab = (getArguments() != null) && getArguments().getBoolean("fab");

        view = inflater.inflate(R.layout.fragment_portfolio, container, false);

        portfolioRecyclerView = view.findViewById(R.id.portfolioRecyclerView);
        portfolioRecyclerView.setEmptyView(view.findViewById(R.id.noContentLayout));

        final LinearLayoutManager layoutManager = new LinearLayoutManager(act);
        // The page number the listener passes in is ignored; loadNextPage advances this fragment's
        // own currentPage counter instead.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loadNextPage();
            }
        };

        portfolioRecyclerView.setLayoutManager(layoutManager);
        portfolioRecyclerView.setHasFixedSize(true);

        AppCompatButton btnGetStarted = view.findViewById(R.id.btnGetStarted);
        btnGetStarted.setBackground(Drawables.getSelectableDrawableFor(AccentColor));
        btnGetStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button opens the session's contact dialog titled with the project-inquiry
                // label.
                session.contactDialog(getString(R.string.project_inquiry_label));
            }
        });

        portfolioRecyclerView.addOnScrollListener(scrollListener);

        fabMenu = view.findViewById(R.id.fabMenu);
        // Without the floating menu, the menu view is hidden and no categories are fetched.
        if (fab) {
            fabMenu.getMenuIconView().setImageDrawable(new FontIconDrawable(act, getString(R.string.fa_th_large), FontSettings.getFont(act, "fontawesome-webfont")).colorRes(R.color.white).actionBarSize());
            fabMenu.setMenuButtonColorNormal(AccentColor);
            fabMenu.setMenuButtonColorPressed(PrimaryColor);
            fabMenu.setClosedOnTouchOutside(true);
        } else fabMenu.setVisibility(View.GONE);

        // The list starts empty; reset and setFilter change it in place and then notify the
        // adapter.
        projectList = new ArrayList<>();
        portfolioAdapter = new PortfolioAdapter(act, projectList);
        portfolioRecyclerView.setAdapter(portfolioAdapter);

        return view;
    }

    /**
     * Besides adding the home and search items, this method starts loading. It runs again whenever
     * the options menu is rebuilt, and each run begins again from page 1.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.inside_menu, menu);

        final MenuItem home = menu.findItem(R.id.action_home);
        final MenuItem searchMenuItem = menu.findItem(R.id.menu_search);

        home.setIcon(new FontIconDrawable(act, getString(R.string.fa_home), FontSettings.getFont(act, "fontawesome-webfont")).colorRes(R.color.white).actionBarSize());
        searchMenuItem.setIcon(new FontIconDrawable(act, getString(R.string.fa_search), FontSettings.getFont(act, "fontawesome-webfont")).colorRes(R.color.white).actionBarSize());

        final MenuItem.OnActionExpandListener onActionExpandListener = new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Opening the search clears the list and keyword but sends no request; results
                // appear only after a query is submitted.
                searching = true;
                prvCat = catId;
                reset("");
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Closing the search restores the saved category, clears the keyword and reloads
                // page 1 of that category.
                searching = false;
                catId = prvCat;
                reset("");
                setFilter(catId);
                return true;
            }
        };

        try {
            searchMenuItem.setOnActionExpandListener(onActionExpandListener);
            final SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setMaxWidth(Integer.MAX_VALUE);
            searchView.setIconifiedByDefault(false);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A non-empty query restarts at page 1 in the current category with the query
                    // as keyword. An empty query only shows a toast.
                    if (!query.isEmpty()) {
                        session.hideKeyboard(view);
                        reset(query);
                        setFilter(catId);
                    } else
                        session.showToast(act.getString(R.string.input_label) + " " + act.getString(R.string.input_keyword_text), 2);
                    // Returning false leaves the SearchView's own submit handling in place.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        } catch (Exception e) { e.printStackTrace(); }

        // With the floating menu, page 1 is requested by setFabMenus after the categories arrive;
        // otherwise the stored category is loaded right away.
        if (fab) loadFab();
        else {
            scrollListener.resetState();
            currentPage = 1;
            setFilter(catId);
        }
    }

    /**
     * Only the home item is handled here. Other items return false, so other handlers can still
     * process them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_home) {
            session.goHome();
            return true;
        }

        return false;
    }

    private void setFabMenus(ArrayList<FabData> fabDataList) {
        if (fabDataList != null && fabDataList.size() > 0) {
            // Converts 24 dp to pixels so each category image is resized and cropped to fit the
            // mini buttons.
            int imageSize = Utilities.dpToPx(act, 24.0F);
            // A rebuilt options menu loads the categories again: they replace the earlier buttons.
            fabMenu.removeAllMenuButtons();

            for (int i = 0; i < fabDataList.size(); i++) {
                // Each click handler captures its own FabData.
                final FabData fabData = fabDataList.get(i);
                FloatingActionButton fabButton = new FloatingActionButton(act);

                fabButton.setButtonSize(FloatingActionButton.SIZE_MINI);
                fabButton.setLabelText(fabData.getTitle());
                // An empty image URL is passed on as null rather than as an empty string.
                session.imgLoader()
                        .load(TextUtils.isEmpty(fabData.getImageUrl()) ? null : fabData.getImageUrl())
                        .transform(new CircleTransform())
                        .resize(imageSize, imageSize)
                        .centerCrop()
                        .into(fabButton);

                fabButton.setColorNormal(AccentColor);
                fabButton.setColorPressed(PrimaryColor);
                fabButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Picking a category keeps the typed keyword only while the search is
                        // expanded; otherwise it clears it. The list then restarts at page 1 for
                        // that category.
                        String query = searching ? keyword : "";
                        reset(query);
                        catId = fabData.getId();
                        setFilter(catId);
                        fabMenu.toggle(true);
                    }
                });

                fabMenu.addMenuButton(fabButton);
            }

        } else {
            // When no categories come back, the floating menu is hidden, but page 1 is still
            // requested below.
            fabMenu.setVisibility(View.GONE);
        }
        // With or without buttons, the list loads from page 1 with category 0.
        scrollListener.resetState();
        currentPage = 1;
        setFilter(0);
    }

    /**
     * The view must be focusable in touch mode and hold focus to receive the back key.
     */
    private void setUpBackPressed() {
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // A back press while the floating menu is open closes it and consumes the
                    // event. In every other case it returns false, so the activity handles back as
                    // usual.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        if (fabMenu.isOpened()) {
                            fabMenu.toggle(true);
                            return true;
                        } else return false;
                    } else return false;
                }
            });
        }
    }

    /**
     * Each time the fragment resumes, the navigation entry it was created with is passed to
     * session.setChecked, if one was given.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (menu != null) session.setChecked(menu);
    }

    /**
     * Only the call held in currentCall is cancelled, and only if it has already been sent.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (currentCall != null && currentCall.isExecuted()) currentCall.cancel();
    }

    /**
     * Fetches the category list that fills the floating menu. Failures show a warning whose retry
     * action is fabListener, so a retry runs this method again. Assigning the call to the shared
     * currentCall field lets onDestroy cancel it.
     */
    public void loadFab() {
        // The warning is cleared and progress state 1 is set before the request. Exceptions from
        // the session are caught so the request is still sent.
        try {
            session.setWarning(false, null, null);
            session.setAcProgress(1);
        } catch (Exception e) { e.printStackTrace(); }

        // Same operation and parent as setFilter's request, but with sub-type "fab" and no misc
        // data.
        ServerRequest request = new ServerRequest();
        request.setOperation("getOp");
        request.setParent("portfolio");
        request.setSubType("fab");
        request.setUser(session.getUserInfo());

        currentCall = session.api().operation(request);
        currentCall.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> resp) {
                ServerResponse response = resp.body();

                // A null body leads to the generic later-failure warning. A body with a null
                // result matches no branch, so no warning is shown and progress state 2 is not
                // set.
                if (response != null) {
                    if (response.getResult() != null) {
                        switch (response.getResult()) {
                            case "success":
                                try {
                                    session.setWarning(false, null, null);

                                    // Without categories setFabMenus hides the menu; page 1 loads either way.
                                    ArrayList<FabData> fabData = response.getFab() != null ? new ArrayList<>(Arrays.asList(response.getFab())) : null;
                                    setFabMenus(fabData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;

                            default:
                                try {
                                    String error = getString(R.string.error_failed_try_again);
                                    // A message from the server replaces the generic try-again
                                    // text.
                                    if (response.getMessage() != null) error = response.getMessage();

                                    session.setAcProgress(2);
                                    session.setWarning(true, error, fabListener);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }
                } else {
                    try {
                        session.setAcProgress(2);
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
                    session.setWarning(true, getString(R.string.error_internet_check), fabListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears the list and restarts paging with the given keyword, but sends no request. Callers
     * other than the search-expand handler follow it with setFilter.
     */
    private void reset(String query) {
        keyword = query;
        currentPage = 1;
        scrollListener.resetState();

        // setFirstStart(true) is set here, and setFilter sets it back to false once a page-1 reply
        // arrives.
        portfolioRecyclerView.setFirstStart(true);
        projectList.clear();
        portfolioAdapter.notifyDataSetChanged();
    }

    /**
     * The page is raised before the request, so a failed page keeps the raised number. For
     * example, after page 1 has loaded, scrolling to the end asks for page 2, and a retry through
     * listener asks for page 2 again.
     */
    private void loadNextPage() {
        currentPage++;
        setFilter(catId);
    }

    /**
     * The category is stored in the field, so the retry listener and the scroll listener ask for
     * the category of the last call to this method. The page number and search keyword always come
     * from the fields currentPage and keyword.
     */
    public void setFilter(int catId) {
        // Calls from the category buttons and the search handlers set a new category here. Retry
        // and scroll calls pass the stored value back in.
        this.catId = catId;
        try {
            session.setWarning(false, null, null);
            session.setAcProgress(1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final ServerRequest request = new ServerRequest();
        final MiscData misc = new MiscData();
        misc.setCatid(catId);
        misc.setPage(currentPage);
        // The request carries the category, the page number and the keyword, which may be null or
        // empty.
        misc.setSearchq(keyword);

        request.setOperation("getOp");
        request.setParent("portfolio");
        request.setSubType("get");
        request.setUser(session.getUserInfo());
        request.setMisc(misc);

        currentCall = session.api().operation(request);
        currentCall.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> resp) {
                // Only the latest request is answered: a reply to an earlier page or query is dropped.
                if (call != currentCall) return;
                ServerResponse response = resp.body();
                if (response != null) {
                    if (response.getResult() != null) {
                        switch (response.getResult()) {
                            case "success":
                                try {
                                    session.setWarning(false, null, null);
                                    session.setAcProgress(2);

                                    // On page 1 the list is replaced; later pages append. For
                                    // example, ten projects on page 1 and ten on page 2 give a
                                    // list of twenty.
                                    if (response.getProjects() != null && response.getProjects().length > 0) {
                                        if (currentPage == 1) {
                                            projectList.clear();
                                            portfolioRecyclerView.setFirstStart(false);
                                        }
                                        projectList.addAll(Arrays.asList(response.getProjects()));
                                        portfolioAdapter.notifyDataSetChanged();
                                    } else {
                                        // An empty reply to page 1 clears the list so the empty
                                        // view appears. An empty reply to a later page leaves the
                                        // list as it is.
                                        if (currentPage == 1) {
                                            projectList.clear();
                                            portfolioRecyclerView.setFirstStart(false);
                                            portfolioAdapter.notifyDataSetChanged();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;

                            default:
                                try {
                                    String error = getString(R.string.error_failed_try_again);
                                    // The warning shows the server's message when there is one,
                                    // and its retry goes through listener.
                                    if (response.getMessage() != null) error = response.getMessage();

                                    session.setAcProgress(2);
                                    session.setWarning(true, error, listener);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }
                } else {
                    // A reply with no body gets the later-failure warning, with the same retry
                    // action.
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
