/*
 * Shows team members in a three-column grid that loads further pages as the user scrolls.
 * onCreateView builds the grid, the adapter and the endless scroll listener. onCreateOptionsMenu
 * resets paging to page 1 and calls loadData, and each onLoadMore increments currentPage before
 * calling it. The reply callback ignores any call but the latest, replaces the list on page 1 and
 * appends on later pages. Errors show a warning whose retry reloads the current page, and
 * onDestroy cancels the pending call.
 */
package com.calvoria.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.adapter.TeamAdapter;
import com.calvoria.api.ServerRequest;
import com.calvoria.api.ServerResponse;
import com.calvoria.helpers.customs.AITSRecyclerView;
import com.calvoria.helpers.scrolllistener.EndlessRecyclerViewScrollListener;
import com.calvoria.helpers.session.Session;
import com.calvoria.helpers.utilities.FontIconDrawable;
import com.calvoria.helpers.utilities.FontSettings;
import com.calvoria.helpers.utilities.Utilities;
import com.calvoria.models.IntentData;
import com.calvoria.models.Member;
import com.calvoria.models.MiscData;
import com.piegypt.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TeamFragment extends Fragment {

	/**
	 * A 1-based page number sent with each request; page 1 means the list is replaced instead of
	 * appended to.
	 */
	private int currentPage = 1;
	/**
	 * Number of grid columns.
	 */
	private static final int ROW_SPAN = 3;
	private AppCompatActivity act;
	private IntentData menu;
	private Session session;
	private Call<ServerResponse> currentCall;
	private AITSRecyclerView recyclerView;
	/**
	 * A backing list shared with the adapter by reference, so the callback edits it in place and
	 * then notifies the adapter.
	 */
	private List<Member> teamList;
	private TeamAdapter adapter;

	private EndlessRecyclerViewScrollListener scrollListener;

	public TeamFragment() {
		// Required empty public constructor
	}

	/**
	 * Stores the entry under the "menu" key, which onCreateView reads back from the arguments.
	 */
	public static TeamFragment newInstance(IntentData menu) {
		TeamFragment fragment = new TeamFragment();
		Bundle args = new Bundle();
		args.putParcelable("menu", menu);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The retry action for the warning; it reloads whatever page currentPage holds.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			loadData();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		act = (AppCompatActivity) getActivity();
		if (act != null) {
			session = new Session(act);
		}

		menu = (getArguments() != null) ? getArguments().getParcelable("menu") : null;

		View view = inflater.inflate(R.layout.fragment_team, container, false);

		recyclerView = view.findViewById(R.id.rvTeam);
		recyclerView.setEmptyView(view.findViewById(R.id.noContentLayout));
		recyclerView.setHasFixedSize(true);
		// Items get 20dp of vertical and 8dp of horizontal spacing, converted to pixels by
		// SpacesItemDecoration.
		recyclerView.addItemDecoration(new SpacesItemDecoration(20, 8));
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		//Set infinite endless scroll for grid
		GridLayoutManager layoutManager = new GridLayoutManager(act, ROW_SPAN);
		recyclerView.setLayoutManager(layoutManager);
		// The listener decides when the grid is near its end, and each trigger moves to the next
		// page; its own page argument is not used.
		scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
			@Override
			public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
				currentPage += 1;
				loadData();
			}
		};
		recyclerView.addOnScrollListener(scrollListener);

		teamList = new ArrayList<>();
		adapter = new TeamAdapter(act, teamList);
		recyclerView.setAdapter(adapter);

		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		//inflate nav bar
		inflater.inflate(R.menu.inside_menu, menu);

		//get menu items
		MenuItem action_home = menu.findItem(R.id.action_home);
		MenuItem action_search = menu.findItem(R.id.menu_search);

		// Colorize FontIcon
		action_home.setIcon(new FontIconDrawable(act, getString(R.string.fa_home), FontSettings.getFont(act, "fontawesome-webfont")).colorRes(R.color.white).actionBarSize());
		action_search.setVisible(false);

		// The scroll listener's stored state and currentPage are reset together, so every menu
		// creation reloads from page 1.
		scrollListener.resetState();

		//load the data
		currentPage = 1;
		loadData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_home:
				session.goHome();
				return true;
			default:
				return false;
		}
	}

	//method to fetch data
	public void loadData() {

		// Hides any earlier warning and sets progress to 1 before sending; a failing session call
		// is only printed.
		try {
			session.setWarning(false, null, null);
			session.setAcProgress(1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ServerRequest sRequest = new ServerRequest();
		MiscData misc = new MiscData();
		// Only the page number is filled in; for example, after two onLoadMore triggers this sends
		// page 3.
		misc.setPage(currentPage);

		sRequest.setOperation("getOp");
		sRequest.setParent("team");
		sRequest.setUser(session.getUserInfo());
		sRequest.setMisc(misc);

		currentCall = session.api().operation(sRequest);
		currentCall.enqueue(new Callback<ServerResponse>() {
			@Override
			public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {
				// Only the latest request is answered: a reply to an earlier page or query is dropped.
				if (call != currentCall) return;
				ServerResponse resp = response.body();
				if (resp != null ) {
					if (resp.getResult() != null) {

						switch (resp.getResult()) {
							case "success":
								try {
									session.setWarning(false, null, null);
									session.setAcProgress(2);

									//add members
									if (resp.getMembers() != null && resp.getMembers().length > 0) {

										// On page 1 the old members are cleared before the new
										// ones are added, so a reload after menu re-creation does
										// not duplicate rows.
										if (currentPage == 1) {
											teamList.clear();
											recyclerView.setFirstStart(false);
										}

										teamList.addAll(Arrays.asList(resp.getMembers()));
										adapter.notifyDataSetChanged();

									} else {
										// An empty reply on page 1 empties the grid. An empty
										// reply on a later page, such as page 4 with no members,
										// leaves the list unchanged.
										if (currentPage == 1) {
											teamList.clear();
											recyclerView.setFirstStart(false);
											adapter.notifyDataSetChanged();
										}
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
								break;

							case "failure":
							default:
								try {
									String msg = getString(R.string.error_failed_try_again);
									if (resp.getMessage() != null) msg = resp.getMessage();

									session.setAcProgress(2);
									// Retrying calls loadData with currentPage unchanged, so a
									// failed page 2 is requested again as page 2.
									session.setWarning(true, msg, listener);
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
						}
					}
				} else {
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
				// Replies to an older call are ignored here too, so a stale network error cannot
				// put a warning over newer results.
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
		// Retrofit counts an enqueued call as executed, so the latest page request is cancelled
		// here.
		if (currentCall != null && currentCall.isExecuted()) {
			currentCall.cancel();
		}
	}

	/**
	 * Gives every grid item fixed pixel gaps, computed once from the dp values at construction.
	 */
	private class SpacesItemDecoration extends RecyclerView.ItemDecoration {
		private int verticalSpace;
		private int horizontalSpace;

		SpacesItemDecoration(int vSpaceDp, int hSpaceDp) {

			verticalSpace = Utilities.dpToPx(act, vSpaceDp);
			horizontalSpace = Utilities.dpToPx(act, hSpaceDp);
		}

		@Override
		public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {

			outRect.top = verticalSpace;
			outRect.bottom = verticalSpace;
			outRect.left = horizontalSpace;
			outRect.right = horizontalSpace;

			parent.getChildAdapterPosition(view);
			// The top gap ends up at twice the vertical space: with the values from onCreateView,
			// that is 40dp above and 20dp below each item.
			outRect.top = verticalSpace * 2;
		}
	}
}
