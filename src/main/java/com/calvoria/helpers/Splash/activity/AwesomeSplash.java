/*
 * Runs a chain of splash animations, each started from the previous one's end listener. The
 * circular reveal of the main layout comes first, then either the stroke and fill of an SVG path
 * or a logo, then the title. The subclass supplies every setting through initSplash, which
 * onCreate calls before anything is shown. cancelled records a cancel in the reveal, fill, logo or
 * title step, and finished limits animationsFinished to one call. The two MediaPlayers are
 * released when they complete or when the activity is destroyed.
 */
package com.calvoria.helpers.Splash.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.graphics.PathParser;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvoria.helpers.Splash.cnst.Flags;
import com.calvoria.helpers.Splash.model.ConfigSplash;
import com.calvoria.helpers.Splash.utils.UIUtil;
import com.calvoria.helpers.Splash.utils.ValidationUtil;
import com.daimajia.androidanimations.library.YoYo;
import com.eftimoff.androipathview.PathView;
import com.piegypt.app.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

/**
 * Splash base: the subclass fills a ConfigSplash in initSplash; this plays a circular reveal of
 * the background, then the SVG path (stroke, then fill) or the logo, then the title, and calls
 * animationsFinished once the title animation has ended.
 */
public abstract class AwesomeSplash extends AppCompatActivity {

    // Share of the screen the path may take (width, height)
    private static final float PATH_BOX_W = 0.6f;
    /**
     * For example, on a 1080×1920 layout the path is fitted within 648×768 px.
     */
    private static final float PATH_BOX_H = 0.4f;

    private ConfigSplash configSplash;
    private RelativeLayout mainLayout;
    private PathView pathView;
    private View pathFillView;
    private ImageView logoView;
    private TextView titleView;
    /**
     * Each player is set while its sound plays, and null once it completes or if it was never
     * created.
     */
    private MediaPlayer introPlayer, welcomePlayer;
    /**
     * Set by a cancel in the reveal, fill, logo or title step, and passed inverted to
     * animationsFinished.
     */
    private boolean cancelled = false;
    /**
     * Guards animationsFinished against a second call.
     */
    private boolean finished = false;

    /**
     * Called once from onCreate with a fresh ConfigSplash to fill in. Its values are read
     * throughout the chain.
     */
    public abstract void initSplash(ConfigSplash configSplash);

    /**
     * Receives false when any tracked step was cancelled.
     */
    public abstract void animationsFinished(boolean enable);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mainLayout = findViewById(R.id.splashMain);
        pathView = findViewById(R.id.splashPath);
        pathFillView = findViewById(R.id.splashPathFill);
        logoView = findViewById(R.id.splashLogo);
        titleView = findViewById(R.id.splashTitle);

        configSplash = new ConfigSplash();
        initSplash(configSplash);

        // The background colour is set before the reveal, so the revealed layout shows it.
        mainLayout.setBackgroundColor(configSplash.getBackgroundColor());
        // The reveal needs the layout's size, so it starts after the first layout pass.
        mainLayout.post(new Runnable() {
            @Override
            public void run() {
                startCircularReveal();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A player already released on completion has been set to null, so it is not released
        // twice.
        release(introPlayer);
        release(welcomePlayer);
        introPlayer = null;
        welcomePlayer = null;
    }

    private void startCircularReveal() {
        // Each flag is turned into a coordinate on mainLayout, and the pair becomes the reveal
        // centre.
        int cx = UIUtil.getRevealDirection(mainLayout, configSplash.getRevealFlagX());
        int cy = UIUtil.getRevealDirection(mainLayout, configSplash.getRevealFlagY());
        // The radius is the layout's diagonal, enough to cover the layout from any centre inside
        // it. For example, 1080×1920 gives about 2203 px.
        float radius = (float) Math.hypot(mainLayout.getWidth(), mainLayout.getHeight());
        SupportAnimator reveal = ViewAnimationUtils.createCircularReveal(mainLayout, cx, cy, 0, radius);
        reveal.setInterpolator(new AccelerateDecelerateInterpolator());
        reveal.setDuration(configSplash.getAnimCircularRevealDuration());
        reveal.addListener(new SupportAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart() {
            }

            @Override
            public void onAnimationEnd() {
                // Because of &&, preparePath runs only when the config has a path. A path that
                // fails to parse falls back to the logo.
                if (ValidationUtil.hasPath(configSplash) == Flags.WITH_PATH && preparePath()) {
                    startPathAnimation();
                } else {
                    startLogoAnimation();
                }
            }

            @Override
            public void onAnimationCancel() {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat() {
            }
        });
        mainLayout.setVisibility(View.VISIBLE);
        reveal.start();
        // The intro music starts together with the reveal, not after it.
        if (configSplash.isWelMusic()) {
            introPlayer = play(R.raw.intro_music);
        }
    }

    /**
     * Scales the config path into the path views; false when the path data cannot be parsed.
     */
    private boolean preparePath() {
        Path strokePath;
        Path fillPath;
        try {
            // The data is parsed twice to get two separate Path objects. Only the stroke path is
            // scaled by the matrix; the fill path stays in original units, because PathShape
            // scales it from originalW×originalH to the drawable's bounds.
            strokePath = PathParser.createPathFromPathData(configSplash.getPathSplash());
            fillPath = PathParser.createPathFromPathData(configSplash.getPathSplash());
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
        int originalW = configSplash.getOriginalWidth();
        int originalH = configSplash.getOriginalHeight();
        // A uniform scale fits the path into the PATH_BOX share of the layout on both axes. For
        // example, a 200×100 path on 1080×1920 gives min(648/200, 768/100) = min(3.24, 7.68) =
        // 3.24.
        float scale = Math.min(mainLayout.getWidth() * PATH_BOX_W / originalW,
                mainLayout.getHeight() * PATH_BOX_H / originalH);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        strokePath.transform(matrix);

        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                configSplash.getPathSplashStrokeSize(), getResources().getDisplayMetrics());
        // Padding of one stroke width keeps the stroke on the path's edges inside the view.
        int pad = (int) Math.ceil(strokeWidth);
        // Continuing the example with a 4 px stroke (pad 4), the views are 648+8 = 656 by 324+8 =
        // 332 px.
        int width = Math.round(originalW * scale) + 2 * pad;
        int height = Math.round(originalH * scale) + 2 * pad;

        setSize(pathView, width, height);
        pathView.setPadding(pad, pad, pad, pad);
        pathView.setPathColor(configSplash.getPathSplashStrokeColor());
        pathView.setPathWidth(strokeWidth);
        pathView.setPath(strokePath);

        ShapeDrawable fill = new ShapeDrawable(new PathShape(fillPath, originalW, originalH));
        fill.getPaint().setColor(configSplash.getPathSplashFillColor());
        setSize(pathFillView, width, height);
        // The inset shrinks the fill by pad on each side, so it lines up with the stroke inside
        // the padded PathView.
        pathFillView.setBackground(new InsetDrawable(fill, pad));
        // The fill starts transparent, and startFillAnimation fades it in after the stroke is
        // drawn.
        pathFillView.setAlpha(0f);

        // Hiding the logo leaves the path in its place.
        logoView.setVisibility(View.GONE);
        return true;
    }

    private void startPathAnimation() {
        pathView.setVisibility(View.VISIBLE);
        // Drawing starts at once, and the fill begins only from the end listener, after the stroke
        // is complete.
        pathView.getPathAnimator()
                .delay(0)
                .duration(configSplash.getAnimPathStrokeDrawingDuration())
                .interpolator(new AccelerateDecelerateInterpolator())
                .listenerEnd(new PathView.AnimatorBuilder.ListenerEnd() {
                    @Override
                    public void onAnimationEnd() {
                        startFillAnimation();
                    }
                })
                .start();
    }

    private void startFillAnimation() {
        pathFillView.setVisibility(View.VISIBLE);
        ObjectAnimator fillAnim = ObjectAnimator.ofFloat(pathFillView, "alpha", 0f, 1f);
        fillAnim.setDuration(configSplash.getAnimPathFillingDuration());
        // A cancelled Animator also calls onAnimationEnd, so a cancel still moves the chain on,
        // with cancelled set.
        fillAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                startTitleAnimation();
            }
        });
        fillAnim.start();
    }

    private void startLogoAnimation() {
        pathView.setVisibility(View.GONE);
        pathFillView.setVisibility(View.GONE);
        String logoUrl = configSplash.getLogoSplash();
        // A null or empty URL shows the bundled app logo and animates it at once.
        if (logoUrl == null || logoUrl.isEmpty()) {
            logoView.setImageResource(R.drawable.app_logo);
            playLogo();
        } else {
            // The animation plays once the image is in, or with the app logo when it fails.
            Picasso.with(configSplash.getContext()).load(logoUrl).error(R.drawable.app_logo)
                    .into(logoView, new Callback() {
                        @Override
                        public void onSuccess() {
                            playLogo();
                        }

                        @Override
                        public void onError() {
                            playLogo();
                        }
                    });
        }
    }

    private void playLogo() {
        logoView.setVisibility(View.VISIBLE);
        // The same happens here: a cancel leads on to the title as well, because onAnimationEnd
        // follows onAnimationCancel.
        YoYo.with(configSplash.getAnimLogoSplashTechnique())
                .duration(configSplash.getAnimLogoSplashDuration())
                .withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        cancelled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        startTitleAnimation();
                    }
                })
                .playOn(logoView);
    }

    private void startTitleAnimation() {
        titleView.setText(configSplash.getTitleSplash());
        titleView.setTextColor(configSplash.getTitleTextColor());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, configSplash.getTitleTextSize());
        String font = configSplash.getTitleFont();
        // The font is an asset path loaded with createFromAsset. With none, the layout's typeface
        // stays.
        if (font != null && !font.isEmpty()) {
            titleView.setTypeface(Typeface.createFromAsset(configSplash.getContext().getAssets(), font));
        }
        titleView.setVisibility(View.VISIBLE);
        // The welcome sound starts together with the title animation.
        if (configSplash.isWelSound()) {
            welcomePlayer = play(R.raw.welcome_sound);
        }
        YoYo.with(configSplash.getAnimTitleTechnique())
                .duration(configSplash.getAnimTitleDuration())
                .withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        cancelled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Called once; enable is false when one of the animations was cancelled.
                        if (!finished) {
                            finished = true;
                            animationsFinished(!cancelled);
                        }
                    }
                })
                .playOn(titleView);
    }

    /**
     * Starts a raw sound; the player is released when it completes. Null when it cannot be played.
     */
    private MediaPlayer play(int rawRes) {
        // MediaPlayer.create returns null when the sound cannot be prepared, and the caller stores
        // that null.
        MediaPlayer player = MediaPlayer.create(configSplash.getContext(), rawRes);
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Clearing the matching field after release keeps onDestroy from releasing the
                    // player again.
                    mp.release();
                    if (mp == introPlayer) introPlayer = null;
                    if (mp == welcomePlayer) welcomePlayer = null;
                }
            });
            player.start();
        }
        return player;
    }

    private void release(MediaPlayer player) {
        if (player != null) {
            player.release();
        }
    }

    private void setSize(View view, int width, int height) {
        // Changes the view's existing layout params in place and reapplies them so the size takes
        // effect. The view must already have params from its layout.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }
}
