/*
 * Hosts the main screen: a navigation drawer built from stored menu items, a drawer header with
 * contact actions and an optional language spinner, and a search overlay that pages results from
 * the server. onCreate creates the session, colors the toolbar, status bar and drawer, builds the
 * header, search overlay and drawer menu, opens the first drawer item, and then handles the
 * launching intent. Drawer picks and notification intents both end in session.newIntent with an
 * IntentData. The search fields keyword, currentPage, data and currentCall are shared by
 * performSearch, the endless scroll listener, the retry listener and ShowSearch, and only the
 * reply to the latest call is applied. Back presses close the drawer first, then the search
 * overlay, then pop fragments, and at the root need a second press within two seconds to exit.
 */
package com.calvoria.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvoria.adapter.CSpinnerAdapter;
import com.calvoria.adapter.SearchAdapter;
import com.calvoria.api.ServerRequest;
import com.calvoria.api.ServerResponse;
import com.calvoria.helpers.customs.AITSRecyclerView;
import com.calvoria.helpers.customs.CustomTypefaceSpan;
import com.calvoria.helpers.scrolllistener.EndlessRecyclerViewScrollListener;
import com.calvoria.helpers.session.Session;
import com.calvoria.helpers.utilities.Drawables;
import com.calvoria.helpers.utilities.FontArrowDrawable;
import com.calvoria.helpers.utilities.FontIconDrawable;
import com.calvoria.helpers.utilities.FontSettings;
import com.calvoria.helpers.utilities.NavHandlerListener;
import com.calvoria.helpers.utilities.NavMenuClass;
import com.calvoria.helpers.utilities.Utilities;
import com.calvoria.models.IntentData;
import com.calvoria.models.MiscData;
import com.calvoria.models.SearchData;
import com.calvoria.models.SpinnerData;
import com.piegypt.app.R;

import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity that is its own drawer item listener and its own NavHandlerListener, so code holding
 * navHandlerListener can ask it to open the drawer.
 */
public class HomeDrawerActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, NavHandlerListener {
    public NavigationView navigationView = null;
    private DrawerLayout drawer = null;
    private ActionBarDrawerToggle toggle;
    public ActionBar aBar;
    /**
     * Set to this activity in onResume, so it is only non-null once the activity has resumed at
     * least once.
     */
    public NavHandlerListener navHandlerListener = null;
    /**
     * Wraps the drawer Menu together with the items that the session query returns for the current
     * language; setNavMenu rebuilds the menu from those items.
     */
    public NavMenuClass navMenu;
    public Toolbar toolbar;
    /**
     * currentPage is the current search page, and firstMenu is the id of the first drawer item, or 0
     * when there is none.
     */
    private int PrimaryColor, AccentColor, currentPage, firstMenu = 0;
    /**
     * Created in onCreate and destroyed in onDestroy; colors, preferences, stored queries, API
     * calls, toasts, warnings and screen changes all go through it.
     */
    private Session session;
    /**
     * True for 2000 ms after a back press at the root of the fragment stack; a second press inside
     * that window exits.
     */
    private boolean isDoubleBackToExit = false;
    /**
     * Assigned in onCreateOptionsMenu, so it and getAcProgress return null until the options menu
     * has been created.
     */
    private MenuItem acProgress;
    private RelativeLayout searchLayout;
    private AITSRecyclerView searchRec;
    private EndlessRecyclerViewScrollListener scrollListener;
    private SearchAdapter adapter;
    private AppCompatEditText searchET;
    /**
     * Last searched text, reused by load-more and by the retry listener so they ask for the same
     * query.
     */
    private String keyword;
    /**
     * The same list instance is handed to the adapter, so every change to it must be followed by
     * notifyDataSetChanged.
     */
    private ArrayList<SearchData> data;
    /**
     * The most recently enqueued search call; callbacks compare against it by identity and ignore
     * any other call.
     */
    private Call<ServerResponse> currentCall;
    private TextView searchRes;
    private ProgressBar searchPrg;
    /**
     * Kept so onPause can dismiss the notification dialog while it is showing.
     */
    private AlertDialog ntfMsgDialog;

    /**
     * Intents delivered to the running activity take the same processIntent path as the launching
     * intent in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the session reapply its display language after a configuration change.
        session.displayLang();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (ntfMsgDialog != null && ntfMsgDialog.isShowing()) {
            ntfMsgDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on every resume.
        navHandlerListener = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // isExecuted turns true once the call is enqueued, so an in-flight search is cancelled
        // before the session is released.
        if (currentCall != null && currentCall.isExecuted()) {
            currentCall.cancel();
        }
        session.destroySession();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new Session(this);
        session.initSession();
        PrimaryColor = session.color().getPrimaryColor();
        AccentColor = session.color().getAccentColor();
        // Only the "ar" language is treated as right-to-left; the flag decides which side the
        // language icon sits on.
        boolean isRTL = session.pref().getLang().equals("ar");
        setContentView(R.layout.activity_home_drawer);
        toolbar = findViewById(R.id.toolbar);
        AppBarLayout mAppBarLayout = findViewById(R.id.appbar);
        // On every app bar offset change, each ImageButton child of the toolbar, such as the
        // navigation button, is tinted white with SRC_ATOP so the icon stays white while the bar
        // scrolls.
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                for (int i = 0; i < toolbar.getChildCount(); i++) {
                    View v = toolbar.getChildAt(i);

                    if (v instanceof ImageButton) {
                        ImageButton navImageButton = (ImageButton) v;
                        Drawable drawable = navImageButton.getDrawable();
                        drawable.setColorFilter(session.color().getWhiteColor(), PorterDuff.Mode.SRC_ATOP);
                        navImageButton.setImageDrawable(drawable);
                    }
                }
            }
        });
        setSupportActionBar(toolbar);
        // Status bar color can only be set from API 21 (Lollipop) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(PrimaryColor);
        }
        aBar = getSupportActionBar();
        if (aBar != null) {
            aBar.setBackgroundDrawable(Drawables.getGradientFor(this, PrimaryColor));
        }
        drawer = findViewById(R.id.drawer_layout);
        // Binds the drawer toggle to the main toolbar; setABar repeats this when the main toolbar
        // is restored.
        setupNavigation(toolbar);
        navigationView = findViewById(R.id.nav_view);
        // The first child of the NavigationView is cast to its menu view only to hide its vertical
        // scroll bar; the null check skips that when the child is absent.
        final NavigationMenuView navMenuView = (NavigationMenuView) navigationView.getChildAt(0);
        if (navMenuView != null) {
            navMenuView.setVerticalScrollBarEnabled(false);
        }
        navigationView.setItemBackground(Drawables.getHighlightDrawableFor(session.color().getGrayColor()));
        navigationView.setItemTextColor(session.color().getNavTextColorState());
        navigationView.setItemIconTintList(session.color().getNavIconColorState());
        Menu drawerMenu = navigationView.getMenu();
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setBackgroundColor(PrimaryColor);
        navMenu = new NavMenuClass(drawerMenu, session.q().getItems(session.pref().getLang(), 1));
        View navHeader = navigationView.getHeaderView(0);
        RelativeLayout imageHolder = navHeader.findViewById(R.id.navHeaderImgContainer);
        ImageView headerImg = navHeader.findViewById(R.id.navHeaderImgView);
        // Header logo URL from stored config; an empty value uses the bundled logo, and a failed
        // load falls back to it through error().
        String img = session.q().getConfig("app_header_logo", "");
        // 150 dp converted to pixels; the image is resized into that square and centered inside
        // it.
        int imgSize = Utilities.dpToPx(this, 150);

        if (!img.isEmpty()) {
            session.imgLoader().load(img).error(R.drawable.header_logo).
                    resize(imgSize, imgSize).centerInside().into(headerImg);
        } else {
            headerImg.setImageResource(R.drawable.header_logo);
        }
        RelativeLayout actionPho = navHeader.findViewById(R.id.navActionPhone);
        RelativeLayout actionMail = navHeader.findViewById(R.id.navActionMail);
        RelativeLayout actionWeb = navHeader.findViewById(R.id.navActionWeb);
        imageHolder.setBackgroundColor(session.color().getGrayColor());
        // The header image and the three contact actions share actionListener, which switches on
        // the clicked view's id.
        imageHolder.setOnClickListener(actionListener);
        actionPho.setOnClickListener(actionListener);
        actionMail.setOnClickListener(actionListener);
        actionWeb.setOnClickListener(actionListener);
        LinearLayout langLayout = navHeader.findViewById(R.id.langLayout);
        ArrayList<SpinnerData> langs = session.q().getLanguage("lang_title");
        // The language picker is only shown when more than one language is stored; with one or
        // none the whole layout is hidden.
        if (langs.size() > 1) {
            final String defLang = session.pref().getLang();
            // The current language is put first so the spinner starts on it; the rest follow in
            // stored order, skipping the current one so it is not listed twice. Example: stored
            // [en, ar] with current ar gives [ar, en].
            ArrayList<SpinnerData> appLangs = new ArrayList<>();
            appLangs.add(new SpinnerData(defLang, session.q().getLangName(defLang, "lang_title")));
            for (SpinnerData l : langs) {
                if (!l.getValue().equals(defLang)) {
                    appLangs.add(new SpinnerData(l.getValue(), l.getName()));
                }
            }
            Spinner s = navHeader.findViewById(R.id.spinnerLang);
            Drawable d = s.getBackground();
            // The tint is applied to a new drawable made from the background's constant state
            // rather than to the original instance; without a constant state the background is
            // left untinted.
            Drawable.ConstantState cs = d.getConstantState();
            if (cs != null) {
                Drawable newDrawable = cs.newDrawable();
                newDrawable.setColorFilter(session.color().getWhiteColor(), PorterDuff.Mode.SRC_ATOP);
                s.setBackground(newDrawable);
            }

            CSpinnerAdapter spinAdapter = new CSpinnerAdapter(this, R.layout.spinner_item, appLangs, true);
            s.setAdapter(spinAdapter);
            s.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            // A Spinner reports a selection when its adapter is first set, and
                            // position 0 is the current language, so the equality check keeps that
                            // first call from changing the language.
                            SpinnerData spinnerData = (SpinnerData) adapterView.getSelectedItem();
                            if (!spinnerData.getValue().equals(defLang)) {
                                session.changeLang(spinnerData.getValue());
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    }
            );
            TextView langLab = langLayout.findViewById(R.id.langLabel);
            FontIconDrawable flang = new FontIconDrawable(this, getString(R.string.fa_language), FontSettings.getFont(this, "fontawesome-webfont")).
                    color(session.color().getPrimaryColor()).actionBarSize();
            // The icon goes on the left for left-to-right languages and on the right for "ar".
            langLab.setCompoundDrawablesWithIntrinsicBounds(isRTL ? null : flang, null, !isRTL ? null : flang, null);
            langLab.setTextColor(PrimaryColor);
            langLab.setBackgroundColor(session.color().getGrayColor());
            langLayout.setVisibility(View.VISIBLE);
        } else {
            langLayout.setVisibility(View.GONE);
        }
        // prepareSearch has to run before the first drawer item is opened, because
        // onNavigationItemSelected calls ShowSearch, which reads searchLayout.
        prepareSearch();
        setNavMenu();
        // Id of the first stored drawer item, or 0 when there are no items; the header image click
        // uses it to return to that item.
        firstMenu = navMenu.getItems() != null && navMenu.getItems().size() > 0 ? navMenu.getItems().get(0).getId() : 0;
        if (firstMenu != 0) {
            // Opens the first item as if it had been tapped and marks it checked; it is not
            // checked yet, so the early return for checked items in onNavigationItemSelected does
            // not skip it.
            onNavigationItemSelected(navigationView.getMenu().findItem(firstMenu));
            navigationView.setCheckedItem(firstMenu);
        }
        // The launching intent is handled after the first item opens, so a screen opened from a
        // notification lands on top of it.
        processIntent(getIntent());
    }

    /**
     * Acts only when the extras carry NotiClick set to true. Type 1 is ignored, type 27 shows the
     * message in a dialog or finishes the activity when the message is empty, and every other type
     * is opened through session.newIntent with title, type, related id and action.
     */
    private void processIntent(Intent a) {
        Bundle bundle = a.getExtras();
        if (bundle != null && bundle.getBoolean("NotiClick")) {
            int nType = a.getIntExtra("ntype", 0);
            int nRelatedId = a.getIntExtra("nrelated", 0);
            final String nAction = a.getStringExtra("naction");
            final String nTitle = a.getStringExtra("ntitle");
            final String nMessage = a.getStringExtra("nmessage");
            if (nType == 1) {
                return;
            }
            if (nType == 27) {
                if (!nMessage.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    final View view = getLayoutInflater().inflate(R.layout.dialog_notification, null);
                    LinearLayout headLayout = view.findViewById(R.id.headLayout);
                    headLayout.setBackgroundColor(PrimaryColor);
                    ImageView img = view.findViewById(R.id.dg_img);
                    TextView title = view.findViewById(R.id.dg_title);
                    TextView msg = view.findViewById(R.id.dg_msg);
                    img.setImageResource(R.drawable.header_logo);
                    title.setText(getString(R.string.new_notification_alert));
                    msg.setTextColor(session.color().getTextColor());
                    msg.setText(Utilities.fromHtml(nMessage));
                    builder.setView(view);
                    // The listener returns true for every key, so it consumes all key events; only
                    // back dismisses the dialog.
                    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                            if (i == KeyEvent.KEYCODE_BACK) {
                                dialogInterface.dismiss();
                            }
                            return true;
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            dialogInterface.dismiss();
                        }
                    });
                    // Stored in ntfMsgDialog so onPause can dismiss it.
                    ntfMsgDialog = builder.create();
                    ntfMsgDialog.show();
                } else {
                    finish();
                }
            } else {
                IntentData intentData = new IntentData();
                intentData.setTitle(nTitle);
                intentData.setType(nType);
                intentData.setItemId(nRelatedId);
                intentData.setAction(nAction);
                session.newIntent(intentData);
            }
        }
    }

    private void prepareSearch() {
        searchLayout = findViewById(R.id.search_overlay);
        searchRec = findViewById(R.id.searchRec);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // currentPage counts the pages already requested for the current keyword. Each
                // load-more asks for the next page with the same keyword.
                currentPage += 1;
                search(keyword);
            }
        };
        data = new ArrayList<>();
        adapter = new SearchAdapter(this, data);
        // The adapter's data list is set up before the view is configured, and the scroll listener
        // is attached last so load-more works against the same layout manager.
        searchRec.setHasFixedSize(true);
        searchRec.setLayoutManager(linearLayoutManager);
        searchRec.setAdapter(adapter);
        searchRec.setEmptyView(findViewById(R.id.noContentLayout));
        searchRec.addOnScrollListener(scrollListener);
        TextView searchBtn = findViewById(R.id.searchBtn);
        TextView closeBtn = findViewById(R.id.closeBtn);
        searchBtn.setTextColor(AccentColor);
        searchET = findViewById(R.id.searchEt);
        searchET.setTypeface(FontSettings.getFont(this, "STC"));
        searchRes = findViewById(R.id.searchRes);
        searchPrg = findViewById(R.id.searchPrg);
        // Focused search text uses the accent color for its underline tint and unfocused text uses
        // the text color; the first matching state wins, so the empty catch-all state has to stay
        // last.
        int[] colors = new int[]{AccentColor, session.color().getTextColor()};
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_focused},
                new int[]{}
        };
        ColorStateList editColorStateList = new ColorStateList(states, colors);
        searchET.setTextColor(AccentColor);
        searchET.setHintTextColor(session.color().getTextColor());
        ViewCompat.setBackgroundTintList(searchET, editColorStateList);
        // The keyboard's search action and the search button both call performSearch; other editor
        // actions return false and keep their default handling.
        searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSearch();
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowSearch(false);
            }
        });
    }

    /**
     * Starts a new query: it resets the scroll listener, hides the result header, sets the page to
     * 1, empties the list and requests page 1. An empty keyword only shows a toast asking for
     * input.
     */
    private void performSearch() {
        if (searchET.getText() != null) {
            keyword = searchET.getText().toString();
        }
        if (!keyword.isEmpty()) {
            scrollListener.resetState();
            session.hideKeyboard(searchET);
            searchRes.setVisibility(View.GONE);
            currentPage = 1;
            searchRec.setFirstStart(true);
            data.clear();
            adapter.notifyDataSetChanged();
            search(keyword);
        } else {
            session.showToast(getString(R.string.input_label) + " " + getString(R.string.input_keyword_text), 2);
        }
    }

    /**
     * Showing hides the action bar, reveals the overlay, focuses the field and asks for the soft
     * keyboard; hiding restores the bar and clears the field, results, page and keyword. Each
     * branch does nothing when the overlay is already in the requested state.
     */
    public void ShowSearch(boolean visible) {
        if (visible) {
            if (aBar != null) {
                aBar.hide();
            }
            if (searchLayout.getVisibility() == View.GONE) {
                searchLayout.setVisibility(View.VISIBLE);
                searchET.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(searchET, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        } else {
            if (searchLayout.getVisibility() == View.VISIBLE) {
                if (aBar != null) {
                    aBar.show();
                }
                session.hideKeyboard(searchET);
                searchLayout.setVisibility(View.GONE);
                searchRec.setFirstStart(true);
                searchRes.setVisibility(View.GONE);
                searchET.setText("");
                currentPage = 1;
                data.clear();
                adapter.notifyDataSetChanged();
                keyword = "";
            }
        }
    }

    /**
     * Retry handler for the warning view. It repeats the request for the current keyword and
     * currentPage, so a failed load-more retries that same page.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            search(keyword);
        }
    };

    /**
     * Sends a getOp request under the search parent with the keyword and the current page; callers
     * set currentPage first. Example: performSearch sets page 1, and two later load-mores request
     * pages 2 and 3 with the same keyword.
     */
    public void search(String key) {
        keyword = key;
        try {
            // View updates are wrapped in try/catch so an exception there is only printed and the
            // request is still sent.
            session.setWarning(false, null, null);
            searchPrg.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ServerRequest request = new ServerRequest();
        MiscData misc = new MiscData();
        misc.setSearchq(key);
        misc.setPage(currentPage);
        request.setOperation("getOp");
        request.setParent("search");
        request.setUser(session.getUserInfo());
        request.setMisc(misc);
        // Replacing currentCall makes any earlier call's reply stale, so its callbacks return
        // without touching the list.
        currentCall = session.api().operation(request);
        currentCall.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> resp) {
                // Only the latest request is answered: a reply to an earlier page or query is dropped.
                if (call != currentCall) return;
                ServerResponse resObj = resp.body();
                boolean error = false;
                String msg = "";
                if (resObj != null) {
                    if (resObj.getResult() != null) {
                        // Any result other than "success" is an error; its message is the server's
                        // message, or a generic retry text when the server sends none.
                        switch (resObj.getResult()) {
                            case "success":
                                break;
                            default:
                                error = true;
                                msg = resObj.getMessage() != null ? resObj.getMessage() : getString(R.string.error_failed_try_again);
                                break;
                        }
                        if (error) {
                            try {
                                searchPrg.setVisibility(View.INVISIBLE);
                                // The warning carries the retry listener, which repeats the same
                                // keyword and page.
                                session.setWarning(true, msg, listener);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                session.setWarning(false, null, null);
                                searchPrg.setVisibility(View.INVISIBLE);
                                if (resObj.getSearchData() != null && resObj.getSearchData().length > 0) {
                                    // On page 1 the list is emptied of earlier results and the
                                    // result header is shown; on later pages the new rows are
                                    // appended to the ones already loaded.
                                    if (currentPage == 1) {
                                        data.clear();
                                        searchRes.setVisibility(View.VISIBLE);
                                        searchRec.setFirstStart(false);
                                    }
                                    data.addAll(Arrays.asList(resObj.getSearchData()));
                                    adapter.notifyDataSetChanged();
                                } else {
                                    // An empty page 1 clears the list and hides the header; an
                                    // empty later page leaves the loaded rows unchanged.
                                    if (currentPage == 1) {
                                        searchRes.setVisibility(View.GONE);
                                        data.clear();
                                        searchRec.setFirstStart(false);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    try {
                        searchPrg.setVisibility(View.INVISIBLE);
                        session.setWarning(true, getString(R.string.error_failed_later), listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable t) {
                // A stale failure is dropped the same way as a stale response; for the latest call
                // a network failure shows a connection warning with retry.
                if (call != currentCall) return;
                try {
                    searchPrg.setVisibility(View.INVISIBLE);
                    session.setWarning(true, getString(R.string.error_internet_check), listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * A fragment can hand in its own toolbar, which becomes the action bar while the main toolbar
     * is hidden; passing null brings the main toolbar back and rebinds the drawer toggle to it.
     * Either way the new action bar gets the primary gradient.
     */
    public void setABar(Toolbar toolbarInside) {
        if (toolbarInside != null) {
            toolbar.setVisibility(View.GONE);
            setSupportActionBar(toolbarInside);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            setSupportActionBar(toolbar);
            setupNavigation(toolbar);
        }

        aBar = getSupportActionBar();
        if (aBar != null) {
            aBar.setBackgroundDrawable(Drawables.getGradientFor(this, PrimaryColor));
        }
    }

    /**
     * Null until onCreateOptionsMenu has run.
     */
    public MenuItem getAcProgress() {
        return acProgress;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_inside, menu);
        acProgress = menu.findItem(R.id.action_progress);
        // The progress action starts hidden; callers use getAcProgress to show it.
        acProgress.setVisible(false);
        return true;
    }

    /**
     * Recurses into submenus; an item that has a submenu is not unchecked itself, only its
     * children are.
     */
    public void unCheckAllMenuItems(@NonNull final Menu menu) {
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            final MenuItem item = menu.getItem(i);
            if (item.hasSubMenu()) {
                unCheckAllMenuItems(item.getSubMenu());
            } else {
                item.setChecked(false);
            }
        }
    }

    /**
     * Rebuilds the drawer from navMenu's items: the menu is cleared, then each item is added with
     * its title in the STC font, its font icon or a fallback drawable, and a checkable flag by
     * type. With no items it asks the session to update its data instead.
     */
    private void setNavMenu() {
        if (navMenu.getItems() != null && navMenu.getItems().size() > 0) {
            navMenu.getMenu().clear();
            for (int i = 0; i <= navMenu.getItems().size() - 1; i++) {
                IntentData segment = navMenu.getItems().get(i);
                SpannableString s = new SpannableString(segment.getTitle());
                s.setSpan(new CustomTypefaceSpan("", FontSettings.getFont(this, "STC")), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                // The item's icon name is resolved to a string resource; an empty result means the
                // bundled notification icon is used.
                String iconResourcesString = Utilities.getResourceString(segment.getIcon(), this);
                Drawable icon = !iconResourcesString.isEmpty() ? new FontIconDrawable(this, iconResourcesString, FontSettings.getFont(this, "fontawesome-webfont")).
                        colorRes(R.color.white).actionBarSize() : ContextCompat.getDrawable(this, R.drawable.ic_notf_icon);
                // Every item is added with order 0, so the menu keeps insertion order.
                navMenu.getMenu().add(R.id.nav_items, segment.getId(), 0, s).
                        setCheckable(!(segment.getType() == 8 || segment.getType() == 22 || segment.getType() == 23 || segment.getType() == 24 || segment.getType() == 25 || segment.getType() == 26)).
                        setIcon(icon);
            }
        } else {
            session.updateData(true);
        }
    }

    /**
     * Closes the search overlay and the drawer first. If the tapped item is already checked
     * nothing opens, so the current screen is not reopened; otherwise the item is looked up by id
     * for the current language and opened when found. Returning true lets the NavigationView show
     * the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        ShowSearch(false);
        drawer.closeDrawer(GravityCompat.START);
        if (navigationView.getMenu().findItem(id).isChecked()) {
            return true;
        } else {
            IntentData segment = session.q().getItemById(item.getItemId(), session.pref().getLang());
            if (segment != null) {
                session.newIntent(segment);
            }
        }
        return true;
    }

    /**
     * Mail, phone and web read their targets from stored config with built-in defaults; the header
     * image goes back to the first drawer item unless it is already checked. The drawer is closed
     * after every click.
     */
    View.OnClickListener actionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.navActionMail:
                    session.composeEmail(session.q().getConfig("app_email", "info@sample.example"), getString(R.string.contact_with_label)
                            + " " + getString(R.string.app_name), getString(R.string.nav_contact));
                    break;
                case R.id.navActionPhone:
                    session.CallNumber(session.q().getConfig("app_phone", "+200000000000"));
                    break;
                case R.id.navActionWeb:
                    session.browseUrl(session.q().getConfig("app_web", "www.sample.example"));
                    break;
                case R.id.navHeaderImgContainer:
                    if (firstMenu != 0) {
                        if (!navigationView.getMenu().findItem(firstMenu).isChecked()) {
                            onNavigationItemSelected(navigationView.getMenu().findItem(firstMenu));
                            navigationView.setCheckedItem(firstMenu);
                        }
                    }
                    break;
                default:
                    break;
            }
            drawer.closeDrawer(GravityCompat.START);
        }
    };

    /**
     * Order of handling: open drawer, then visible search overlay (its warning is cleared), then
     * the fragment back stack, and finally the double-press exit at the root.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (searchLayout.getVisibility() == View.VISIBLE) {
                session.setWarning(false, "", null);
                ShowSearch(false);
            } else {
                FragmentManager fm = getSupportFragmentManager();
                if (fm.getBackStackEntryCount() == 0) {
                    // A second press inside the 2000 ms window finishes every activity in the task
                    // affinity; only the first press shows the toast.
                    if (isDoubleBackToExit) {
                        finishAffinity();
                    }
                    if (!isDoubleBackToExit)
                        session.showToast(getString(R.string.re_tap_text), 2);
                    isDoubleBackToExit = true;
                    // Posted on a Handler for the current thread, which clears the flag 2000 ms
                    // after the first press.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isDoubleBackToExit = false;
                        }
                    }, 2000);
                } else {
                    // Clears any warning before popping so it does not stay over the previous
                    // fragment.
                    session.setWarning(false, "", null);
                    fm.popBackStack();
                }
            }
        }
    }

    @Override
    public void onNavOpenRequested() {
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Replaces the toggle's default icon with a white font icon. syncState aligns the icon with
     * the drawer's current open or closed state. The toggle of an earlier toolbar stops listening.
     */
    private void setupNavigation(Toolbar toolbar) {
        if (toggle != null) {
            drawer.removeDrawerListener(toggle);
        }
        // The toggle is tied to the toolbar passed in, so its icon appears on that toolbar's
        // navigation button.
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        FontArrowDrawable arrowDrawable = new FontArrowDrawable(this, getString(R.string.fa_bars), FontSettings.getFont(this, "fontawesome-webfont"))
                .colorRes(R.color.white).actionBarSize();
        toggle.setDrawerArrowDrawable(arrowDrawable);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
    }
}
