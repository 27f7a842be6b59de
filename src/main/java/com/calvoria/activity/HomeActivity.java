/*
 * Hosts the home screen: it themes the toolbar, opens either the first locally stored item or a
 * full server refresh, reacts to notification taps, and runs a paged keyword search inside an
 * overlay. onCreate must create and init the Session before anything reads colors or preferences.
 * After that, prepareSearch wires the recycler, the adapter and the endless-scroll listener.
 * performSearch resets paging to page 1 and calls search, which enqueues one Retrofit call and
 * keeps it in currentCall; load-more raises currentPage and calls search again with the stored
 * keyword. Replies fill the list the adapter renders, and failures show session warnings whose
 * retry reruns the last keyword.
 */
package com.calvoria.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvoria.adapter.SearchAdapter;
import com.calvoria.api.ServerRequest;
import com.calvoria.api.ServerResponse;
import com.calvoria.helpers.customs.AITSRecyclerView;
import com.calvoria.helpers.scrolllistener.EndlessRecyclerViewScrollListener;
import com.calvoria.helpers.session.Session;
import com.calvoria.helpers.utilities.Drawables;
import com.calvoria.helpers.utilities.FontIconDrawable;
import com.calvoria.helpers.utilities.FontSettings;
import com.calvoria.helpers.utilities.Utilities;
import com.calvoria.models.IntentData;
import com.calvoria.models.MiscData;
import com.calvoria.models.SearchData;
import com.piegypt.app.R;

import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Response;

public class HomeActivity extends AppCompatActivity {

    /**
     * Public and reassigned by setABar, so it always refers to whichever toolbar was last
     * installed as the support action bar.
     */
    public ActionBar aBar;
    private Session session;
    private Toolbar toolbar;
    /**
     * Stays null until onCreateOptionsMenu has run, so callers of getAcProgress must allow for
     * null early in the lifecycle.
     */
    private MenuItem acProgress;
    private RelativeLayout searchLayout;
    /**
     * Set by the first back press and cleared by a delayed reset two seconds later; a second press
     * while it is true exits.
     */
    private boolean isDoubleBackToExit = false;
    private AITSRecyclerView searchRec;
    private SearchAdapter adapter;
    /**
     * Holds only the most recently enqueued search; both callbacks compare against it to ignore
     * stale replies.
     */
    private Call<ServerResponse> currentCall;
    /**
     * This same list object is handed to SearchAdapter, so clearing or appending here and then
     * calling notifyDataSetChanged is what updates the visible results.
     */
    private ArrayList<SearchData> data;
    private ProgressBar searchPrg;
    private AppCompatEditText searchET;
    private TextView searchRes;
    /**
     * One-based page number sent to the server with each search request.
     */
    private int currentPage;
    /**
     * The last searched text, reused by load-more and by the retry listener; ShowSearch(false)
     * empties it.
     */
    private String keyword;
    /**
     * Read once in onCreate and reused for the status bar, toolbar gradient, search tints and
     * notification dialog header.
     */
    private int PrimaryColor, AccentColor;
    // Load more scroll listener
    private EndlessRecyclerViewScrollListener scrollListener;
    // keep alert dialog
    private AlertDialog ntfMsgDialog;

    // config change
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // set language again onConfigurationChanged
        session.displayLang();
    }

    // pause
    @Override
    public void onPause() {
        super.onPause();

        // dismiss message dialog if exist
        if (ntfMsgDialog != null) {
            // The reference is kept after dismissal, so isShowing stops a dialog that was already
            // closed from being dismissed again.
            if (ntfMsgDialog.isShowing()) {
                ntfMsgDialog.dismiss();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel the retrofit call on activity destroy
        if (currentCall != null) {
            // Only a call that has been enqueued is cancelled.
            if (currentCall.isExecuted()) {
                currentCall.cancel();
            }
        }

        // destroy session data
        session.destroySession();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // start New session
        session = new Session(this);

        // init session
        session.initSession();

        // get theme colors
        PrimaryColor = session.color().getPrimaryColor();
        // These must be set before prepareSearch and the toolbar setup below, which read both
        // colors.
        AccentColor = session.color().getAccentColor();

        // assign content view
        setContentView(R.layout.activity_home);

        // check if locale is ar
        boolean isArabic = session.pref().getLang().equals("ar");

        // prepare toolbar icon
        toolbar = findViewById(R.id.toolbar);
        // The arrow follows reading direction: it points right when the stored language is "ar"
        // and left otherwise.
        FontIconDrawable backIcon = new FontIconDrawable(this, getString(isArabic ?
                R.string.fa_arrow_circle_right : R.string.fa_arrow_circle_left),
                FontSettings.getFont(this, "fontawesome-webfont"))
                .color(session.color().getWhiteColor()).actionBarSize();
        // The icon is set before setSupportActionBar so the action bar picks up the prepared
        // toolbar.
        toolbar.setNavigationIcon(backIcon);

        // toolbar preparation
        setSupportActionBar(toolbar);

        // check API level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor only exists from Lollipop on; older devices keep the theme's
            // status bar.
            getWindow().setStatusBarColor(PrimaryColor);
        }

        // init toolbar
        aBar = getSupportActionBar();
        if (aBar != null) {
            aBar.setBackgroundDrawable(Drawables.getGradientFor(this, PrimaryColor));
        }

        // init search
        prepareSearch();

        // get intent data from db or notification
        ArrayList<IntentData> dbData = session.q().getItems(
                session.pref().getLang(), 1);
        // localId stays 0 when nothing is stored, which selects the server refresh. For example,
        // an empty list leads to updateData(true), while a first item with id 5 is passed to
        // session.newIntent.
        int localId = 0;

        // check if exist
        if (dbData != null && dbData.size() > 0) {
            localId = dbData.get(0).getId();
        }

        // check items
        if (localId != 0) {
            // Only reached when the list had a first item with a non-zero id.
            session.newIntent(dbData.get(0));
        } else {
            // update all data from server
            session.updateData(true);
        }

        // proccess intent if from notification
        processIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A running instance that is handed a new intent does not update getIntent(), so the new
        // intent is passed on directly.
        super.onNewIntent(intent);

        // proccess new intent if from notification
        processIntent(intent);
    }

    // handle notification messages
    private void processIntent(Intent intent) {

        // Only intents whose extras carry NotiClick=true are handled. Type 1 is ignored, type 27
        // shows a message dialog (or finishes when the message is empty), and every other type
        // becomes an IntentData for the session.
        if (intent.getExtras() != null && intent.getExtras().getBoolean("NotiClick")) {
            // get notification data
            int ntype = intent.getIntExtra("ntype", 0);
            // Missing extras fall back to 0 for the type and the related id.
            int nrelated = intent.getIntExtra("nrelated", 0);
            String naction = intent.getStringExtra("naction");
            String ntitle = intent.getStringExtra("ntitle");
            String nmessage = intent.getStringExtra("nmessage");

            // check type
            if (ntype != 1) {

                // message notification
                if (ntype == 27) {
                    // An empty message closes the activity instead of showing an empty dialog.
                    if (!nmessage.isEmpty()) {
                        // prepare message dialog
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        final LayoutInflater inflater = this.getLayoutInflater();
                        // It is inflated without a parent because the dialog supplies its own
                        // container.
                        View dialogLayout = inflater.inflate(R.layout.dialog_notification, null);
                        LinearLayout headLayout = dialogLayout.findViewById(R.id.headLayout);
                        headLayout.setBackgroundColor(PrimaryColor);
                        ImageView dg_img = dialogLayout.findViewById(R.id.dg_img);
                        TextView dg_title = dialogLayout.findViewById(R.id.dg_title);
                        TextView dg_msg = dialogLayout.findViewById(R.id.dg_msg);
                        dg_img.setImageResource(R.drawable.header_logo);
                        dg_title.setText(getString(R.string.new_notification_alert));
                        dg_msg.setTextColor(session.color().getTextColor());
                        dg_msg.setText(Utilities.fromHtml(nmessage));
                        builder.setView(dialogLayout);
                        // Returning true for every key consumes all key events while the dialog is
                        // shown; back is the only key that closes it.
                        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss();
                                }
                                return true;
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {

                                dialog.dismiss();
                            }
                        });
                        // Kept in a field so that onPause can close it.
                        ntfMsgDialog = builder.create();
                        ntfMsgDialog.show();
                    } else {
                        finish();
                    }
                } else {
                    // intent proccess
                    IntentData intentData = new IntentData();
                    // The title, type, related id and action from the extras are copied into an
                    // IntentData so the session can route it like a stored item.
                    intentData.setTitle(ntitle);
                    intentData.setType(ntype);
                    intentData.setItemId(nrelated);
                    intentData.setAction(naction);

                    // process intent
                    session.newIntent(intentData);
                }
            }
        }
    }

    // prepare search
    private void prepareSearch() {

        // search layout
        searchLayout = findViewById(R.id.search_overlay);

        // search recycler
        searchRec = findViewById(R.id.searchRec);

        // recycler data
        data = new ArrayList<>();

        // recycler view layout manager
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        // pagination scroll listener
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {

            // The page argument is ignored; currentPage is the only page counter, and performSearch
            // sets it to 1, so the first load-more asks for page 2.
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

                // set page number
                currentPage++;

                // load next page
                search(keyword);
            }
        };

        // recycler adapter
        adapter = new SearchAdapter(HomeActivity.this, data);

        // init recycler view
        searchRec.setHasFixedSize(true);
        searchRec.setLayoutManager(layoutManager);
        // The adapter holds the same data list that search and performSearch mutate.
        searchRec.setAdapter(adapter);
        // setFirstStart on this recycler is set back to true whenever a new search starts or the
        // overlay closes, and set to false once page 1 answers.
        searchRec.setEmptyView(findViewById(R.id.noContentLayout));
        // The listener wraps the same layout manager, which is why that manager is created before
        // the listener.
        searchRec.addOnScrollListener(scrollListener);

        // search buttons
        TextView searchBtn = findViewById(R.id.searchBtn);
        TextView closeBtn = findViewById(R.id.closeBtn);

        // set text color
        searchBtn.setTextColor(AccentColor);

        // set search font
        searchET = findViewById(R.id.searchEt);
        searchET.setTypeface(FontSettings.getFont(this, "STC"));

        // set search result label
        searchRes = findViewById(R.id.searchRes);

        // set progress
        searchPrg = findViewById(R.id.searchPrg);

        // set colors
        int[] colors = new int[]{AccentColor, session.color().getTextColor()};
        // A ColorStateList uses the first entry whose states match. Focused gives the accent
        // color, and the empty state array matches anything, so it must come last or the focused
        // color would never apply.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_focused}, // focused
                new int[]{}, // default
        };

        // init colors
        ColorStateList colorStateList = new ColorStateList(states, colors);

        // set tint
        searchET.setTextColor(AccentColor);
        searchET.setHintTextColor(session.color().getTextColor());
        // ViewCompat applies the tint to the underline on API levels where
        // View.setBackgroundTintList is missing.
        ViewCompat.setBackgroundTintList(searchET, colorStateList);

        // search on go button click
        searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the keyboard's search action starts a search; other actions return false so
                // the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        // on search button click
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                performSearch();
            }
        });

        // on close btn click
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // hide search layout
                ShowSearch(false);
            }
        });
    }

    // perform search
    private void performSearch() {

        // get current keyword
        if (searchET.getText() != null) {
            // If getText() is null, the previously stored keyword is searched again.
            keyword = searchET.getText().toString();
        }

        // check if input correct
        if (!keyword.isEmpty()) {

            // reset scroll listener
            scrollListener.resetState();

            // hide keyboard
            session.hideKeyboard(searchET);

            // make results text not visible
            searchRes.setVisibility(View.GONE);

            // reset pagination
            currentPage = 1;

            // reset first start
            searchRec.setFirstStart(true);

            // clear adapter items
            data.clear();
            // Old results are cleared and the view notified before the request, so stale rows
            // vanish at once. Setting currentPage to 1 before search matters because search copies
            // it into the request.
            adapter.notifyDataSetChanged();

            // start search
            search(keyword);
        } else {
            // show warning
            session.showToast(getString(R.string.input_label) + " " + getString(R.string.input_keyword_text),
                    2);
        }
    }

    // show search layout
    public void ShowSearch(boolean isShown) {

        if (isShown) {
            // The visibility checks make repeated show or hide calls do nothing.
            if (searchLayout.getVisibility() == View.GONE) {

                // show search layout
                searchLayout.setVisibility(View.VISIBLE);

                // focus on search edittext
                searchET.requestFocus();

                // show keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT requests the keyboard without forcing it. The manager can be null,
                // hence the check.
                if (imm != null) imm.showSoftInput(searchET, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            // Closing resets the same state performSearch resets, and also empties the text field
            // and keyword.
            if (searchLayout.getVisibility() == View.VISIBLE) {
                // hide keyboard
                session.hideKeyboard(searchET);

                // hide layout
                searchLayout.setVisibility(View.GONE);

                // reset first start
                searchRec.setFirstStart(true);

                // make results text not visible
                searchRes.setVisibility(View.GONE);

                // clear search edittext
                searchET.setText("");

                // reset pagination
                currentPage = 1;

                // clear adapter items
                data.clear();
                adapter.notifyDataSetChanged();

                // reset keyword
                keyword = "";
            }
        }
    }

    // do search with params keyword
    public void search(String keyword) {

        // assign keyword to instant field
        this.keyword = keyword;

        // remove error views
        try {
            // These view updates sit in try blocks so that a failing view call is only logged and
            // the request still goes out.
            session.setWarning(false, null, null);
            searchPrg.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // search parameters
        ServerRequest request = new ServerRequest();
        MiscData misc = new MiscData();
        misc.setSearchq(keyword);
        // The page is taken from the field at call time. For example, after two load-mores
        // following a search, the request carries page 3.
        misc.setPage(currentPage);

        // request search data
        request.setOperation("getOp");
        request.setParent("search");
        request.setUser(session.getUserInfo());
        request.setMisc(misc);
        // Overwriting currentCall makes any earlier call stale. It is not cancelled here; its
        // reply is simply dropped by the identity check.
        currentCall = session.api().operation(request);

        // enqueue search
        currentCall.enqueue(new retrofit2.Callback<ServerResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {
                // Only the latest request is answered: a reply to an earlier page or query is dropped.
                if (call != currentCall) return;

                // Retrofit leaves body() null for unsuccessful HTTP responses, and that case falls
                // through to the generic "failed, later" warning.
                ServerResponse resp = response.body();
                if (resp != null) {
                    if (resp.getResult() != null) {

                        // Only the result string "success" fills the list. Any other value shows
                        // the server's message, or a default message when it has none.
                        switch (resp.getResult()) {

                            case "success":

                                try {
                                    // hide warning and show recycler view
                                    session.setWarning(false, null, null);
                                    searchPrg.setVisibility(View.INVISIBLE);

                                    // handle search result
                                    if (resp.getSearchData() != null && resp.getSearchData().length > 0) {

                                        // check page number
                                        if (currentPage == 1) {
                                            // clear list brfore add new
                                            data.clear();

                                            // make results text visible
                                            searchRes.setVisibility(View.VISIBLE);

                                            // set not first start
                                            searchRec.setFirstStart(false);
                                        }

                                        // add data to items list
                                        data.addAll(Arrays.asList(resp.getSearchData()));

                                        // notify adapter
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        // An empty page after the first leaves the list as it is.
                                        // Only an empty first page clears it and hides the result
                                        // label.
                                        if (currentPage == 1) {
                                            // hide search result text
                                            searchRes.setVisibility(View.GONE);
                                            data.clear();

                                            // set not first start
                                            searchRec.setFirstStart(false);

                                            // notify adapter
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                break;

                            default:

                                // get the message if exist
                                try {

                                    String respString = getString(R.string.error_failed_try_again);
                                    if (resp.getMessage() != null) {
                                        respString = resp.getMessage();
                                    }

                                    // show error view
                                    searchPrg.setVisibility(View.INVISIBLE);
                                    // The retry listener reruns search with the stored keyword and
                                    // the current page unchanged, so a failed page 3 is requested
                                    // as page 3 again.
                                    session.setWarning(true, respString, listener);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                        }
                    }
                } else {

                    // set server warning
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
                // Stale and cancelled calls are ignored here too, so only the latest request can
                // raise a network warning.
                if (call != currentCall) return;

                // show error
                try {
                    searchPrg.setVisibility(View.INVISIBLE);
                    session.setWarning(true, getString(R.string.error_internet_check), listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // main buttons click listener
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // refresh
            search(keyword);
        }
    };

    // set actionbar
    public void setABar(Toolbar toolbar) {

        // set toolbar
        if (toolbar != null) {
            // A non-null toolbar replaces the activity's own, which is hidden. A null argument
            // restores the activity toolbar and points its navigation icon at onBackPressed.
            this.toolbar.setVisibility(View.GONE);
            setSupportActionBar(toolbar);
        } else {
            setSupportActionBar(this.toolbar);
            this.toolbar.setVisibility(View.VISIBLE);
            this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        // init toolbar
        aBar = getSupportActionBar();
        if (aBar != null) {
            // The background is applied again because setSupportActionBar produces a new ActionBar
            // that lacks the earlier gradient.
            aBar.setBackgroundDrawable(Drawables.getGradientFor(HomeActivity.this, PrimaryColor));
        }
    }

    // access action bar progress
    public MenuItem getAcProgress() {
        return acProgress;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_inside, menu);
        acProgress = menu.findItem(R.id.action_progress);
        // The progress item starts hidden; other code reaches it through getAcProgress to toggle
        // it.
        acProgress.setVisible(false);
        return true;
    }

    // back press
    @Override
    public void onBackPressed() {

        // check if layout is visible
        if (searchLayout.getVisibility() == View.VISIBLE) {

            // remove warning views
            session.setWarning(false, "", null);

            // hide search layout
            ShowSearch(false);
        } else {
            // With the search overlay open, back only closes it. Otherwise back pops a fragment
            // when any are stacked, and with none it needs a double press to exit.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {

                // backpress to exit
                if (isDoubleBackToExit) {
                    // A second press within two seconds closes this activity and every activity
                    // below it in the same task.
                    finishAffinity();
                }
                if (!isDoubleBackToExit) {
                    Toast.makeText(this, getString(R.string.re_tap_text), Toast.LENGTH_SHORT).show();
                }
                isDoubleBackToExit = true;
                // Each press posts its own two-second reset. For example, presses at 0 s and 1.5 s
                // exit, but presses at 0 s and 2.5 s show the toast twice.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        isDoubleBackToExit = false;
                    }
                }, 2000L);
            } else {
                // remove warning views
                session.setWarning(false, "", null);

                // back press
                getSupportFragmentManager().popBackStack();
            }
        }
    }
}
