/*
 * Builds one video card from a Video. getInstance copies the title, video id and image URL into
 * the fragment's arguments, and onCreateView reads them back to fill the card and wire the tap.
 * Keeping the data in arguments lets it survive when the system recreates the fragment.
 * getCardView returns null until onCreateView has run.
 */
package com.calvoria.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvoria.activity.YoutubePlayerActivity;
import com.calvoria.adapter.CardItemAdapter;
import com.calvoria.helpers.session.Session;
import com.calvoria.models.Video;
import com.piegypt.app.R;

/**
 * One video card of ViewActivity's video pager: the video's image and title; a tap plays it in
 * YoutubePlayerActivity.
 */
public class CardItemFragment extends Fragment {

    private CardView mCardView;

    /**
     * The system recreates fragments through this no-argument constructor, which is why the data
     * travels in the arguments Bundle.
     */
    public CardItemFragment() {
        // Required empty public constructor
    }

    public static CardItemFragment getInstance(int position, Video video) {
        // The values are copied out of the Video at creation, so later changes to the Video are
        // not seen.
        CardItemFragment frag = new CardItemFragment();
        Bundle b = new Bundle();
        b.putString("title", video.getTitle());
        b.putString("videoId", video.getVideoId());
        b.putString("imageUrl", video.getImageUrl());
        frag.setArguments(b);
        return frag;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_item, container, false);
        mCardView = view.findViewById(R.id.cardView);
        // Room for the raised shadow ShadowTransformer gives the card in view
        mCardView.setMaxCardElevation(mCardView.getCardElevation() * CardItemAdapter.MAX_ELEVATION_FACTOR);
        ImageView imageView = view.findViewById(R.id.cardImage);
        TextView titleView = view.findViewById(R.id.cardTitle);

        Bundle args = getArguments();
        // Without arguments, the card stays blank and gets no click listener.
        if (args != null) {
            titleView.setText(args.getString("title"));
            String imageUrl = args.getString("imageUrl");
            // With a null or empty URL, the image view keeps what its layout gives it. A failed
            // load shows the app logo.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                new Session(getActivity()).imgLoader().load(imageUrl).error(R.drawable.app_logo).into(imageView);
            }
            // The id is captured once. The tap passes it as the "videoId" extra, which is null if
            // the argument was missing.
            final String videoId = args.getString("videoId");
            mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), YoutubePlayerActivity.class);
                    intent.putExtra("videoId", videoId);
                    startActivity(intent);
                }
            });
        }
        return view;
    }

    public CardView getCardView() {
        return mCardView;
    }
}
