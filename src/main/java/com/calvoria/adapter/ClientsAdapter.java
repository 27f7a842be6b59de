/*
 * Lists client projects in a RecyclerView with names, an optional country tag and a logo that
 * shows progress and error indicators. Rows slide up from the bottom the first time they are bound
 * while scrolling down, and this stops for good once the last row has been bound. Rows with a
 * reference URL use the adapter as click listener, and a click gets the holder from the view tag
 * and runs a circular reveal in the accent colour. When the reveal ends, the URL is passed to
 * Session.browseUrl and the background is cleared. Colours and right-to-left mode are read from
 * Session once, at construction.
 */
package com.calvoria.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.calvoria.helpers.Splash.cnst.Flags;
import com.calvoria.helpers.Splash.utils.UIUtil;
import com.calvoria.helpers.session.Session;
import com.calvoria.models.Project;
import com.piegypt.app.R;
import com.squareup.picasso.Callback;

import de.hdodenhof.circleimageview.CircleImageView;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import java.util.List;

public class ClientsAdapter extends RecyclerView.Adapter<ClientsAdapter.ClientsViewHolder> implements View.OnClickListener {
    private Context mContext;
    private List<Project> projectList;
    private int HeadingColor;
    private int TextColor;
    private Session session;
    /**
     * Highest position animated so far; only bindings past it animate, so scrolling back up does
     * not replay the slide-in.
     */
    private int lastPosition = -1;
    /**
     * Set once the last position is bound; after that no row animates again, even if the list is
     * later rebound.
     */
    private boolean allRowsAnimated = false;
    private boolean rtl;

    public ClientsAdapter(AppCompatActivity mContext, List<Project> projectList) {
        this.session = new Session(mContext);
        this.mContext = mContext;
        this.projectList = projectList;
        this.HeadingColor = this.session.color().getAccentColor();
        this.TextColor = this.session.color().getTextColor();
        // Arabic as the interface language moves the reveal's horizontal origin to the right edge.
        rtl = this.session.pref().getLang().equals("ar");
    }

    @NonNull
    @Override
    public ClientsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ClientsViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_clients, parent, false));
    }

    private void startCircularReveal(final ClientsViewHolder holder) {
        final RelativeLayout cardLayout = holder.clientsItemView;
        // holderPosition is written in onBindViewHolder, so this is the project last bound to this
        // holder.
        final Project project = projectList.get(holder.holderPosition);
        cardLayout.setBackgroundColor(this.HeadingColor);
        // The radius is the larger side plus half the height; for a 1000 by 200 card this gives
        // 1000 + 100 = 1100 pixels.
        int radius = Math.max(cardLayout.getWidth(), cardLayout.getHeight());
        radius += (cardLayout.getHeight() / 2);
        int cy = UIUtil.getRevealDirection(cardLayout, Flags.REVEAL_TOP);
        // The code passed for the x origin depends on rtl.
        int cx = UIUtil.getRevealDirection(cardLayout, rtl ? Flags.REVEAL_RIGHT : Flags.REVEAL_LEFT);
        SupportAnimator circularReveal = ViewAnimationUtils.createCircularReveal(cardLayout, cx, cy, 0, radius);
        circularReveal.setInterpolator(new AccelerateDecelerateInterpolator());
        circularReveal.setDuration(400);
        circularReveal.addListener(new SupportAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart() {
            }

            @Override
            public void onAnimationEnd() {
                // The URL is passed on only after the 400 ms reveal ends, then the accent
                // background is reset to transparent so the recycled row does not stay coloured.
                session.browseUrl(project.getReferenceUrl());
                cardLayout.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
            }

            @Override
            public void onAnimationCancel() {
            }

            @Override
            public void onAnimationRepeat() {
            }
        });
        circularReveal.start();
    }

    @Override
    public void onBindViewHolder(@NonNull ClientsViewHolder holder, int position) {
        final Project project = projectList.get(position);
        if (!allRowsAnimated) {
            if (position > lastPosition) {
                Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.up_from_bottom);
                holder.itemView.startAnimation(animation);
            }
            lastPosition = position;
        }
        // The holder is stored as the tag so onClick can reach it from the clicked view.
        holder.clientsItemView.setTag(holder);
        // Rows without a URL have their listener and link label removed explicitly, because
        // holders are recycled and may still carry an earlier row's settings.
        if (project.getReferenceUrl() != null && !project.getReferenceUrl().isEmpty()) {
            holder.clientsItemView.setOnClickListener(this);
            holder.webLinkView.setVisibility(View.VISIBLE);
        } else {
            holder.clientsItemView.setOnClickListener(null);
            holder.webLinkView.setVisibility(View.GONE);
        }
        holder.companyNameTv.setText(project.getClientName());
        holder.delegateNameTv.setText(project.getDelegateName());
        // For the same recycling reason, the tag is hidden explicitly when there is no country.
        if (project.getCountryName() != null && !project.getCountryName().isEmpty()) {
            holder.countryTag.setText(project.getCountryName());
            holder.countryTag.setVisibility(View.VISIBLE);
        } else
            holder.countryTag.setVisibility(View.GONE);
        // An empty image URL is passed to the loader as null. The callback hides the progress bar
        // either way, and on failure it shows the error label and bounces it for 700 ms.
        this.session.imgLoader().load(TextUtils.isEmpty(project.getImageUrl()) ? null : project.getImageUrl()).into(holder.clientImgView, new Callback() {
            @Override
            public void onSuccess() {
                holder.img_progress.setVisibility(View.GONE);
                if (holder.img_error.getVisibility() == View.VISIBLE)
                    holder.img_error.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                if (holder.img_error.getVisibility() == View.GONE)
                    holder.img_error.setVisibility(View.VISIBLE);
                holder.img_progress.setVisibility(View.GONE);
                YoYo.with(Techniques.Bounce).duration(700).playOn(holder.img_error);
            }
        });
        holder.clientImgView.setBorderColor(this.HeadingColor);
        holder.holderPosition = position;
        if (position == projectList.size() - 1)
            allRowsAnimated = true;
    }

    @Override
    public int getItemCount() {
        return this.projectList.size();
    }

    @Override
    public void onClick(View v) {
        startCircularReveal((ClientsViewHolder) v.getTag());
    }

    /**
     * Caches the row's views and the position it was last bound to; heading and link colours are
     * applied once per holder rather than on every bind.
     */
    class ClientsViewHolder extends RecyclerView.ViewHolder {
        private int holderPosition;
        private RelativeLayout clientsItemView;
        private TextView companyNameTv;
        private TextView delegateNameTv;
        private TextView countryTag;
        private TextView webLinkView;
        private CircleImageView clientImgView;
        private TextView img_error;
        private ProgressBar img_progress;

        ClientsViewHolder(View view) {
            super(view);
            this.clientsItemView = view.findViewById(R.id.clientsItemView);
            this.companyNameTv = view.findViewById(R.id.companyNameTv);
            this.delegateNameTv = view.findViewById(R.id.delegateNameTv);
            this.countryTag = view.findViewById(R.id.countryTag);
            this.webLinkView = view.findViewById(R.id.webLinkView);
            this.clientImgView = view.findViewById(R.id.clientImgView);
            this.img_progress = view.findViewById(R.id.img_progress);
            this.img_error = view.findViewById(R.id.img_error);

            this.companyNameTv.setTextColor(HeadingColor);
            this.webLinkView.setTextColor(TextColor);
        }
    }
}
