/*
 * Shows a paged list of testimonials fetched from the server through the session's API, in a
 * vertical recycler view. The first page is requested when the options menu is built, later pages
 * when the endless scroll listener reaches the end, and a failed request shows a warning whose
 * retry asks for the same page again. The lifecycle callbacks, the scroll listener and the network
 * callback share currentPage, currentCall and testimonialList. A reply is used only if it belongs
 * to the call held in currentCall; page 1 replaces the list and later pages are appended to it.
 */
package com.calvoria.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.adapter.TestimonialAdapter;
import com.calvoria.api.ServerRequest;
import com.calvoria.api.ServerResponse;
import com.calvoria.helpers.customs.AITSRecyclerView;
import com.calvoria.helpers.scrolllistener.EndlessRecyclerViewScrollListener;
import com.calvoria.helpers.session.Session;
import com.calvoria.helpers.utilities.FontIconDrawable;
import com.calvoria.helpers.utilities.FontSettings;
import com.calvoria.helpers.utilities.Utilities;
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

public class TestimonialFragment extends Fragment {
    private AITSRecyclerView recyclerView;
    /**
     * Handed to the adapter in onCreateView and then only changed in place (clear and addAll),
     * never reassigned, so the adapter and this fragment keep working on the same list.
     */
    private List<Project> testimonialList;
    private TestimonialAdapter adapter;
    private EndlessRecyclerViewScrollListener scrollListener;

    /**
     * One-based page number sent in MiscData; set back to 1 each time the options menu is built
     * and advanced by one per onLoadMore.
     */
    private int currentPage = 1;
    private Session session;
    private AppCompatActivity act;
    /**
     * Most recent request; callbacks compare against it to drop stale replies, and onDestroy
     * cancels it.
     */
    private Call<ServerResponse> currentCall;
    /**
     * Menu entry read from the arguments; it is null when the fragment was made without
     * newInstance, and onResume then skips session.setChecked.
     */
    private IntentData menu;

    public TestimonialFragment() {
        // Required empty public constructor
    }

    /**
     * The menu is stored in the arguments under "menu", the key onCreateView reads back, so it
     * survives the framework re-creating the fragment.
     */
    public static TestimonialFragment newInstance(IntentData menu) {
        TestimonialFragment frag = new TestimonialFragment();
        Bundle b = new Bundle();
        b.putParcelable("menu", menu);
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Session is built only when an activity is attached; onResume, loadData and
        // onOptionsItemSelected use session afterwards.
        act = (AppCompatActivity) getActivity();
        if (act != null) {
            session = new Session(act);
        }
        //get passed menu object if exists
        menu =  getArguments() != null ? getArguments().getParcelable("menu") : null;

        View view = inflater.inflate(R.layout.fragment_testimonial, container, false);

        //setup default view things here
        recyclerView = view.findViewById(R.id.rvTestimonial);
        recyclerView.setEmptyView(view.findViewById(R.id.noContentLayout));
        recyclerView.setHasFixedSize(true);
        // 10 dp left and right and 5 dp below each item except the last, converted to pixels by
        // the decoration.
        recyclerView.addItemDecoration(new SpacesItemDecoration(10, 10, 5));
        LinearLayoutManager layoutManager = new LinearLayoutManager(act);
        recyclerView.setLayoutManager(layoutManager);

        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The page argument is ignored; currentPage is the only page counter, and it is
                // advanced before the request is made.
                currentPage++;
                loadData();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        testimonialList = new ArrayList<>();
        adapter = new TestimonialAdapter(act, testimonialList);
        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * Each time the fragment becomes visible again its menu entry is marked checked in the
     * session.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (menu != null) {
            session.setChecked(menu);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // isExecuted is true once enqueue has run, so only a request that was actually sent is
        // cancelled.
        if (currentCall != null && currentCall.isExecuted()) {
            currentCall.cancel();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //for menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.inside_menu, menu);

        //menu buttons etc
        MenuItem homeMenu = menu.findItem(R.id.action_home);
        MenuItem searchMenu = menu.findItem(R.id.menu_search);

        //set icon for menu
        homeMenu.setIcon(new FontIconDrawable(act, getString(R.string.fa_home),
                        FontSettings.getFont(act, "fontawesome-webfont"))
                        .colorRes(R.color.white)
                        .actionBarSize());

        searchMenu.setVisible(false);

        //call data first time
        scrollListener.resetState();
        // The first load runs here rather than in onCreateView, so it happens only once the
        // options menu is built, which setHasOptionsMenu(true) in onViewCreated triggers.
        // resetState() runs before the page goes back to 1 so the scroll listener's own counters
        // restart together with currentPage.
        currentPage = 1;
        // onCreateOptionsMenu can run again when the menu is rebuilt, and each rebuild reloads
        // from page 1, which clears the list before refilling it.
        loadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the home action is handled here; returning false lets the activity or other
        // fragments handle any other item.
        if (id == R.id.action_home) {
            session.goHome();
            return true;
        }
        return false;
    }

    /**
     * A retry reuses the current page, so a failed page N is requested again as page N rather
     * than restarting from page 1.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //reload data
            loadData();
        }
    };

    /**
     * Clears any warning, sets progress state 1, then sends a "getOp" request on parent
     * "testimonials" for currentPage; the reply sets progress state 2. The first try block keeps a
     * failing session call from stopping the request. For example, after the first load and two
     * onLoadMore calls, currentPage is 3 and the request asks for page 3.
     */
    public void loadData() {
        try {
            session.setWarning(false, null, null);
            session.setAcProgress(1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ServerRequest request = new ServerRequest();
        MiscData misc = new MiscData();
        misc.setPage(currentPage);
        request.setOperation("getOp");
        request.setParent("testimonials");
        request.setUser(session.getUserInfo());
        request.setMisc(misc);
        // The call is stored before enqueue, so the callback's identity check sees this call; a
        // later loadData replaces it and this call's reply is then ignored.
        currentCall = session.api().operation(request);
        currentCall.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {
                // Only the latest request is answered: a reply to an earlier page or query is dropped.
                if (call != currentCall) return;
                //retrieve response
                ServerResponse resp = response.body();
                // Retrofit returns a null body for a non-2xx reply, which goes to the server-error
                // branch below.
                if (resp != null) {
                    if (resp.getResult() != null) {
                        // Only "success" changes the list; any other result shows the server's
                        // message, or a default one, with the retry listener.
                        switch (resp.getResult()) {
                            case "success":
                                try {
                                    session.setWarning(false, null, null);
                                    session.setAcProgress(2);

                                    // A missing or empty projects array on a later page leaves the
                                    // list as it is, so the items already loaded stay on screen.
                                    if (resp.getProjects() != null && resp.getProjects().length > 0) {
                                        // On page 1 the old items are cleared before new ones are
                                        // added, so a reload does not duplicate entries.
                                        if (currentPage == 1) {
                                            testimonialList.clear();
                                            recyclerView.setFirstStart(false);
                                        }

                                        // Arrays.asList wraps the reply's array, and addAll copies
                                        // its elements onto the end of the list before the adapter
                                        // is told to redraw.
                                        testimonialList.addAll(Arrays.asList(resp.getProjects()));
                                        adapter.notifyDataSetChanged();

                                    } else {
                                        if (currentPage == 1) {
                                            //blank content (simply clear all content)
                                            testimonialList.clear();
                                            recyclerView.setFirstStart(false);
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                break;
                            default:
                                try {
                                    // The default text is kept unless the server sent its own
                                    // message.
                                    String message = getString(R.string.error_failed_try_again);
                                    if (resp.getMessage() != null) {
                                        message = resp.getMessage();
                                    }
                                    session.setAcProgress(2);
                                    session.setWarning(true, message, listener);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                break;
                        }
                    }
                } else {
                    //server error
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
                // The same identity check as onResponse keeps a stale call from showing a warning
                // over a newer request.
                if (call != currentCall) return;
                //request failure (maybe no internet or server exception)
                //display retry
                try {
                    session.setAcProgress(2);
                    session.setWarning(true, getString(R.string.error_internet_check), listener);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    //to set spaces on left..right..and bottom
    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int leftSpacing;
        private int rightSpacing;
        private int bottomSpacing;

        /**
         * Pixel values are computed once here from act, so the decoration must be built after
         * onCreateView has set act, as it is.
         */
        SpacesItemDecoration(int leftSpace, int rightSpace, int bottomSpace) {
            leftSpacing = Utilities.dpToPx(act, leftSpace);
            rightSpacing = Utilities.dpToPx(act, rightSpace);
            bottomSpacing = Utilities.dpToPx(act, bottomSpace);
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.left = leftSpacing;
            outRect.right = rightSpacing;

            // RecyclerView zeroes outRect before each call, so the last item gets no bottom space.
            // With 5 items, positions 0 to 3 get bottomSpacing and position 4 does not.
            if (parent.getAdapter() != null && parent.getChildAdapterPosition(view) != parent.getAdapter()
                    .getItemCount() - 1) {
                //set bottom spacing to all items except last item
                outRect.bottom = bottomSpacing;
            }
        }
    }
}
