/*
 * Shows the home screen: a collapsing header with a slider of projects fetched from the server, a
 * grid menu, contact shortcuts and a language picker. onCreateView inflates and wires every view
 * and can rebuild the slider from a saved list without a request. The fetch itself starts from
 * onCreateOptionsMenu whenever dataFetched is still false. The Retrofit callback then fills the
 * shared projectsList, sets a new HomePagerAdapter and shows the header and menu. The fetched list
 * and the slider position survive view destruction through savedState, which onDestroyView fills
 * and onCreateView uses up.
 */
package com.calvoria.fragments;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvoria.activity.HomeActivity;
import com.calvoria.adapter.CSpinnerAdapter;
import com.calvoria.adapter.HomePagerAdapter;
import com.calvoria.adapter.MenuAdapter;
import com.calvoria.api.ServerRequest;
import com.calvoria.api.ServerResponse;
import com.calvoria.helpers.session.Session;
import com.calvoria.helpers.transformations.ParallaxPageTransformer;
import com.calvoria.helpers.utilities.FontIconDrawable;
import com.calvoria.helpers.utilities.FontSettings;
import com.calvoria.helpers.utilities.Utilities;
import com.calvoria.models.IntentData;
import com.calvoria.models.Project;
import com.calvoria.models.SpinnerData;
import com.piegypt.app.R;

import java.util.ArrayList;
import java.util.Arrays;

import klogi.com.RtlViewPager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class is responsible for presenting the Home screen fragment, fetching data from APIs and initializing sliders
 */
public class HomeFragment extends Fragment {

    /**
     * Header height is this share of the window height minus the action bar; e.g. a 1920 px window
     * with a 168 px bar gives (1920 - 168) * 0.7 = 1226.4, cast to 1226.
     */
    private static final double PARALLAX_VIEW_ASPECT_RATIO = 0.7;
    /**
     * Set true only after a "success" reply, even one with no projects, and reset in onCreateView
     * when the saved bundle holds no list; while false, onCreateOptionsMenu starts a fetch.
     */
    private boolean dataFetched = false;
    private RelativeLayout menuLayout;
    private RelativeLayout parallaxView;
    /**
     * Built in onCreateView and attached to the pager each time a new adapter is set; only
     * onPageSelected acts, repainting the dots.
     */
    private ViewPager.OnPageChangeListener pagerOnChange;
    /**
     * True when the stored language is "ar"; decides whether the menu icon is drawn on the left or
     * the right of its label.
     */
    private boolean rtl;
    private Session session;
    private AppCompatActivity act;
    private IntentData menu;
    private Toolbar toolbar;
    /**
     * Backing list handed to HomePagerAdapter; a successful reply clears and refills this same
     * list rather than replacing it.
     */
    private ArrayList<Project> projectsList;
    private int PrimaryColor;
    private int AccentColor;
    /**
     * Last enqueued request, kept so onDestroy can cancel it.
     */
    private Call<ServerResponse> currentCall;
    private CollapsingToolbarLayout collapsingToolbar;
    private HomePagerAdapter pagerAdapter;
    private RtlViewPager homeViewPager;
    /**
     * Retry action passed to every failure warning; tapping it runs the whole request again.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(@NonNull View view) {
            loadData();
        }
    };
    /**
     * Snapshot taken in onDestroyView or read from the instance bundle, then cleared in
     * onCreateView once applied.
     */
    private Bundle savedState = null;
    private View view;
    /**
     * Contact shortcuts dispatched by view id; each action reads a config value and passes a
     * fallback as the second argument.
     */
    View.OnClickListener actionListener = new View.OnClickListener() {
        @Override
        public void onClick(@NonNull View v) {
            switch (v.getId()) {
                case R.id.navActionMail:
                    // mail icon
                    session.composeEmail(session.q().getConfig("app_email", "info@sample-app.example"), getString(R.string.contact_with_label) + " " + getString(R.string.app_name), getString(R.string.nav_contact));
                    break;
                case R.id.navActionPhone:
                    // phone icon
                    session.CallNumber(session.q().getConfig("app_phone", "+200000000000"));
                    break;
                case R.id.navActionWeb:
                    // web icon
                    session.browseUrl(session.q().getConfig("app_web", "www.sample-app.example"));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The item is stored in the arguments under "menu", so it is still there when the system
     * recreates the fragment; onCreateView reads it back.
     */
    public static HomeFragment newInstance(IntentData item) {
        HomeFragment homeFragment = new HomeFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("menu", item);
        homeFragment.setArguments(bundle);
        return homeFragment;
    }

    @Override
    public void onDestroyView() {
        // The activity's action bar is cleared, and the state is captured while homeViewPager
        // still holds the position of the view being destroyed.
        super.onDestroyView();
        ((HomeActivity) act).setABar(null);
        savedState = saveState();
        view = null;
    }

    /**
     * This saves current Instance of Fragment.
     *
     * @return Bundle of current SavedInstanceState object
     */
    private Bundle saveState() {
        Bundle bundle = new Bundle();
        // Nothing is stored unless a fetch succeeded with at least one project; an empty bundle
        // makes onCreateView clear dataFetched so the data is loaded again.
        if (dataFetched && projectsList != null && projectsList.size() > 0) {
            bundle.putParcelableArrayList("data", projectsList);
            bundle.putInt("position", homeViewPager.getCurrentItem());
        }
        return bundle;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Prefers the bundle captured when the view was destroyed (kept only until the view is
        // created again), because saveState reads homeViewPager, which then belongs to a
        // discarded view.
        outState.putBundle("saved", savedState != null ? savedState : saveState());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        act = (AppCompatActivity) getActivity();
        if (act != null) {
            session = new Session(act);
        }
        // Language, colors and fonts are read from the session once per view creation and used by
        // the setup helpers below.
        rtl = session.pref().getLang().equals("ar");
        PrimaryColor = session.color().getPrimaryColor();
        AccentColor = session.color().getAccentColor();
        // Slider page to reopen on; stays 0 unless a saved list is found.
        int position = 0;
        // restore saved state from the instance bundle if not kept in memory
        if (savedInstanceState != null && savedState == null) {
            savedState = savedInstanceState.getBundle("saved");
        }
        // check saved state
        if (savedState != null) {
            // A list present means the slider can be rebuilt without a request.
            ArrayList<Project> arrayList = savedState.getParcelableArrayList("data");
            if (arrayList != null) {
                projectsList = arrayList;
                position = savedState.getInt("position", 0);
            } else {
                projectsList = new ArrayList<>();
                // Nothing was kept, e.g. the reply came after the view was gone: load again.
                dataFetched = false;
            }
        } else {
            projectsList = new ArrayList<>();
        }
        // Used up: while this view lives, onSaveInstanceState saves what it shows.
        savedState = null;
        // Read on every view creation; a missing argument leaves menu null, which skips the
        // fallback title and the onResume check.
        menu = getArguments() != null ? getArguments().getParcelable("menu") : null;
        view = inflater.inflate(R.layout.fragment_home, container, false);
        toolbar = view.findViewById(R.id.HomeToolbar);
        collapsingToolbar = view.findViewById(R.id.collapsing_container);
        collapsingToolbar.setCollapsedTitleTypeface(FontSettings.getFont(act, "STC"));
        // Header height follows the formula described at PARALLAX_VIEW_ASPECT_RATIO.
        int wHeight = Utilities.getWindowSize(act).y;
        wHeight -= Utilities.getActionBarSize(act);
        parallaxView = view.findViewById(R.id.parallaxView);
        parallaxView.getLayoutParams().height = (int) (wHeight * PARALLAX_VIEW_ASPECT_RATIO);
        // Hidden until there are projects to show, either restored below or fetched in loadData.
        parallaxView.setVisibility(View.GONE);
        homeViewPager = view.findViewById(R.id.homeViewPager);
        // The sliderImageView inside each page is registered for parallax; passing true to
        // setPageTransformer draws pages in reverse order.
        ParallaxPageTransformer pageTransformer = new ParallaxPageTransformer()
                .addViewToParallax(new ParallaxPageTransformer.ParallaxTransformInformation(R.id.sliderImageView, 2.0f, 2.0f));
        homeViewPager.setPageTransformer(true, pageTransformer);
        // on slide change
        pagerOnChange = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                addBottomDots(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        // setMenu has to run before the block below, because that block reads menuLayout, which
        // setMenu assigns.
        setMenu();
        setContacts();
        setLang();
        // Restored path: the adapter, listener, position and dots are set up from the saved list;
        // dots are drawn only when there are at least two pages.
        if (projectsList.size() > 0) {
            pagerAdapter = new HomePagerAdapter(act, projectsList);
            homeViewPager.setAdapter(pagerAdapter);
            homeViewPager.addOnPageChangeListener(pagerOnChange);
            homeViewPager.setCurrentItem(position);
            if (projectsList.size() > 1) {
                addBottomDots(position);
            }
            if (parallaxView.getVisibility() == View.GONE) {
                parallaxView.setVisibility(View.VISIBLE);
            }
            if (menuLayout.getVisibility() == View.GONE)
                menuLayout.setVisibility(View.VISIBLE);
        }
        return view;
    }

    // initialize menu
    private void setMenu() {
        menuLayout = view.findViewById(R.id.menuLayout);
        TextView mainMenu = view.findViewById(R.id.mainMenu);
        // Font icon used as the menu button's image; it goes on the left for LTR and on the right
        // for RTL.
        FontIconDrawable drawable = new FontIconDrawable(act, getString(R.string.fa_th), FontSettings.getFont(act, "fontawesome-webfont")).colorRes(R.color.white).actionBarSize();
        mainMenu.setCompoundDrawablesWithIntrinsicBounds(!rtl ? drawable : null, null, !rtl ? null : drawable, null);
        mainMenu.setBackgroundColor(AccentColor);
        RecyclerView menuRv = view.findViewById(R.id.menuRv);
        menuRv.setAdapter(new MenuAdapter(act, session.q().getItems(session.pref().getLang(), 1)));
        // Hidden until data is shown; loadData and the restore path in onCreateView make it
        // visible.
        menuLayout.setVisibility(View.GONE);
    }

    // initialize contacts
    private void setContacts() {
        RelativeLayout contactLayout = view.findViewById(R.id.ContactLayout);
        contactLayout.setBackgroundColor(AccentColor);
        ImageView appLogo = view.findViewById(R.id.appLogo);
        String appLogoUrl = session.q().getConfig("app_logo", "");
        int size = Utilities.dpToPx(act, 30);
        // An empty config value means the bundled logo is used directly; otherwise the remote logo
        // is fitted into a 30 dp square, with the bundled logo used if loading fails.
        if (!appLogoUrl.isEmpty()) {
            session.imgLoader().load(appLogoUrl).error(R.drawable.app_logo).resize(size, size).centerInside().into(appLogo);
        } else {
            appLogo.setImageResource(R.drawable.app_logo);
        }
        TextView appTitle = view.findViewById(R.id.appTitle);
        appTitle.setTextColor(PrimaryColor);
        RelativeLayout navActionPhone = view.findViewById(R.id.navActionPhone);
        RelativeLayout navActionMail = view.findViewById(R.id.navActionMail);
        RelativeLayout navActionWeb = view.findViewById(R.id.navActionWeb);
        navActionPhone.setOnClickListener(actionListener);
        navActionMail.setOnClickListener(actionListener);
        navActionWeb.setOnClickListener(actionListener);
    }

    // change language
    private void setLang() {
        LinearLayout langLayout = view.findViewById(R.id.langLayout);
        ArrayList<SpinnerData> lang_list = session.q().getLanguage("lang_s_title");
        // The picker only appears when more than one language is configured.
        if (lang_list.size() > 1) {
            final String defLang = session.pref().getLang();
            ArrayList<SpinnerData> languageList;
            languageList = new ArrayList<>();
            // add default language
            languageList.add(new SpinnerData(defLang, session.q().getLangName(defLang, "lang_s_title")));
            // add other languages
            for (SpinnerData item : lang_list) {
                if (!item.getValue().equals(defLang)) {
                    languageList.add(new SpinnerData(item.getValue(), item.getName()));
                }
            }
            // add languages to spinner
            Spinner spinnerLang = view.findViewById(R.id.spinnerLang);
            // The accent tint is applied to a new drawable built from the background's constant
            // state; when there is no constant state the background is left untinted.
            Drawable.ConstantState state = spinnerLang.getBackground().getConstantState();
            Drawable drawable;
            if (state != null) {
                drawable = state.newDrawable();
                drawable.setColorFilter(AccentColor, PorterDuff.Mode.SRC_ATOP);
                spinnerLang.setBackground(drawable);
            }
            CSpinnerAdapter langSpinAdapter = new CSpinnerAdapter(act, R.layout.spinner_item, languageList, false);
            spinnerLang.setAdapter(langSpinAdapter);
            spinnerLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Actions for selected item
                    SpinnerData langSel = (SpinnerData) parent.getSelectedItem();
                    // change language if other is selected
                    if (!langSel.getValue().equals(defLang)) {
                        // Only a language different from the current one leads to changeLang, so
                        // the initial callback does not trigger it.
                        session.changeLang(langSel.getValue());
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                    // Actions for nothing selected
                }
            });
            TextView langIcon = langLayout.findViewById(R.id.langIcon);
            langIcon.setTextColor(PrimaryColor);
            langLayout.setVisibility(View.VISIBLE);
        } else {
            langLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registering for the options menu leads to onCreateOptionsMenu, which is where the first
        // fetch starts.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((HomeActivity) act).setABar(toolbar);
        if (menu != null)
            session.setChecked(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a call that has been enqueued is cancelled, which stops its callback from updating
        // the fragment after destruction.
        if (currentCall != null && currentCall.isExecuted()) {
            currentCall.cancel();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The id check keeps the search item from being added twice when the menu is rebuilt.
        if (menu.findItem(R.id.searchIcon) == null) {
            FontIconDrawable drawable = new FontIconDrawable(act, getString(R.string.fa_search), FontSettings.getFont(act, "fontawesome-webfont")).colorRes(R.color.white).actionBarSize();
            menu.add(Menu.NONE, R.id.searchIcon, Menu.NONE, getString(R.string.action_search)).setIcon(drawable).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        // The fetch is tied to menu creation, so it runs again each time the menu is created until
        // a request succeeds.
        if (!dataFetched) {loadData();}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.searchIcon) {
            ((HomeActivity) act).ShowSearch(true);
            return true;
        }
        // Returning false lets other handlers process items other than search.
        return false;
    }

    private void loadData() {
        try {
            // Clears any earlier warning and puts the progress indicator in state 1; every
            // callback branch below that reports an outcome sets it to 2.
            session.setWarning(false, null, null);
            session.setAcProgress(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // instantiate Server request
        ServerRequest request = new ServerRequest();
        // Asks the server for the "home" content of operation "getOp" on behalf of the current
        // user.
        request.setOperation("getOp");
        request.setParent("home");
        request.setUser(session.getUserInfo());
        // instantiate Server call
        currentCall = session.api().operation(request);
        // Retrofit on Android delivers these callbacks on the main thread, so the views can be
        // updated directly; each branch wraps its UI work in try/catch.
        currentCall.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> responseData) {
                ServerResponse respond = responseData.body();
                if (respond != null) {
                    String result = respond.getResult();
                    if (result != null) {
                        // A body with a null result is left alone: no warning is shown and the
                        // progress state is not changed.
                        switch (result) {
                            // if response succeed
                            case "success":
                                try {
                                    session.setWarning(false, null, null);
                                    session.setAcProgress(2);
                                    // check if list of projects is not empty
                                    if (respond.getProjects() != null && respond.getProjects().length > 0) {
                                        projectsList.clear();
                                        projectsList.addAll(Arrays.asList(respond.getProjects()));
                                        pagerAdapter = new HomePagerAdapter(act, projectsList);
                                        homeViewPager.setAdapter(pagerAdapter);
                                        homeViewPager.addOnPageChangeListener(pagerOnChange);
                                        if (projectsList.size() > 1) {
                                            // Right after setAdapter the current item is normally
                                            // page 0, so the first dot is highlighted.
                                            addBottomDots(homeViewPager.getCurrentItem());
                                        }
                                        parallaxView.setVisibility(View.VISIBLE);
                                    } else if(menu != null && !menu.getTitle().isEmpty()) {
                                        collapsingToolbar.setTitleEnabled(true);
                                        collapsingToolbar.setTitle(menu.getTitle());
                                    }
                                    // Marked as fetched even when the reply had no projects, so
                                    // the menu is shown and no further automatic fetch happens.
                                    dataFetched = true;
                                    menuLayout.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            default:
                                // if response failed
                                try {
                                    // The server's message replaces the generic text when one is
                                    // sent; the warning offers the retry listener.
                                    String msg = getString(R.string.error_failed_try_again);
                                    if (respond.getMessage() != null) {
                                        msg = respond.getMessage();
                                    }
                                    session.setAcProgress(2);
                                    session.setWarning(true, msg, listener);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }
                } else {
                    // Retrofit returns a null body for unsuccessful HTTP codes, which ends up here
                    // with a generic "try later" warning.
                    try {
                        session.setAcProgress(2);
                        session.setWarning(true, getString(R.string.error_failed_later), listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable throwable) {
                try {
                    // Transport failures such as no connection show the connectivity warning with
                    // the retry listener.
                    session.setAcProgress(2);
                    session.setWarning(true, getString(R.string.error_internet_check), listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // method to set dots position
    private void addBottomDots(int currentPage) {
        // All dots are rebuilt on every page change, one bullet per page, drawn in the accent
        // color.
        TextView[] dots = new TextView[pagerAdapter.getCount()];
        LinearLayout dotsLayout = view.findViewById(R.id.layoutDotsPager);
        dotsLayout.removeAllViews();
        dotsLayout.setVisibility(View.VISIBLE);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            dots[i] = new TextView(act);
            dots[i].setText(Utilities.fromHtml("&#8226;"));
            dots[i].setTypeface(null, Typeface.BOLD);
            dots[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            dots[i].setTextColor(AccentColor);
            // The loop index is copied into a final local so that each dot's click handler can
            // jump to its own page.
            final int finalI = i;
            dots[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (homeViewPager != null)
                        homeViewPager.setCurrentItem(finalI);
                }
            });
            dotsLayout.addView(dots[i]);
        }
        // Only the current page's dot is switched to the primary color; e.g. with 3 pages and
        // currentPage 1, dots 0 and 2 stay accent and dot 1 becomes primary.
        if (pagerAdapter.getCount() > 0)
            dots[currentPage].setTextColor(PrimaryColor);
    }
}
