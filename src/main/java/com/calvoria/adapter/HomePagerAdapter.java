/*
 * Supplies the pages of a home slider, one inflated slide per Project with its image, title and an
 * optional call-to-action button. For projects with intent data, the whole page, and also the
 * button when it has text, pass that intent data to Session.newIntent; pages of other projects are
 * made unclickable. The button area's height is a ninth of the screen height below the action bar,
 * computed once in the constructor. instantiateItem adds each page to the container and
 * destroyItem removes it, and the inflated view itself serves as the page key.
 */
package com.calvoria.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.calvoria.helpers.session.Session;
import com.calvoria.helpers.utilities.Drawables;
import com.calvoria.helpers.utilities.FontIconDrawable;
import com.calvoria.helpers.utilities.FontSettings;
import com.calvoria.helpers.utilities.Utilities;
import com.calvoria.models.Project;
import com.piegypt.app.R;
import com.squareup.picasso.Callback;

import java.util.List;

public class HomePagerAdapter extends PagerAdapter {
    /**
     * Fraction of the usable screen height given to the button area.
     */
    private final static double TAG_VIEW_ASPECT_RATIO = 1.0 / 9.0;
    private Context mContext;
    private List<Project> projectList;
    private boolean rtl;
    private LayoutInflater inflater;
    private int displaySize;
    private Session session;

    public HomePagerAdapter(AppCompatActivity mContext, List<Project> projectList) {
        this.session = new Session(mContext);
        this.mContext = mContext;
        this.rtl = this.session.pref().getLang().equals("ar");
        this.inflater = LayoutInflater.from(this.mContext);
        this.displaySize = Utilities.getWindowSize(this.mContext).y;
        // Window height minus action bar height; for 1920 and 168 pixels this leaves 1752.
        this.displaySize -= Utilities.getActionBarSize(this.mContext);
        this.projectList = projectList;
    }

    @Override
    public int getCount() {
        return this.projectList.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View itemView = this.inflater.inflate(R.layout.layout_slider, container, false);
        ImageView imageView = itemView.findViewById(R.id.sliderImageView);
        TextView headingTv = itemView.findViewById(R.id.headingTv);
        final ProgressBar img_progress = itemView.findViewById(R.id.img_progress);
        final TextView img_error = itemView.findViewById(R.id.img_error);
        RelativeLayout buttonView = itemView.findViewById(R.id.buttonView);
        ViewGroup.LayoutParams params = buttonView.getLayoutParams();
        // Continuing the example, 1752 / 9 = 194.67, which is truncated to 194 pixels.
        params.height = (int) (this.displaySize * TAG_VIEW_ASPECT_RATIO);

        final View.OnClickListener btnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is read at click time with the captured position, so the data comes
                // from whichever project then sits at that index.
                session.newIntent(projectList.get(position).getIntentData());
            }
        };

        if (this.projectList.get(position).getIntentData() != null) {
            itemView.setOnClickListener(btnClick);
            if (this.projectList.get(position).getButtonText() != null && !this.projectList.get(position).getButtonText().isEmpty()) {
                AppCompatButton actionBtn = itemView.findViewById(R.id.actionBtn);
                actionBtn.setText(this.projectList.get(position).getButtonText());
                // The arrow is a Font Awesome glyph drawn in white. In right-to-left mode it
                // points left and sits on the left of the button text; otherwise it points right
                // and sits on the right.
                FontIconDrawable arrowDrawable = new FontIconDrawable(mContext, mContext.getString(this.rtl ? R.string.fa_arrow_circle_left : R.string.fa_arrow_circle_right), FontSettings.getFont(mContext, "fontawesome-webfont"))
                        .colorRes(R.color.white)
                        .actionBarSize();
                actionBtn.setCompoundDrawablesWithIntrinsicBounds(rtl ? arrowDrawable : null, null, rtl ? null : arrowDrawable, null);
                actionBtn.setOnClickListener(btnClick);
                // Pressed-state background built from the accent colour.
                actionBtn.setBackground(Drawables.getSelectableDrawableFor(session.color().getAccentColor()));
                actionBtn.setVisibility(View.VISIBLE);
            }
        } else {
            itemView.setClickable(false);
        }
        // An empty image URL is passed as null. The callback hides the progress bar either way,
        // and on failure it shows and bounces the error label.
        this.session.imgLoader().load(TextUtils.isEmpty(this.projectList.get(position).getImageUrl()) ? null : this.projectList.get(position).getImageUrl()).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                img_progress.setVisibility(View.GONE);
                if (img_error.getVisibility() == View.VISIBLE)
                    img_error.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                if (img_error.getVisibility() == View.GONE)
                    img_error.setVisibility(View.VISIBLE);
                img_progress.setVisibility(View.GONE);
                YoYo.with(Techniques.Bounce).duration(700).playOn(img_error);
            }
        });

        headingTv.setText(this.projectList.get(position).getTitle());
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The cast requires the object returned by instantiateItem to be a RelativeLayout, so the
        // slider layout's root must be one.
        container.removeView((RelativeLayout) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // An identity check is enough because instantiateItem returns the page view itself as its
        // key.
        return view == object;
    }
}
