/*
 * Shows the clients as an endlessly scrolling list. Building the options menu resets paging and
 * loads page 1. The scroll listener advances currentPage and loads the next page as the list nears
 * its end. Each load posts a getOp request for parent "clients" with the page in MiscData, and
 * only the reply to the call held in currentCall is applied. Page 1 replaces the list and later
 * pages append to it. A failure shows a Session warning whose retry reloads the current page.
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

import com.calvoria.adapter.ClientsAdapter;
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

/**
 * The clients list (getOp "clients"), paged, hosted like TestimonialFragment.
 */
public class ClientsFragment extends Fragment {
    private AITSRecyclerView recyclerView;
    private List<Project> clientsList;
    private ClientsAdapter adapter;
    private EndlessRecyclerViewScrollListener scrollListener;

    /**
     * The 1-based page sent to the server. It is incremented before each scroll load and reset to
     * 1 when the options menu is built.
     */
    private int currentPage = 1;
    private Session session;
    private AppCompatActivity act;
    /**
     * The most recent request. Replies from any other call are ignored, and this call is cancelled
     * in onDestroy.
     */
    private Call<ServerResponse> currentCall;
    /**
     * The menu entry this screen was opened with, or null. It is marked checked on every resume.
     */
    private IntentData menu;

    public ClientsFragment() {
        // Required empty public constructor
    }

    public static ClientsFragment newInstance(IntentData menu) {
        ClientsFragment frag = new ClientsFragment();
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
        // session stays null when getActivity returns null.
        act = (AppCompatActivity) getActivity();
        if (act != null) {
            session = new Session(act);
        }
        //get passed menu object if exists
        menu =  getArguments() != null ? getArguments().getParcelable("menu") : null;

        View view = inflater.inflate(R.layout.fragment_clients, container, false);

        //setup default view things here
        recyclerView = view.findViewById(R.id.rvClients);
        recyclerView.setEmptyView(view.findViewById(R.id.noContentLayout));
        recyclerView.setHasFixedSize(true);
        // Gives every row 10 dp on the left and right, and 5 dp below every row but the last.
        recyclerView.addItemDecoration(new SpacesItemDecoration(10, 10, 5));
        LinearLayoutManager layoutManager = new LinearLayoutManager(act);
        recyclerView.setLayoutManager(layoutManager);

        // Paging follows the fragment's own currentPage rather than the page argument. resetState
        // in onCreateOptionsMenu starts both counts over together.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                currentPage++;
                loadData();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        // This list is handed to the adapter and then changed in place by the response handler,
        // each time followed by notifyDataSetChanged.
        clientsList = new ArrayList<>();
        adapter = new ClientsAdapter(act, clientsList);
        recyclerView.setAdapter(adapter);

        return view;
    }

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

    /**
     * The first load sits here, so it runs again, from page 1, whenever the options menu is
     * rebuilt.
     */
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

        // Search is hidden on this screen.
        searchMenu.setVisible(false);

        //call data first time
        scrollListener.resetState();
        currentPage = 1;
        loadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_home) {
            session.goHome();
            return true;
        }
        return false;
    }

    /**
     * Retry from a warning. It reloads currentPage as it stands, so a failed later page is
     * requested again rather than page 1.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //reload data
            loadData();
        }
    };

    /**
     * Clears any warning and sets the progress state to 1, then enqueues the request. Every reply
     * path sets the progress state to 2. The try blocks keep a throwing Session UI call from
     * stopping the request or breaking the callback.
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
        request.setParent("clients");
        request.setUser(session.getUserInfo());
        request.setMisc(misc);
        currentCall = session.api().operation(request);
        currentCall.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {
                // Only the latest request is answered: a reply to an earlier page or query is dropped.
                if (call != currentCall) return;
                //retrieve response
                ServerResponse resp = response.body();
                if (resp != null) {
                    if (resp.getResult() != null) {
                        switch (resp.getResult()) {
                            case "success":
                                try {
                                    session.setWarning(false, null, null);
                                    session.setAcProgress(2);

                                    // On page 1 the old rows are cleared first, so a reload
                                    // replaces them; later pages append. For example, 10 rows from
                                    // page 1 and 10 from page 2 give 20 rows.
                                    if (resp.getProjects() != null && resp.getProjects().length > 0) {
                                        if (currentPage == 1) {
                                            clientsList.clear();
                                            recyclerView.setFirstStart(false);
                                        }

                                        clientsList.addAll(Arrays.asList(resp.getProjects()));
                                        adapter.notifyDataSetChanged();

                                    } else {
                                        // An empty reply on page 1 empties the list. On a later
                                        // page it means no more rows, and the list is left as it
                                        // is.
                                        if (currentPage == 1) {
                                            //blank content (simply clear all content)
                                            clientsList.clear();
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
                                    // The server's message is shown when present; otherwise a
                                    // generic try-again text. Either way the warning's retry runs
                                    // listener.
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
                        // Retrofit gives no parsed body for an unsuccessful HTTP reply, which
                        // lands here with the try-later warning.
                        session.setAcProgress(2);
                        session.setWarning(true, getString(R.string.error_failed_later), listener);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable t) {
                if (call != currentCall) return;
                // Network or conversion failures of the latest call show the check-connection
                // warning with retry.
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

        SpacesItemDecoration(int leftSpace, int rightSpace, int bottomSpace) {
            // Spacing is converted from dp to pixels once, using act, so the decoration has to be
            // created after act is set, as onCreateView does.
            leftSpacing = Utilities.dpToPx(act, leftSpace);
            rightSpacing = Utilities.dpToPx(act, rightSpace);
            bottomSpacing = Utilities.dpToPx(act, bottomSpace);
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.left = leftSpacing;
            outRect.right = rightSpacing;

            // The last row gets no bottom spacing, so the list ends flush. For example, with 5
            // rows, positions 0 to 3 get the bottom gap and position 4 gets none.
            if (parent.getAdapter() != null && parent.getChildAdapterPosition(view) != parent.getAdapter()
                    .getItemCount() - 1) {
                //set bottom spacing to all items except last item
                outRect.bottom = bottomSpacing;
            }
        }
    }
}
