/*
 * Shows a set of social-network link buttons whose targets come from the server. The options-menu
 * callback starts loadData. Its asynchronous reply hands a SocialData to setSocialData, which
 * colors the six buttons and wires up those that have a link. The fetched flag is set only after
 * that step, and it stops later menu callbacks from sending another request. Error replies show a
 * warning whose retry action calls loadData again, and the pending call is kept in currentCall so
 * onDestroy can cancel it.
 */
package com.calvoria.fragments;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvoria.api.ServerRequest;
import com.calvoria.api.ServerResponse;
import com.calvoria.helpers.session.Session;
import com.calvoria.helpers.utilities.FontIconDrawable;
import com.calvoria.helpers.utilities.FontSettings;
import com.calvoria.helpers.utilities.Utilities;
import com.calvoria.models.IntentData;
import com.calvoria.models.SocialData;
import com.piegypt.app.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SocialFragment extends Fragment {

	/**
	 * Hosting activity, captured in onCreateView; it backs the Session and the home icon in the
	 * menu.
	 */
	private AppCompatActivity act;
	/**
	 * Navigation entry passed through newInstance; when present, onResume marks it as checked
	 * through the session.
	 */
	private IntentData menu;
	private Session session;
	/**
	 * Latest request sent by loadData, kept so onDestroy can cancel it.
	 */
	private Call<ServerResponse> currentCall;
	private RelativeLayout btnFB, btnTwitter, btnGoogle, btnInst, btnYoutube, btnLinkedIn;

	public SocialFragment() {
		// Required empty public constructor
	}

	/**
	 * The entry goes into the arguments bundle under the "menu" key, which onCreateView reads
	 * back, so it survives re-creation of the fragment by the framework.
	 */
	public static SocialFragment newInstance(IntentData menu) {
		SocialFragment fragment = new SocialFragment();
		Bundle args = new Bundle();
		args.putParcelable("menu", menu);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Retry action attached to every error warning; a tap sends the whole request again.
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
			// The session is built from the hosting activity and is used by every later step,
			// including the color lookups just below.
			session = new Session(act);
		}

		menu = (getArguments() != null) ? getArguments().getParcelable("menu") : null;

		View view = inflater.inflate(R.layout.fragment_social, container, false);
		TextView socialIcon = view.findViewById(R.id.socialIcon);
		socialIcon.setTextColor(session.color().getAccentColor());

		TextView socialTv = view.findViewById(R.id.socialTv);
		socialTv.setTextColor(session.color().getAccentColor());

		btnFB = view.findViewById(R.id.btnFB);
		btnTwitter = view.findViewById(R.id.btnTwitter);
		btnGoogle = view.findViewById(R.id.btnGoogle);
		btnInst = view.findViewById(R.id.btnInstagram);
		btnYoutube = view.findViewById(R.id.btnYoutube);
		btnLinkedIn = view.findViewById(R.id.btnLinkedIn);

		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Requesting an options menu is what makes onCreateOptionsMenu run, and that callback is
		// where the first load starts.
		setHasOptionsMenu(true);
	}

	/**
	 * Runs only after a success reply carrying a non-null SocialData. All six buttons get their
	 * colored background whatever the data. Only buttons whose link is non-null and non-empty get
	 * a click handler and are made VISIBLE; the rest keep the visibility set by the layout.
	 */
	private void setSocialData(SocialData social) {

		//set colors
		btnFB.setBackground(getButtonShape("#3b5998"));
		btnTwitter.setBackground(getButtonShape("#07b0ef"));
		btnGoogle.setBackground(getButtonShape("#d34836"));
		btnInst.setBackground(getButtonShape("#bc2a8d"));
		btnYoutube.setBackground(getButtonShape("#ce2726"));
		btnLinkedIn.setBackground(getButtonShape("#077bb7"));

		//set clicks on buttons
		if (social.getFb() != null && !social.getFb().isEmpty()) {
			btnFB.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The listener reads the link from the captured SocialData when it is clicked,
					// so it keeps a reference to that object.
					session.browseUrl(social.getFb());
				}
			});
			btnFB.setVisibility(View.VISIBLE);
		}

		if (social.getTw() != null && !social.getTw().isEmpty()) {
			btnTwitter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					session.browseUrl(social.getTw());
				}
			});
			btnTwitter.setVisibility(View.VISIBLE);
		}

		if (social.getGl() != null && !social.getGl().isEmpty()) {
			btnGoogle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					session.browseUrl(social.getGl());
				}
			});
			btnGoogle.setVisibility(View.VISIBLE);
		}

		if (social.getIn() != null && !social.getIn().isEmpty()) {
			btnInst.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					session.browseUrl(social.getIn());
				}
			});
			btnInst.setVisibility(View.VISIBLE);
		}

		if (social.getYt() != null && !social.getYt().isEmpty()) {
			btnYoutube.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					session.browseUrl(social.getYt());
				}
			});
			btnYoutube.setVisibility(View.VISIBLE);
		}

		if (social.getLn() != null && !social.getLn().isEmpty()) {
			btnLinkedIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					session.browseUrl(social.getLn());
				}
			});
			btnLinkedIn.setVisibility(View.VISIBLE);
		}

		// Error paths never set this flag, so after a failed load the next menu creation tries
		// again.
		fetched = true;
	}

	/**
	 * Builds the background for one button from a color string such as "#3b5998", with a corner
	 * radius of 3. On Lollipop and above, the fill is a color state list from the session's color
	 * helper. On older versions it is a two-stop gradient from the color to the string returned by
	 * addAlpha. Both strings pass through Color.parseColor, which throws on a malformed value.
	 */
	private GradientDrawable getButtonShape(String color) {

		GradientDrawable shape;

		if (Utilities.isLollipopOrHigher()) {
			shape = new GradientDrawable();
			shape.setCornerRadius(3);

			shape.setColor(session.color().getSocialButtonColorState(color));
		} else {
			// Create a new gradient color
			shape = new GradientDrawable();
			shape.setColors(new int[]{Color.parseColor(color), Color.parseColor(session.color().addAlpha(color)) });
			shape.setCornerRadius(3);
		}
		return shape;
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
		// Retrofit marks a call as executed once enqueue has run, so this cancels the request
		// started by loadData; a call that was never sent is left alone.
		if (currentCall != null && currentCall.isExecuted()) {
			currentCall.cancel();
		}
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

		// Once fetched is true, re-creating the menu does not send another request.
		if (!fetched) {
			loadData();
		}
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

	private boolean fetched = false;
	/**
	 * Sends "getOp" with parent "social" and the session's user info. Progress is set to 1 before
	 * sending and to 2 in the reply branches. Calls into the session are wrapped so that a thrown
	 * exception is only printed.
	 */
	private void loadData() {

		try {
			session.setWarning(false, null, null);
			session.setAcProgress(1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ServerRequest sRequest = new ServerRequest();
		sRequest.setOperation("getOp");
		sRequest.setParent("social");
		sRequest.setUser(session.getUserInfo());

		currentCall = session.api().operation(sRequest);
		currentCall.enqueue(new Callback<ServerResponse>() {
			@Override
			public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {
				ServerResponse resp = response.body();
				if (resp != null ) {
					// When the body has no result value, neither branch below runs, so progress
					// and warning stay as loadData left them.
					if (resp.getResult() != null) {

						// Any result other than "success", a missing one too, is handled as a
						// failure, and the server's message replaces the default text when present.
						switch (resp.getResult()) {
							case "success":
								try {
									session.setWarning(false, null, null);
									session.setAcProgress(2);

									SocialData social = resp.getSocial();
									if (social != null) {
										setSocialData(social);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;

							case "failure":
							default:
								try {
									String msg = getString(R.string.error_failed_try_again);
									// For example, a failure reply with a null message shows the
									// error_failed_try_again text.
									if (resp.getMessage() != null) msg = resp.getMessage();

									session.setAcProgress(2);
									session.setWarning(true, msg, listener);
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
						}
					}
				} else {
					// A reply without a body, such as one with an HTTP error status, lands here
					// with the generic try-later text.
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
				// Network errors and conversion failures reach onFailure, which shows the
				// internet-check message with the same retry action.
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
