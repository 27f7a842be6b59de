/*
 * Shows a full-screen, swipeable gallery of images handed over by the launching intent, starting
 * at a chosen position. onCreate reads the "images" list and the "position" extra, attaches a
 * pager adapter that inflates one preview page per image and loads it through the session's image
 * loader, then jumps to that position without animation. The page-change listener and the first
 * jump both call displayMetaInfo, which writes the counter, name and timestamp of the image on
 * screen.
 */
package com.calvoria.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.calvoria.helpers.session.Session;
import com.calvoria.models.Images;
import com.piegypt.app.R;

import java.util.ArrayList;
import java.util.Locale;

import klogi.com.RtlViewPager;

public class SlideShowActivity extends AppCompatActivity {

    // full screen images array list
    private ArrayList<Images> images = new ArrayList<>();
    /**
     * Stays 0 when the intent has no extras.
     */
    private int selectedPosition = 0;
    private Session session;
    private TextView lblCount, lblTitle, lblDate;
    private RtlViewPager viewPager;

    // config change
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // set language again onConfigurationChanged
        session.displayLang();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // start New session
        session = new Session(this);

        // init session
        session.initSession();

        // hiding title bar of this activity
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // content view
        setContentView(R.layout.activity_slide_show);

        // views
        viewPager = findViewById(R.id.viewpager);
        lblCount = findViewById(R.id.lbl_count);
        lblTitle = findViewById(R.id.title);
        lblDate = findViewById(R.id.date);

        // get images and selected position
        if (getIntent().getExtras() != null) {
            // This replaces the empty default list with the one passed by the caller.
            images = getIntent().getExtras().getParcelableArrayList("images");
            selectedPosition = getIntent().getExtras().getInt("position");
        }

        // set adapter
        MyViewPagerAdapter myViewPagerAdapter = new MyViewPagerAdapter();
        // The adapter is attached before setCurrentItem so the pager knows the page count and can
        // accept the requested position.
        viewPager.setAdapter(myViewPagerAdapter);

        // add on page change listener
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

        // set current position
        setCurrentItem(selectedPosition);
    }

    // set current position
    private void setCurrentItem(int position) {

        // The pager jumps without animation. The explicit displayMetaInfo call covers the case
        // where no page change is reported, such as opening at position 0.
        viewPager.setCurrentItem(position, false);
        // The only caller passes selectedPosition, so this equals position here.
        displayMetaInfo(selectedPosition);
    }

    //	page change listener
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // on changing the page
            displayMetaInfo(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    // display meta info
    private void displayMetaInfo(int position) {
        // Without images there is nothing to describe.
        if (images.isEmpty()) {
            return;
        }
        // The counter's digits are formatted in the session's language.
        Locale locale = new Locale(session.pref().getLang());
        // The counter is written only for two or more images. Position 2 of 5 shows "3", the "of"
        // label and "5"; a single image leaves the label as the layout defines it.
        if (images.size() > 1) {
            lblCount.setText(String.format(locale, "%d %s %d", (position + 1), getString(R.string.of_label), images.size()));
        }
        // The position must lie inside the list; the empty-list case has already returned above.
        Images image = images.get(position);
        lblTitle.setText(image.getName());
        lblDate.setText(image.getTimestamp());
    }

    // adapter
    private class MyViewPagerAdapter extends PagerAdapter {
        private LayoutInflater layoutInflater;

        MyViewPagerAdapter() {

        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {

            // The inflater is fetched again for every page and stored in the field, which nothing
            // else reads.
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.image_fullscreen_preview, container, false);

            ImageView imageViewPreview = view.findViewById(R.id.image_preview);
            final ProgressBar progressBar = view.findViewById(R.id.img_progress);
            final TextView img_error = view.findViewById(R.id.img_error);

            // get current image
            final Images image = images.get(position);

            // start progress bar
            progressBar.setVisibility(View.VISIBLE);

            // An empty large URL is sent to the loader as null rather than as an empty string. The
            // black background shows until the load either completes or fails.
            session.imgLoader().load(TextUtils.isEmpty(image.getLarge()) ? null : image.getLarge()).placeholder(R.drawable.background_black).into(imageViewPreview, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {

                    // On success any earlier error label is hidden; on failure it is shown and
                    // bounced. Either way the spinner is removed.
                    if (img_error.getVisibility() == View.VISIBLE) {
                        img_error.setVisibility(View.GONE);
                    }
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {

                    if (img_error.getVisibility() == View.GONE) {
                        img_error.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.GONE);

                    // animate error
                    YoYo.with(Techniques.Bounce)
                            .duration(700)
                            .playOn(img_error);
                }
            });

            // The page has to be added to the container and returned. isViewFromObject then
            // matches it by identity against the views the pager holds.
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            // The page count follows the image list, so an empty list gives a pager with no pages.
            return images.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object obj) {
            return view == obj;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // This removes exactly the view that instantiateItem returned for that position.
            container.removeView((View) object);
        }
    }
}
