/*
 * Shows an about screen: a collapsing toolbar with a parallax header (background image, logo, name
 * and tag) above a RecyclerView of info rows fetched from the server. onCreateView builds the
 * views and binds an empty list to the adapter. onCreateOptionsMenu starts loadData, which
 * enqueues a "getOp" request with parent "about". On success the list is refilled by
 * setOverViewData, which reveals the header and notifies the adapter; otherwise a session warning
 * carries a retry listener that calls loadData again.
 */
package com.calvoria.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvoria.activity.HomeActivity;
import com.calvoria.activity.HomeDrawerActivity;
import com.calvoria.adapter.OverviewAdapter;
import com.calvoria.api.ServerRequest;
import com.calvoria.api.ServerResponse;
import com.calvoria.helpers.session.Session;
import com.calvoria.helpers.utilities.FontIconDrawable;
import com.calvoria.helpers.utilities.FontSettings;
import com.calvoria.helpers.utilities.NavHandlerListener;
import com.calvoria.helpers.utilities.Utilities;
import com.calvoria.models.AboutData;
import com.calvoria.models.BasicInfo;
import com.calvoria.models.IntentData;
import com.piegypt.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings("ALL")
public class OverViewFragment extends Fragment {
	/**
	 * The header takes this fraction of the window height minus the action bar; for example, a
	 * 1920 px window with a 168 px bar gives (1920 - 168) * 0.7 = 1226.4, stored as 1226.
	 */
	private static final double PARALLAX_VIEW_ASPECT_RATIO = 0.7;
	/**
	 * Static, so the latest newInstance call sets it for every instance. When it is non-null the
	 * toolbar shows the bars icon and opens the drawer; when it is null the toolbar shows a back
	 * arrow.
	 */
	private static NavHandlerListener navHandlerListener;
	private AppCompatActivity act;
	private OverviewAdapter overviewAdapter;
	private CircleImageView companyLogoImgView;
	private TextView companyNameTv, companyTagTv;
	//Operation Call
	private Call<ServerResponse> currentCall;
	/**
	 * The adapter holds this same list object, so rows must be changed in place (clear and add)
	 * and then announced with notifyDataSetChanged rather than by assigning a new list.
	 */
	private List<BasicInfo> basicInfoList = null;
	private Toolbar toolbar;
	private IntentData menu;
	private Session session;
	private RelativeLayout parallaxView;
	private View view;
	/**
	 * This is the retry action attached to each warning; it simply reruns the request.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			loadData();
		}
	};
	
	public OverViewFragment() {
		// Required empty public constructor
	}

	/**
	 * The IntentData is stored under the "menu" key, and onCreateView reads it back from the
	 * arguments.
	 */
	public static OverViewFragment newInstance(NavHandlerListener listener, IntentData intentData) {
		OverViewFragment f = new OverViewFragment();
		Bundle args = new Bundle();
		args.putParcelable("menu", intentData);
		f.setArguments(args);
		navHandlerListener = listener;
		return f;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Enabling the options menu leads to onCreateOptionsMenu, which is where data loading
		// begins.
		setHasOptionsMenu(true);
	}

	@Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		act = (AppCompatActivity) getActivity();
		if(act != null)
			session = new Session(act);
		@ColorInt int whiteColor = session.color().getWhiteColor();
		menu = getArguments() != null ? getArguments().getParcelable("menu") : null;
		view = inflater.inflate(R.layout.fragment_over_view, container, false);
		toolbar = view.findViewById(R.id.toolbarOverview);
		
		if(navHandlerListener != null)
			toolbar.setNavigationIcon(new FontIconDrawable(act, getString(R.string.fa_bars), FontSettings.getFont(act, "fontawesome-webfont")).color(whiteColor).actionBarSize());
		else {
			// When the language is "ar", the right-pointing arrow is used so that back points the
			// right way in a right-to-left layout.
			boolean isRtl = session.pref().getLang().equals("ar");
			toolbar.setNavigationIcon(new FontIconDrawable(act, getString(isRtl ? R.string.fa_arrow_circle_right : R.string.fa_arrow_circle_left), FontSettings.getFont(act, "fontawesome-webfont")).color(whiteColor).actionBarSize());
		}
		
		CollapsingToolbarLayout collapsingToolbar = view.findViewById(R.id.collapsing_container);
		collapsingToolbar.setCollapsedTitleTypeface(FontSettings.getFont(act, "STC"));
		// This is the usable height below the action bar, and the header height is derived from
		// it.
		int actualViewHeight = Utilities.getWindowSize(act).y - Utilities.getActionBarSize(act);
		parallaxView = view.findViewById(R.id.parallaxView);
		ViewGroup.LayoutParams params = parallaxView.getLayoutParams();
		params.height = (int) (actualViewHeight * PARALLAX_VIEW_ASPECT_RATIO);
		// The header stays hidden until setOverViewData has data to show in it.
		parallaxView.setVisibility(View.GONE);
		companyLogoImgView = view.findViewById(R.id.companyLogoImgView);
		companyNameTv = view.findViewById(R.id.companyNameTv);
		companyTagTv = view.findViewById(R.id.companyTagTv);
		RecyclerView overviewRv = view.findViewById(R.id.overviewRv);
		// Adds 5 dp of spacing, converted to pixels inside the decoration.
		overviewRv.addItemDecoration(new SpacesItemDecoration(5));
		
		overviewRv.setHasFixedSize(true);
		overviewRv.setLayoutManager(new LinearLayoutManager(act));
		basicInfoList = new ArrayList<>();
		overviewAdapter = new OverviewAdapter(act, basicInfoList);
		overviewRv.setAdapter(overviewAdapter);
		
		return view;
	}

	private void setOverViewData(AboutData aboutData) {
		String companyName = aboutData.getTitle();
		String companyTag = aboutData.getTag();
		// Each entry is copied into a new BasicInfo and appended, so callers clear the list first
		// to avoid duplicated rows.
		for(int i = 0; i < aboutData.getBasicInfo().size(); i++)
			basicInfoList.add(new BasicInfo(aboutData.getBasicInfo().get(i).getIcon(), aboutData.getBasicInfo().get(i).getTitle(), aboutData.getBasicInfo().get(i).getBody(), aboutData.getBasicInfo().get(i).getDir(), aboutData.getBasicInfo().get(i).getIntentData()));
		ImageView backgroundImage = view.findViewById(R.id.parallaxImg);
		// If the configured URL is empty, the bundled drawable is used; if loading the URL fails,
		// the same drawable is shown through error().
		String bgImageUrl = session.q().getConfig("app_parallax_bg", "");
		if(!bgImageUrl.isEmpty())
			session.imgLoader().load(bgImageUrl).error(R.drawable.parallax_bg).into(backgroundImage);
		else
			backgroundImage.setImageResource(R.drawable.parallax_bg);
		String aboutImageUrl = session.q().getConfig("app_logo", "");
		if(!aboutImageUrl.isEmpty())
			session.imgLoader().load(aboutImageUrl).error(R.drawable.app_logo).into(companyLogoImgView);
		else
			companyLogoImgView.setImageResource(R.drawable.app_logo);
		companyNameTv.setText(companyName);
		companyTagTv.setText(companyTag);
		parallaxView.setVisibility(View.VISIBLE);
		overviewAdapter.notifyDataSetChanged();
	}

	@Override public void onResume() {
		super.onResume();
		// Under HomeActivity the navigation button goes back. Under HomeDrawerActivity it opens
		// the drawer, but only when a listener was supplied.
		if(act instanceof HomeActivity) {
			((HomeActivity) act).setABar(toolbar);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					act.onBackPressed();
				}
			});
			toolbar.setNavigationContentDescription(getString(R.string.action_back));
		} else if(act instanceof HomeDrawerActivity) {
			((HomeDrawerActivity) act).setABar(toolbar);
			if(navHandlerListener != null)
				toolbar.setNavigationOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						navHandlerListener.onNavOpenRequested();
					}
				});
		}
		// Marks the menu entry passed to newInstance as checked in the session.
		if(menu != null)
			session.setChecked(menu);
	}

	@Override public void onDestroyView() {
		super.onDestroyView();
		// Clears the action bar toolbar set in onResume, because this view hierarchy is being torn
		// down.
		if(act instanceof HomeActivity)
			((HomeActivity) act).setABar(null);
		else if(act instanceof HomeDrawerActivity)
			((HomeDrawerActivity) act).setABar(null);
	}

	@Override public void onDestroy() {
		super.onDestroy();
		// isExecuted is true once enqueue has run, so a request still in flight is cancelled
		// before its callbacks can touch this fragment.
		if(currentCall != null && currentCall.isExecuted()) currentCall.cancel();
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.inside_menu, menu);
		MenuItem menuItemHome = menu.findItem(R.id.action_home);
		MenuItem menuSearch = menu.findItem(R.id.menu_search);
		menuItemHome.setIcon(new FontIconDrawable(act, getString(R.string.fa_home), FontSettings.getFont(act, "fontawesome-webfont")).colorRes(R.color.white).actionBarSize());
		menuSearch.setVisible(false);
		// The load runs whenever the options menu is created, which can happen more than once; the
		// success path clears the list before refilling it.
		loadData();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == R.id.action_home) {
			session.goHome();
			return true;
		}
		return false;
	}

	/**
	 * Clears any earlier warning and sets progress state 1 before the request. Each completed path
	 * below then sets state 2, except a body whose result is null.
	 */
	private void loadData() {
		try{
			session.setWarning(false,null,null);
			session.setAcProgress(1);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		final ServerRequest request = new ServerRequest();
		request.setOperation("getOp");
		request.setParent("about");
		request.setUser(session.getUserInfo());
		currentCall = session.api().operation(request);
		currentCall.enqueue(new Callback<ServerResponse>() {
			@Override public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {
				final ServerResponse serverResponse = response.body();
				// A null body gives the "failed later" warning. A non-null body whose result is
				// null falls through and takes no action.
				if(serverResponse != null){
					if(serverResponse.getResult() != null){
						String result = serverResponse.getResult();
						switch(result){
							case "success": {
								try{
									session.setWarning(false,null,null);
									session.setAcProgress(2);
									//check data before
									if(serverResponse.getAboutData() != null &&
											serverResponse.getAboutData().getBasicInfo().size() > 0) {
										basicInfoList.clear();
										setOverViewData(serverResponse.getAboutData());
									}
								}catch(Exception ex){
									ex.printStackTrace();
								}
							}
							break;
							default:
								try {
									String errorMessage = getString(R.string.error_failed_try_again);
									// A message from the server replaces the generic error text.
									if (serverResponse.getMessage() != null)
										errorMessage = serverResponse.getMessage();
									session.setAcProgress(2);
									session.setWarning(true, errorMessage, listener);
								}catch(Exception ex){
									ex.printStackTrace();
								}
								break;
						}
					}
				}else{
					try{
						session.setAcProgress(2);
						session.setWarning(true,getString(R.string.error_failed_later), listener);
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}
			// Transport failures, such as having no connection, produce the internet-check warning
			// with retry.
			@Override public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable t) {
				try{
					session.setAcProgress(2);
					session.setWarning(true,getString(R.string.error_internet_check), listener);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Converts its spacing from dp to pixels using act, so it must be built after act is assigned.
	 * The first row gets space above and below; every other row gets space below only, so each gap
	 * holds a single space.
	 */
	private class SpacesItemDecoration extends RecyclerView.ItemDecoration {
		private int verticalSpace;

		SpacesItemDecoration(int verticalSpace) {
			this.verticalSpace = Utilities.dpToPx(act, verticalSpace);
		}

		@Override public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
			if(parent.getChildAdapterPosition(view) == 0) {
				outRect.top = verticalSpace;
				outRect.bottom = verticalSpace;
			} else if(parent.getAdapter() != null) {
				if(parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1)
					outRect.bottom = verticalSpace;
				else
					outRect.bottom = verticalSpace;
			} else {
				outRect.bottom = verticalSpace;
			}
		}
	}
}
