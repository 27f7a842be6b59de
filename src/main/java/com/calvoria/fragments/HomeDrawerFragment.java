/*
 * Shows a swipeable pager of projects fetched from the server, with a row of dot indicators under
 * it, and a search action in the toolbar. onCreateView rebuilds the list and page position from a
 * bundle cached by onDestroyView or saved by the framework, and sets up the pager only if that
 * list has items. onCreateOptionsMenu adds the search item and starts loadData when the list is
 * empty. loadData refills the shared list on success and rebuilds the adapter and dots; on any
 * failure it shows a warning whose click listener runs loadData again. onDestroy cancels the
 * request if it is still outstanding.
 */
package com.calvoria.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvoria.activity.HomeDrawerActivity;
import com.calvoria.adapter.HomePagerAdapter;
import com.calvoria.api.ServerRequest;
import com.calvoria.api.ServerResponse;
import com.calvoria.helpers.session.Session;
import com.calvoria.helpers.transformations.ParallaxPageTransformer;
import com.calvoria.helpers.utilities.FontIconDrawable;
import com.calvoria.helpers.utilities.FontSettings;
import com.calvoria.helpers.utilities.Utilities;
import com.calvoria.models.IntentData;
import com.calvoria.models.Project;
import com.piegypt.app.R;

import java.util.ArrayList;
import java.util.Arrays;

import klogi.com.RtlViewPager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeDrawerFragment extends Fragment {
    /**
     * Host activity cast once in onCreateView and then used as the context for the session,
     * adapter, icons and dot views.
     */
    private AppCompatActivity act;
    private Session session;
    private View view;
    /**
     * The same list instance is handed to each adapter; loadData clears and refills it in place,
     * and an empty list is what makes onCreateOptionsMenu start a load.
     */
    private ArrayList<Project> projectsList;
    private IntentData menu;
    private RtlViewPager homeViewPager;
    private HomePagerAdapter pagerAdapter;
    private int PrimaryColor;
    private int AccentColor;
    private ViewPager.OnPageChangeListener pagerOnChange;
    private Call<ServerResponse> currentCall;
    /**
     * Retry handler passed with every error warning, so tapping the warning repeats the whole
     * request.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadData();
        }
    };
    /**
     * Bundle cached when the view is destroyed; onCreateView reads it and then sets it back to
     * null.
     */
    private Bundle savedState = null;

    public static HomeDrawerFragment newInstance(IntentData menu) {
        // Pass the menu entry in the arguments so onCreateView can read it
        HomeDrawerFragment fragment = new HomeDrawerFragment();
        Bundle args = new Bundle();
        args.putParcelable("menu", menu);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        savedState = saveState(); // save before the view is released
        view = null;
    }

    private Bundle saveState() { /* called either from onDestroyView() or onSaveInstanceState() */
        Bundle state = new Bundle();
        // With an empty list nothing is written, so the bundle lacks "data" and onCreateView falls
        // back to an empty list at position 0.
        if (projectsList != null && projectsList.size() > 0) {
            state.putParcelableArrayList("data", projectsList);
            state.putInt("position", homeViewPager.getCurrentItem());
        }
        return state;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // A bundle cached by onDestroyView takes precedence. saveState() is only called while no
        // cached copy exists, that is while the view lives.
        outState.putBundle("saved", savedState != null ? savedState : saveState());
    }

    // -----------------------------------------------------------------------------
    // Methods that initialize a fragment

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Initialize
        act = (AppCompatActivity) getActivity();
        if (act != null)
            session = new Session(act);
        // The primary colour marks the current dot and the accent colour marks all others.
        PrimaryColor = session.color().getPrimaryColor();
        AccentColor = session.color().getAccentColor();
        // The framework's bundle is read only when no cached copy exists, as after the activity is
        // recreated, so the in-memory bundle wins when both are present.
        if (savedInstanceState != null && savedState == null)
            savedState = savedInstanceState.getBundle("saved");
        int position;
        if (savedState != null) {
            // A saved bundle without "data" means the list was empty when saved, so the fragment
            // starts empty at page 0 and waits for a load.
            if (savedState.<Project>getParcelableArrayList("data") != null) {
                projectsList = savedState.getParcelableArrayList("data");
                position = savedState.getInt("position", 0);
            } else {
                projectsList = new ArrayList<>();
                position = 0;
            }
        } else {
            projectsList = new ArrayList<>();
            position = 0;
        }
        // Used up: while this view lives, onSaveInstanceState saves what it shows.
        savedState = null;

        if (getArguments() != null) {
            menu = getArguments().getParcelable("menu");
        } else {
            menu = null;
        }

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_home_drawer, container, false);
        homeViewPager = view.findViewById(R.id.homeViewPager);
        // The slider image on each page gets parallax factors of 2.0 for its motion while the page
        // is swiped.
        ParallaxPageTransformer pageTransformer = new ParallaxPageTransformer()
                .addViewToParallax(new ParallaxPageTransformer.ParallaxTransformInformation(R.id.sliderImageView, 2.0f, 2.0f));
        homeViewPager.setPageTransformer(true, pageTransformer);
        // Only page selection matters here: it redraws the dots so the new page is highlighted.
        pagerOnChange = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                addBottomDots(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        // With no restored data the pager stays without an adapter until loadData succeeds; dots
        // are drawn only for two or more projects, so a single project shows none.
        if (projectsList.size() > 0) {
            pagerAdapter = new HomePagerAdapter(act, projectsList);
            homeViewPager.setAdapter(pagerAdapter);
            homeViewPager.addOnPageChangeListener(pagerOnChange);
            homeViewPager.setCurrentItem(position);
            if (projectsList.size() > 1)
                addBottomDots(position);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Enabling the options menu is what triggers onCreateOptionsMenu, which in turn starts the
        // first load.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this fragment's menu entry as the checked one each time the fragment becomes
        // visible again.
        if (menu != null)
            session.setChecked(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops Retrofit from delivering a callback into a fragment that no longer
        // exists.
        if (currentCall != null && currentCall.isExecuted())
            currentCall.cancel();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The item is added only if absent, so rebuilding the menu does not create a second search
        // icon.
        if (menu.findItem(R.id.searchIcon) == null) {
            menu.add(Menu.NONE, R.id.searchIcon, Menu.NONE, getString(R.string.action_search)).setIcon(new FontIconDrawable(act, getString(R.string.fa_search), FontSettings.getFont(act, "fontawesome-webfont")).colorRes(R.color.white).actionBarSize()).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        // Loading starts here rather than in onCreateView, and a list restored from saved state
        // skips the network call.
        if (projectsList.size() == 0)
            loadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.searchIcon) {
            ((HomeDrawerActivity) act).ShowSearch(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * load from server
     */
    private void loadData() {
        // Any earlier warning is cleared and the progress state set to 1; every outcome below sets
        // it to 2.
        try {
            session.setWarning(false, null, null);
            session.setAcProgress(1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ServerRequest request = new ServerRequest();
        request.setOperation("getOp");
        request.setParent("home");
        request.setUser(session.getUserInfo());
        // The call is kept in a field so onDestroy can cancel it.
        currentCall = session.api().operation(request);
        currentCall.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponse> call, @NonNull retrofit2.Response<ServerResponse> response) {
                ServerResponse resp = response.body();
                // Retrofit gives a null body for unsuccessful HTTP responses, which takes the
                // generic error branch at the bottom.
                if (resp != null) {
                    if (resp.getResult() != null) {
                        String result = resp.getResult();
                        switch (result) {
                            case "success":
                                try {
                                    session.setWarning(false, null, null);
                                    session.setAcProgress(2);
                                    // An empty or missing project array keeps whatever list and
                                    // pager are already shown.
                                    if (resp.getProjects() != null && resp.getProjects().length > 0) {
                                        projectsList.clear();
                                        projectsList.addAll(Arrays.asList(resp.getProjects()));
                                        // A fresh adapter is built over the refilled list rather
                                        // than notifying the old one.
                                        pagerAdapter = new HomePagerAdapter(act, projectsList);
                                        homeViewPager.setAdapter(pagerAdapter);
                                        homeViewPager.addOnPageChangeListener(pagerOnChange);
                                        if (projectsList.size() > 1)
                                            addBottomDots(homeViewPager.getCurrentItem());
                                    }

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                break;
                            default:
                                try {
                                    // A server-supplied message replaces the generic retry text
                                    // when present.
                                    String err = getString(R.string.error_failed_try_again);
                                    if (resp.getMessage() != null)
                                        err = resp.getMessage();
                                    session.setAcProgress(2);
                                    session.setWarning(true, err, listener);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                break;
                        }
                    }

                } else {
                    try {
                        session.setAcProgress(2);
                        session.setWarning(true, getString(R.string.error_failed_later), listener);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable t) {
                try {
                    session.setAcProgress(2);
                    session.setWarning(true, getString(R.string.error_internet_check), listener);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void addBottomDots(int current_page) {
        // The dot array is sized to the adapter's page count, one dot per page, and old dots are
        // removed first so repeated calls do not pile them up.
        TextView[] dots = new TextView[pagerAdapter.getCount()];
        LinearLayout layoutDots = view.findViewById(R.id.layoutDotsPager);

        layoutDots.removeAllViews();
        layoutDots.setVisibility(View.VISIBLE);

        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            dots[i] = new TextView(act);
            // The HTML entity renders as a bullet character, styled bold at 25sp.
            dots[i].setText(Utilities.fromHtml("&#8226;"));
            dots[i].setTypeface(null, Typeface.BOLD);
            dots[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            dots[i].setTextColor(AccentColor);
            // A final copy of the index is needed for the anonymous listener to capture it.
            final int finalI = i;
            dots[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping a dot jumps to its page, and onPageSelected then redraws the dots
                    // with that page highlighted.
                    if (homeViewPager != null)
                        homeViewPager.setCurrentItem(finalI);
                }
            });
            layoutDots.addView(dots[i]);
        }

        // The guard avoids indexing an empty array; for example, with 3 pages and current_page 1,
        // dots 0 and 2 stay in the accent colour and dot 1 turns primary.
        if (pagerAdapter.getCount() > 0)
            dots[current_page].setTextColor(PrimaryColor);
    }
}
