/*
 * Shows Project records as cards, each with a title, a line of platform names taken from its tags,
 * a remotely loaded image and a heart toggle. The adapter itself is the one click handler for both
 * the heart and the card. Each of those views carries its holder as a tag, and the holder records
 * the bound position, which is how a click finds its project. A heart tap plays a scale bounce and
 * flips the like stored through the session's query helper. A card tap plays a circular reveal in
 * the accent colour and, when it ends, opens the project as an IntentData of type 13. When the
 * saved language is "ar", the reveal uses the REVEAL_RIGHT flag instead of REVEAL_LEFT.
 */
package com.calvoria.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.calvoria.helpers.Splash.cnst.Flags;
import com.calvoria.helpers.Splash.utils.UIUtil;
import com.calvoria.helpers.session.Session;
import com.calvoria.models.IntentData;
import com.calvoria.models.Project;
import com.calvoria.models.Tag;
import com.piegypt.app.R;
import com.squareup.picasso.Callback;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import java.util.ArrayList;
import java.util.List;

public class PortfolioAdapter extends RecyclerView.Adapter<PortfolioAdapter.PortfolioListRowHolder> implements View.OnClickListener {
    private Session session;
    private List<Project> projectList;
    private Context mContext;
    /**
     * This is read once, in the constructor. A language change made later does not affect this
     * adapter.
     */
    private boolean rtl;
    /**
     * A tension of 4 is twice the interpolator's default, so the heart swells noticeably past full
     * size before it settles at 1.
     */
    private static final OvershootInterpolator OVERSHOOT_INTERPOLATOR = new OvershootInterpolator(4);
    private int HeadingColor;
    /**
     * Holds the position of the last bind and starts at -1, so the first row slides up from the
     * bottom.
     */
    private int lastPosition = -1;

    public PortfolioAdapter(AppCompatActivity act, List<Project> projectList) {
        session = new Session(act);
        rtl = session.pref().getLang().equals("ar");
        // The application context is used for strings, colours and animations, so mContext does
        // not hold the activity. The Session is still given the activity.
        this.mContext = act.getApplicationContext();
        this.projectList = projectList;
        HeadingColor = session.color().getAccentColor();
    }

    @Override
    @NonNull
    public PortfolioListRowHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.layout_portfolio_item, viewGroup, false);
        return new PortfolioListRowHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final PortfolioListRowHolder holder, int position) {
        Project project = projectList.get(position);

        Animation animation = AnimationUtils.loadAnimation(mContext, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);
        lastPosition = position;

        // The like state is read from the store on every bind. A value of 1 draws the red filled
        // heart, and any other value draws the white outline.
        if (session.q().isLiked(project.getId()) == 1) {

            holder.likeIconView.setText(mContext.getString(R.string.fa_heart));
            holder.likeIconView.setTextColor(ContextCompat.getColor(mContext, R.color.red));

        } else {

            holder.likeIconView.setText(mContext.getString(R.string.fa_heart_o));
            holder.likeIconView.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        }

        holder.footerView.setBackgroundColor(HeadingColor);
        holder.headingTv.setText(project.getTitle());
        // Platforms are rebuilt from the tags on each bind and stored on the project, which then
        // supplies the tag text. A null or empty tag list gives an empty list.
        List<String> platformList = new ArrayList<>();
        List<Tag> tagList = project.getTagList();
        if (tagList != null && tagList.size() > 0) {
            for (int j = 0; j < tagList.size(); j++) {
                platformList.add(tagList.get(j).getPlatform());
            }
        }
        project.setPlatformList(platformList);
        holder.tagTv.setText(project.getPlatforms());
        holder.portfolioImageView.setContentDescription(project.getTitle());

        // An empty URL is passed as null, so no image is loaded. Success hides the spinner and any
        // earlier error label, and failure shows the label and bounces it for 700 ms.
        session.imgLoader().load(TextUtils.isEmpty(project.getImageUrl()) ? null : project.getImageUrl()).into(holder.portfolioImageView, new Callback() {

            @Override
            public void onSuccess() {
                holder.img_progress.setVisibility(View.GONE);
                if (holder.img_error.getVisibility() == View.VISIBLE) {
                    holder.img_error.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError() {
                if (holder.img_error.getVisibility() == View.GONE) {
                    holder.img_error.setVisibility(View.VISIBLE);
                }
                holder.img_progress.setVisibility(View.GONE);
                YoYo.with(Techniques.Bounce)
                        .duration(700)
                        .playOn(holder.img_error);

            }
        });

        // The click handlers find the project through projectList.get(holderPosition), so this
        // must be set on every bind.
        holder.holderPosition = position;

        // Each view is tagged with its holder because onClick receives only the clicked view.
        holder.likeIconView.setTag(holder);
        holder.cardLayout.setTag(holder);

        holder.likeIconView.setOnClickListener(this);
        holder.cardLayout.setOnClickListener(this);
    }

    /**
     * Scales the heart from 0.2 to full size on both axes over 300 ms. The stored like is flipped
     * when the Y animation starts, so the new icon is already shown while the heart grows.
     */
    private void showHeartAnimation(final PortfolioListRowHolder holder) {

        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator bounceAnimX = ObjectAnimator.ofFloat(holder.likeIconView, "scaleX", 0.2f, 1f);
        bounceAnimX.setDuration(300);
        bounceAnimX.setInterpolator(OVERSHOOT_INTERPOLATOR);

        ObjectAnimator bounceAnimY = ObjectAnimator.ofFloat(holder.likeIconView, "scaleY", 0.2f, 1f);
        bounceAnimY.setDuration(300);
        bounceAnimY.setInterpolator(OVERSHOOT_INTERPOLATOR);
        bounceAnimY.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {

                boolean isLiked;
                // A stored value of 0 means not liked, so the like is inserted and insertLike's
                // result becomes the new state. Otherwise it is deleted: a true from delLike gives
                // the outline heart, and a false keeps the filled one.
                if (session.q().isLiked(projectList.get(holder.holderPosition).getId()) == 0) {
                    isLiked = session.q().insertLike(projectList.get(holder.holderPosition).getId());
                } else {
                    isLiked = !session.q().delLike(projectList.get(holder.holderPosition).getId());
                }

                holder.likeIconView.setText((isLiked) ? mContext.getString(R.string.fa_heart) : mContext.getString(R.string.fa_heart_o));
                holder.likeIconView.setTextColor(ContextCompat.getColor(mContext, (isLiked) ? R.color.red : R.color.white));
            }

        });

        // Using with() starts both scale animators at the same moment, so the heart grows evenly
        // on both axes.
        animatorSet.play(bounceAnimX).with(bounceAnimY);
        animatorSet.start();

    }

    @Override
    public int getItemCount() {
        return projectList.size();
    }

    class PortfolioListRowHolder extends RecyclerView.ViewHolder {

        private RelativeLayout cardLayout, footerView;
        private TextView likeIconView;
        private ImageView portfolioImageView;
        private ProgressBar img_progress;
        private TextView img_error;
        private TextView headingTv, tagTv;
        private int holderPosition;

        PortfolioListRowHolder(View view) {
            super(view);

            cardLayout = view.findViewById(R.id.cardLayout);
            footerView = view.findViewById(R.id.footerView);
            likeIconView = view.findViewById(R.id.likeIconView);
            portfolioImageView = view.findViewById(R.id.portfolioImageView);
            img_progress = view.findViewById(R.id.img_progress);
            img_error = view.findViewById(R.id.img_error);
            headingTv = view.findViewById(R.id.headingTv);
            tagTv = view.findViewById(R.id.tagTv);
        }

    }

    /**
     * Plays a 400 ms circular reveal over the card and opens the project only after it ends, so
     * navigation waits for the animation.
     */
    private void startCircularReveal(PortfolioListRowHolder holder) {

        final Project project = projectList.get(holder.holderPosition);

        final RelativeLayout cardLayout = holder.cardLayout;

        // The accent background is set first so that the growing circle appears in that colour.
        // onAnimationEnd sets it back to transparent.
        cardLayout.setBackgroundColor(HeadingColor);

        int w = cardLayout.getWidth();
        int h = cardLayout.getHeight();
        // The radius is the larger side plus half the height. For example, a 400 by 300 card gives
        // 400 + 150 = 550, which is more than its diagonal of 500.
        int radius = Math.max(w, h) + (h / 2);
        // In RTL the horizontal origin uses REVEAL_RIGHT in place of REVEAL_LEFT, while the
        // vertical origin uses REVEAL_TOP in both directions.
        int cx = UIUtil.getRevealDirection(cardLayout, (rtl) ? Flags.REVEAL_RIGHT : Flags.REVEAL_LEFT);
        int cy = UIUtil.getRevealDirection(cardLayout, Flags.REVEAL_TOP);

        SupportAnimator revealAnim = ViewAnimationUtils.createCircularReveal(cardLayout, cx, cy, 0, radius);
        revealAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        revealAnim.setDuration(400);
        revealAnim.addListener(new SupportAnimator.AnimatorListener() {

            @Override
            public void onAnimationStart() {
            }

            @Override
            public void onAnimationEnd() {

                // The background is cleared before navigating so the card does not stay
                // accent-coloured afterwards. The intent carries only the project id and type 13.
                cardLayout.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                IntentData intentData = new IntentData();
                intentData.setItemId(project.getId());
                intentData.setType(13);
                session.newIntent(intentData);
            }

            @Override
            public void onAnimationCancel() {
            }

            @Override
            public void onAnimationRepeat() {
            }

        });
        revealAnim.start();

    }

    @Override
    public void onClick(View view) {

        // The heart is recognised by its view id. Any other view routed here, which is the card
        // layout, starts the reveal. Both cases take the holder from the tag set in
        // onBindViewHolder.
        if (view.getId() == R.id.likeIconView) {
            showHeartAnimation((PortfolioListRowHolder) view.getTag());
        } else {
            startCircularReveal((PortfolioListRowHolder) view.getTag());
        }

    }
}
