/*
 * Holds the settings for one splash screen in a single mutable object: circular reveal, logo,
 * drawn path, title and two sound switches. Every field except the context starts from a Defaults
 * or Flags constant, a Color constant, an animation technique or false. Each public getter and
 * setter pair reads or writes exactly one field with no checks, so a caller changes only what it
 * needs and the rest keep their starting values. Nothing is validated: null strings, null
 * techniques and zero or negative numbers are stored as given.
 */
package com.calvoria.helpers.Splash.model;

import android.content.Context;
import android.graphics.Color;

import com.calvoria.helpers.Splash.cnst.Defaults;
import com.calvoria.helpers.Splash.cnst.Flags;
import com.daimajia.androidanimations.library.Techniques;

/**
 * What AwesomeSplash plays: reveal, path or logo, title and sounds. Unset values keep the
 * Defaults / Flags values.
 */
public class ConfigSplash {

    // Context used for the title font (assets) and the sounds (raw resources)
    private Context context;

    //Circular reveal
    private int backgroundColor = Color.WHITE;
    /**
     * Like every duration here this is a plain int taken as is; zero or negative values are not
     * rejected.
     */
    private int animCircularRevealDuration = Defaults.ANIM_REVEAL;
    /**
     * The two reveal flags start at Flags.REVEAL_RIGHT and Flags.REVEAL_BOTTOM; their setters
     * accept any int, so a value that is not a Flags constant is stored unchanged.
     */
    private int revealFlagX = Flags.REVEAL_RIGHT;
    private int revealFlagY = Flags.REVEAL_BOTTOM;

    //Logo
    private String logoSplash = Defaults.EMPTY;
    /**
     * The logo duration and technique are set separately; setAnimLogoSplashTechnique also accepts
     * null and stores it.
     */
    private int animLogoSplashDuration = Defaults.ANIM_LOGO;
    private Techniques animLogoSplashTechnique = Techniques.ZoomIn;

    //Path
    private String pathSplash = Defaults.EMPTY;
    /**
     * Stroke drawing and filling each have their own duration and color, so changing one stage
     * leaves the other at its starting value.
     */
    private int animPathStrokeDrawingDuration = Defaults.ANIM_DRAWING;
    private int pathSplashStrokeSize = Defaults.STROKE_WIDTH;
    private int pathSplashStrokeColor = Color.BLACK;
    private int animPathFillingDuration = Defaults.ANIM_FILLING;
    private int pathSplashFillColor = Color.BLACK;
    /**
     * The width and height are plain ints kept beside the path string; nothing here links them, so
     * setting a new path does not change them.
     */
    private int originalWidth = Defaults.ORIGINAL_WIDTH;
    private int originalHeight = Defaults.ORIGINAL_HEIGHT;

    //Title
    private String titleSplash = Defaults.APP_TITLE;
    /**
     * The title text size is the only float setting; every other size and duration is an int.
     */
    private float titleTextSize = Defaults.TEXT_SIZE;
    private int titleTextColor = Color.BLACK;
    private int animTitleDuration = Defaults.ANIM_TEXT;
    private Techniques animTitleTechnique = Techniques.FadeIn;
    /**
     * Unlike the title, which starts at Defaults.APP_TITLE, the font name starts at
     * Defaults.EMPTY, like the logo and path strings.
     */
    private String titleFont = Defaults.EMPTY;

    //Sounds
    private boolean welMusic = false;
    /**
     * Both sound switches start false and are set independently of each other.
     */
    private boolean welSound = false;

    public Context getContext() {
        return context;
    }

    /**
     * The context field has no starting value, so getContext returns null until this is called.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getAnimCircularRevealDuration() {
        return animCircularRevealDuration;
    }

    public void setAnimCircularRevealDuration(int animCircularRevealDuration) {
        this.animCircularRevealDuration = animCircularRevealDuration;
    }

    public int getRevealFlagX() {
        return revealFlagX;
    }

    public void setRevealFlagX(int revealFlagX) {
        this.revealFlagX = revealFlagX;
    }

    public int getRevealFlagY() {
        return revealFlagY;
    }

    public void setRevealFlagY(int revealFlagY) {
        this.revealFlagY = revealFlagY;
    }

    public String getLogoSplash() {
        return logoSplash;
    }

    public void setLogoSplash(String logoSplash) {
        this.logoSplash = logoSplash;
    }

    public int getAnimLogoSplashDuration() {
        return animLogoSplashDuration;
    }

    public void setAnimLogoSplashDuration(int animLogoSplashDuration) {
        this.animLogoSplashDuration = animLogoSplashDuration;
    }

    public Techniques getAnimLogoSplashTechnique() {
        return animLogoSplashTechnique;
    }

    /**
     * A null technique is stored as given.
     */
    public void setAnimLogoSplashTechnique(Techniques animLogoSplashTechnique) {
        this.animLogoSplashTechnique = animLogoSplashTechnique;
    }

    public String getPathSplash() {
        return pathSplash;
    }

    public void setPathSplash(String pathSplash) {
        this.pathSplash = pathSplash;
    }

    public int getAnimPathStrokeDrawingDuration() {
        return animPathStrokeDrawingDuration;
    }

    public void setAnimPathStrokeDrawingDuration(int animPathStrokeDrawingDuration) {
        this.animPathStrokeDrawingDuration = animPathStrokeDrawingDuration;
    }

    public int getPathSplashStrokeSize() {
        return pathSplashStrokeSize;
    }

    public void setPathSplashStrokeSize(int pathSplashStrokeSize) {
        this.pathSplashStrokeSize = pathSplashStrokeSize;
    }

    public int getPathSplashStrokeColor() {
        return pathSplashStrokeColor;
    }

    public void setPathSplashStrokeColor(int pathSplashStrokeColor) {
        this.pathSplashStrokeColor = pathSplashStrokeColor;
    }

    public int getAnimPathFillingDuration() {
        return animPathFillingDuration;
    }

    public void setAnimPathFillingDuration(int animPathFillingDuration) {
        this.animPathFillingDuration = animPathFillingDuration;
    }

    public int getPathSplashFillColor() {
        return pathSplashFillColor;
    }

    public void setPathSplashFillColor(int pathSplashFillColor) {
        this.pathSplashFillColor = pathSplashFillColor;
    }

    public int getOriginalWidth() {
        return originalWidth;
    }

    public void setOriginalWidth(int originalWidth) {
        this.originalWidth = originalWidth;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    public String getTitleSplash() {
        return titleSplash;
    }

    /**
     * Replaces the Defaults.APP_TITLE starting value; null is stored too.
     */
    public void setTitleSplash(String titleSplash) {
        this.titleSplash = titleSplash;
    }

    public float getTitleTextSize() {
        return titleTextSize;
    }

    public void setTitleTextSize(float titleTextSize) {
        this.titleTextSize = titleTextSize;
    }

    public int getTitleTextColor() {
        return titleTextColor;
    }

    public void setTitleTextColor(int titleTextColor) {
        this.titleTextColor = titleTextColor;
    }

    public int getAnimTitleDuration() {
        return animTitleDuration;
    }

    public void setAnimTitleDuration(int animTitleDuration) {
        this.animTitleDuration = animTitleDuration;
    }

    public Techniques getAnimTitleTechnique() {
        return animTitleTechnique;
    }

    /**
     * As with the logo, the title technique is stored without a null check.
     */
    public void setAnimTitleTechnique(Techniques animTitleTechnique) {
        this.animTitleTechnique = animTitleTechnique;
    }

    public String getTitleFont() {
        return titleFont;
    }

    public void setTitleFont(String titleFont) {
        this.titleFont = titleFont;
    }

    public boolean isWelMusic() {
        return welMusic;
    }

    public void setWelMusic(boolean welMusic) {
        this.welMusic = welMusic;
    }

    public boolean isWelSound() {
        return welSound;
    }

    public void setWelSound(boolean welSound) {
        this.welSound = welSound;
    }
}
