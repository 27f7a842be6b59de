/*
 * Binds team member rows: a round image with an accent-colored border, the member's name in the
 * accent color and the designation in the text color. Unlike the adapters that use a Session, it
 * takes a plain Context, reads colors from ColorUtil.getInstance and loads images through
 * Utilities.loadImg. It sets no click listeners, so its rows are display only.
 */
package com.calvoria.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.calvoria.helpers.utilities.ColorUtil;
import com.calvoria.helpers.utilities.Utilities;
import com.calvoria.models.Member;
import com.piegypt.app.R;
import com.squareup.picasso.Callback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class TeamAdapter extends RecyclerView.Adapter<TeamAdapter.TeamViewHolder> {
    private List<Member> teamList;
    private Context mContext;
    /**
     * Both colors are fixed when the adapter is constructed, since they are read once there.
     */
    private int HeadingColor, TextColor;

    public TeamAdapter(Context mContext, List<Member> teamList) {
        this.mContext = mContext;
        this.teamList = teamList;
        // Colors come from ColorUtil.getInstance with the given context, not from a Session.
        ColorUtil color = ColorUtil.getInstance(mContext);
        HeadingColor = color.getAccentColor();
        TextColor = color.getTextColor();
    }

    @NonNull
    @Override
    public TeamViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_team, viewGroup, false);
        return new TeamViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final TeamViewHolder teamViewHolder, int position) {
        final Member member = teamList.get(position);
        // An empty member image URL reaches the loader as null. Success hides the spinner and any
        // visible error label; failure shows the label, hides the spinner and bounces the label
        // for 700 ms.
        Utilities.loadImg(mContext).load(TextUtils.isEmpty(member.getMemberImage()) ? null : member.getMemberImage()).into(teamViewHolder.memberImgView, new Callback() {
            @Override
            public void onSuccess() {
                teamViewHolder.img_progress.setVisibility(View.GONE);
                if (teamViewHolder.img_error.getVisibility() == View.VISIBLE) {
                    teamViewHolder.img_error.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError() {
                if (teamViewHolder.img_error.getVisibility() == View.GONE) {
                    teamViewHolder.img_error.setVisibility(View.VISIBLE);
                }
                teamViewHolder.img_progress.setVisibility(View.GONE);
                YoYo.with(Techniques.Bounce).duration(700).playOn(teamViewHolder.img_error);
            }
        });
        // The border color and the name color share the accent color, so the image and the name
        // match.
        teamViewHolder.memberImgView.setBorderColor(HeadingColor);
        teamViewHolder.memberNameView.setTextColor(HeadingColor);
        teamViewHolder.memberNameView.setText(member.getMemberName());
        teamViewHolder.memberDesignationView.setTextColor(TextColor);
        teamViewHolder.memberDesignationView.setText(member.getMemberDesignation());
    }

    @Override
    public int getItemCount() {
        // The count reflects the list reference the adapter keeps from its constructor.
        return teamList.size();
    }


    /**
     * Holds the views found once at inflation; the image is a CircleImageView so its border color
     * can be set.
     */
    class TeamViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView memberImgView;
        private TextView memberNameView, memberDesignationView;
        private ProgressBar img_progress;
        private TextView img_error;

        TeamViewHolder(View view) {
            super(view);
            memberImgView = view.findViewById(R.id.memberImgView);
            img_progress = view.findViewById(R.id.img_progress);
            img_error = view.findViewById(R.id.img_error);
            memberNameView = view.findViewById(R.id.memberNameView);
            memberDesignationView = view.findViewById(R.id.memberDesignationView);
        }
    }
}
