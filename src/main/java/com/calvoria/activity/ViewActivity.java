/*
 * Shows one item fetched from the server: its image, video pager, image gallery, title, HTML
 * description, date and category, plus a share action. onCreate sets up the session, colours and
 * toolbar, then processIntent reads the item id and request type and wires the views through
 * initViews. The request does not start from onCreate: onCreateOptionsMenu first finds the
 * progress and share menu items and then calls loadData, because both loadData and prepareData use
 * those items. A successful response stores the item and prepareData fills the views, while
 * failures show a session warning whose click listener calls loadData again.
 */
package com.calvoria.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.calvoria.adapter.CardFragmentPagerAdapter;
import com.calvoria.adapter.GalleryAdapter;
import com.calvoria.api.ServerRequest;
import com.calvoria.api.ServerResponse;
import com.calvoria.helpers.session.Session;
import com.calvoria.helpers.transformations.ShadowTransformer;
import com.calvoria.helpers.utilities.Drawables;
import com.calvoria.helpers.utilities.FontIconDrawable;
import com.calvoria.helpers.utilities.FontSettings;
import com.calvoria.helpers.utilities.Utilities;
import com.calvoria.models.Images;
import com.calvoria.models.ItemData;
import com.calvoria.models.MiscData;
import com.calvoria.models.Video;
import com.piegypt.app.R;

import java.util.ArrayList;
import java.util.Arrays;

import klogi.com.RtlViewPager;

import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ViewActivity extends AppCompatActivity{

    //Layouts
    private FrameLayout img_frame;
    /**
     * Pages through the item's videos; its adapter and page transformer are set in prepareData
     * only when the item has videos.
     */
    private RtlViewPager mViewPager;
    private CardFragmentPagerAdapter pagerAdapter;
    private LinearLayout dotsLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private ShareActionProvider mShareActionProvider;
    private MenuItem shareItem;
    private MenuItem acProgress;
    private TextView tv_title;
    private TextView tv_category;
    private HtmlTextView tv_desc;
    private TextView tv_date;
    /**
     * The same list object is given to gAdapter in initViews and to SlideShowActivity on a tap, so
     * filling it in prepareData updates the grid without a new adapter.
     */
    private ArrayList<Images> images;
    private ArrayList<Video> videos;
    private GalleryAdapter gAdapter;
    private CardView videosCard;
    private CardView galleryCard;
    //Objects
    private int PrimaryColor;
    private int AccentColor;
    private Session session;
    /**
     * The request most recently started by loadData; it is kept so onDestroy can cancel it.
     */
    private Call<ServerResponse> currentCall;
    //Post data
    private int itemID;
    private ItemData item;
    /**
     * Sent as the request parent in loadData; it stays null when the intent has no "req_type"
     * extra.
     */
    private String type;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // isExecuted turns true once enqueue has run, so this cancels only a request that was
        // actually started.
        if (currentCall != null && currentCall.isExecuted())
            currentCall.cancel();
        // Releases the Session created in onCreate.
        session.destroySession();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the session's display language again after a configuration change.
        session.displayLang();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Initialize session
        session = new Session(this);
        session.initSession();
        PrimaryColor = session.color().getPrimaryColor();
        AccentColor = session.color().getAccentColor();
        // RTL is decided only by the stored language code "ar"; it picks the right-pointing back
        // arrow instead of the left one.
        boolean isRtl = session.pref().getLang().equals("ar");
        //Initialize layout
        setContentView(R.layout.activity_view);
        //Load Back toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The back icon is a glyph from the Font Awesome font, tinted white and sized for the
        // action bar.
        Drawable upArrow = new FontIconDrawable(this,getString(isRtl ? R.string.fa_arrow_circle_right : R.string.fa_arrow_circle_left),
                FontSettings.getFont(this,"fontawesome-webfont")).color(session.color().getWhiteColor()).actionBarSize();
        toolbar.setNavigationIcon(upArrow);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        toolbar.setNavigationContentDescription(getString(R.string.action_back));
        //如果版本是>=21设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(PrimaryColor);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(Drawables.getGradientFor(this, PrimaryColor));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setCollapsedTitleTypeface(FontSettings.getFont(this,"STC"));
        // Reads the extras that pick which item to load; the request itself waits for the options
        // menu.
        processIntent(getIntent());
    }

    /* Onclick listener for Warning Layout */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadData();
        }
    };

    private void processIntent(Intent intent){
        // Get intent data
        Bundle extras = intent.getExtras();
        // Without extras there is no item to show, so the activity finishes and initViews is not
        // reached.
        if (extras == null) {
            finish();
        }else {
            // A missing or zero id leaves itemID at its default 0.
            if(extras.getInt("item_id",0) != 0)
                itemID = extras.getInt("item_id", 0);
            if(extras.getString("req_type",null) != null)
                type = extras.getString("req_type",null);
            // initViews runs after setContentView in onCreate, so the findViewById calls below
            // resolve against activity_view.
            initViews();
        }
    }

    private void initViews() {
        img_frame = findViewById(R.id.img_frame);
        mViewPager = findViewById(R.id.viewPager);
        dotsLayout = findViewById(R.id.layoutDotsPager);
        tv_title = findViewById(R.id.tv_title);
        tv_desc = findViewById(R.id.tv_desc);
        tv_date = findViewById(R.id.tv_date);
        tv_category = findViewById(R.id.tv_category);
        videosCard = findViewById(R.id.videosCard);
        galleryCard = findViewById(R.id.galleryCard);
        //Gallery
        RecyclerView gallery_recycler = findViewById(R.id.gallery_recycler);
        images = new ArrayList<>();
        //Videos
        videos = new ArrayList<>();
        gAdapter = new GalleryAdapter(this, images);
        //Layout
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 3);
        gallery_recycler.setLayoutManager(layoutManager);
        gallery_recycler.setItemAnimator(new DefaultItemAnimator());
        gallery_recycler.setAdapter(gAdapter);
        // A tap opens SlideShowActivity with the whole image list and the tapped index, e.g. the
        // fourth thumbnail sends position 3.
        gallery_recycler.addOnItemTouchListener(new GalleryAdapter.RecyclerTouchListener(this, gallery_recycler, new GalleryAdapter.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("images", images);
                bundle.putInt("position", position);
                Intent intent = new Intent(ViewActivity.this,SlideShowActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file.
        MenuInflater menuInflater = getMenuInflater();
        // Two menu resources are merged into one menu; the share and progress items found below
        // come from them.
        menuInflater.inflate(R.menu.menu_inside, menu);
        menuInflater.inflate(R.menu.menu_share, menu);
        //Share Intent
        shareItem = menu.findItem(R.id.action_share);
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        // Share stays hidden until prepareData sees a share URL; progress stays hidden until
        // loadData starts.
        shareItem.setVisible(false);
        //progress
        acProgress = menu.findItem(R.id.action_progress);
        acProgress.setVisible(false);
        //Get Data
        loadData();
        // Return true to display menu
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishes directly, which the toolbar's navigation click also reaches through
        // onBackPressed.
        finish();
    }

    /**
     * Hides any warning, shows the progress item and requests the single item. The try block keeps
     * a missing acProgress or warning view from stopping the request. The call is kept in currentCall
     * so onDestroy can cancel it.
     */
    private void loadData(){
        //Show progress, hide warning
        try {
            session.setWarning(false,null,null);
            acProgress.setVisible(true);
        }
        catch (Exception e){e.printStackTrace();}
        //Request Post data
        ServerRequest request = new ServerRequest();
        // The item id travels in the misc block of a "getOp" request with sub type "single".
        MiscData misc = new MiscData();
        misc.setItem_id(itemID);
        request.setOperation("getOp");
        request.setParent(type);
        request.setSubType("single");
        request.setUser(session.getUserInfo());
        request.setMisc(misc);
        currentCall = session.api().operation(request);
        currentCall.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {
                ServerResponse resp = response.body();
                // A response without a parsable body is handled like a server failure, with a "try
                // later" warning that retries on tap.
                if(resp == null) {
                    try {
                        //Hide progress, Show warning
                        acProgress.setVisible(false);
                        session.setWarning(true,getString(R.string.error_failed_later),listener);
                    } catch (Exception e) {e.printStackTrace();}
                    return;
                }
                // getResult() is never null: a body without a result takes the failure branch below.
                if(resp.getResult() == null) {
                    return;
                }
                switch (resp.getResult()){
                    case "success":{
                        try {
                            //Hide Progress and Warning
                            acProgress.setVisible(false);
                            session.setWarning(false,null,null);
                            //load Item data
                            if(resp.getItem() != null){
                                item = resp.getItem();
                                prepareData();
                            }
                        } catch (Exception e) {e.printStackTrace();}
                        break;
                    }
                    default:{
                        try {
                            //Hide progress, Show warning
                            acProgress.setVisible(false);
                            //set warning message
                            String msg = getString(R.string.error_failed_try_again);
                            if(resp.getMessage() != null)
                                msg = resp.getMessage();
                            acProgress.setVisible(false);
                            session.setWarning(true,msg,listener);
                        } catch (Exception e) {e.printStackTrace();}
                        break;
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable t) {
                try {
                    //Hide progress, Show warning
                    acProgress.setVisible(false);
                    // Network or conversion failures show the internet-check warning, which also
                    // retries through listener.
                    session.setWarning(true, getString(R.string.error_internet_check), listener);
                }
                catch (Exception e){e.printStackTrace();}
            }
        });
    }

    /**
     * Fills the views from item, which onResponse sets just before calling this. Each optional
     * part (share, image, videos, gallery) is shown only when its data is present and non-empty,
     * so sections without data keep their layout visibility.
     */
    private void prepareData(){
        //Share
        if(item.getShareUrl() != null && !item.getShareUrl().isEmpty()) {
            // mShareActionProvider comes from onCreateOptionsMenu, which runs before loadData, so
            // the share intent can be attached here.
            if (mShareActionProvider != null) {
                shareItem.setVisible(true);
                mShareActionProvider.setShareIntent(getShareIntent());
            }
        }
        //Image
        if(item.getImageUrl() != null && !item.getImageUrl().isEmpty()) {
            ImageView backdrop = findViewById(R.id.backdrop);
            backdrop.setContentDescription(item.getTitle());
            final ProgressBar img_progress = findViewById(R.id.img_progress);
            final TextView img_error = findViewById(R.id.img_error);
            // The image frame becomes visible before loading so the spinner and error text inside
            // it can be seen.
            img_frame.setVisibility(View.VISIBLE);
            session.imgLoader().load(TextUtils.isEmpty(item.getImageUrl()) ? null : item.getImageUrl()).into(backdrop, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    // On success the spinner goes and any error text left from an earlier attempt
                    // is hidden.
                    img_progress.setVisibility(View.GONE);
                    if (img_error.getVisibility() == View.VISIBLE) {
                        img_error.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError() {
                    if (img_error.getVisibility() == View.GONE) {
                        img_error.setVisibility(View.VISIBLE);
                    }
                    img_progress.setVisibility(View.GONE);
                    // On failure the error text is shown with a 700 ms bounce animation.
                    YoYo.with(Techniques.Bounce).duration(700).playOn(img_error);
                }
            });
        }
        //Videos
        if(item.getVideos() != null && item.getVideos().length > 0) {
            // Videos are added to the list the pager adapter is built on, so the adapter sees them
            // from its first page.
            videos.addAll(Arrays.asList(item.getVideos()));
            findViewById(R.id.videoViewTitle).setBackgroundColor(PrimaryColor);
            // The adapter receives a 2 dp value converted to pixels for the device's density.
            pagerAdapter = new CardFragmentPagerAdapter(getSupportFragmentManager(),
                    Utilities.dpToPx(this, 2.0F), videos);
            ShadowTransformer shadowTransformer = new ShadowTransformer(mViewPager, pagerAdapter);
            shadowTransformer.enableScaling(true);
            mViewPager.setAdapter(pagerAdapter);
            mViewPager.setPageTransformer(false, shadowTransformer);
            // Dots are drawn only for two or more videos; a single video shows no position
            // indicator.
            if (videos.size() > 1) {
                dotsLayout.setVisibility(View.VISIBLE);
                ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener(){
                    @Override
                    public void onPageSelected(int position) {
                        addBottomDots(position);
                    }
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }
                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                };
                mViewPager.addOnPageChangeListener(pageChangeListener);
                // Draws the initial dots with the first page highlighted, because onPageSelected
                // does not fire for the starting page.
                addBottomDots(0);
            }
            videosCard.setVisibility(View.VISIBLE);
        }
        //Gallery
        if(item.getImages() != null && item.getImages().length > 0) {
            findViewById(R.id.galleryViewTitle).setBackgroundColor(PrimaryColor);
            images.addAll(Arrays.asList(item.getImages()));
            // images is the adapter's own list, so notifyDataSetChanged is enough to redraw the
            // grid.
            gAdapter.notifyDataSetChanged();
            galleryCard.setVisibility(View.VISIBLE);
        }
        //Title
        tv_title.setText(item.getTitle());
        tv_title.setTextColor(AccentColor);
        collapsingToolbar.setTitle(item.getTitle());
        collapsingToolbar.setTitleEnabled(true);
        //Description
        tv_desc.setHtml(item.getDesc(), new HtmlHttpImageGetter(tv_desc));
        tv_desc.setVisibility(View.VISIBLE);
        //Extra
        tv_date.setText(item.getDate() != null? Utilities.fromHtml(item.getDate()):"");
        // A missing date clears the text and removes the view from the layout; the category below
        // follows the same rule.
        tv_date.setVisibility(item.getDate() != null? View.VISIBLE:View.GONE);
        tv_category.setText(item.getCategory() != null? Utilities.fromHtml(item.getCategory()):"");
        tv_category.setVisibility(item.getCategory() != null? View.VISIBLE:View.GONE);
    }

    /**
     * Rebuilds all dots on every page change instead of recolouring existing ones. Each dot is a
     * bold 25 sp bullet in the accent colour, and the current page's dot is then recoloured with
     * the primary colour. Example: three videos with page 1 selected give three accent bullets,
     * the middle one primary.
     */
    private void addBottomDots(int currentPage) {
        TextView[] dots = new TextView[pagerAdapter.getCount()];
        dotsLayout.removeAllViews();
        dotsLayout.setVisibility(View.VISIBLE);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Utilities.fromHtml("&#8226;"));
            dots[i].setTypeface(null, Typeface.BOLD);
            dots[i].setTextSize(TypedValue.COMPLEX_UNIT_SP ,25);
            dots[i].setTextColor(AccentColor);
            dotsLayout.addView(dots[i]);
        }
        if (pagerAdapter.getCount() > 0)
            dots[currentPage].setTextColor(PrimaryColor);
    }

    /**
     * Plain-text share with the item title as subject and its share URL as body; prepareData calls
     * this only when the share URL is non-empty.
     */
    private Intent getShareIntent(){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.getTitle());
        shareIntent.putExtra(Intent.EXTRA_TEXT, item.getShareUrl());
        return shareIntent;
    }
}
