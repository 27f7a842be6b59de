/*
 * Runs the splash screen by filling the ConfigSplash that AwesomeSplash passes to initSplash. The
 * settings it reads decide between an animated SVG path and a bouncing logo, and whether the intro
 * music and welcome sound play. When the animations end, animationsFinished sends the user home
 * through the session, and the back key does nothing while the splash is on screen.
 */
package com.calvoria.activity;

import android.content.res.Configuration;

import com.daimajia.androidanimations.library.Techniques;
import com.calvoria.helpers.Splash.activity.AwesomeSplash;
import com.calvoria.helpers.Splash.cnst.Flags;
import com.calvoria.helpers.Splash.model.ConfigSplash;
import com.calvoria.helpers.session.Session;
import com.piegypt.app.R;

public class WelcomeActivity extends AwesomeSplash {

    //Objects
    private Session session;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        session.displayLang();
    }

    //DefineSplashConfig
    @Override
    public void initSplash(ConfigSplash configSplash){
        // The Session is created here rather than in onCreate; onConfigurationChanged and
        // animationsFinished use this instance.
        session = new Session(this);
        session.displayLang();
        //Customize Circular Reveal
        configSplash.setContext(this);
        configSplash.setBackgroundColor(session.color().getGrayColor());
        configSplash.setAnimCircularRevealDuration(1500); //int ms
        // Arabic reveals from the right edge, other languages from the left.
        configSplash.setRevealFlagX(session.pref().getLang().equals("ar") ? Flags.REVEAL_RIGHT : Flags.REVEAL_LEFT);
        configSplash.setRevealFlagY(Flags.REVEAL_BOTTOM);

        //Choose path or logo from config

        //Customize Path
        if(session.q().getConfig("app_path_or_logo","1").equals("1")) {
            configSplash.setPathSplash(session.q().getConfig("app_path_logo","")); //set path String
            // The path's original size comes from configuration as text and defaults to 512 x 512;
            // a non-numeric value makes parseInt throw.
            int width = Integer.parseInt(session.q().getConfig("app_path_size_w","512"));
            int  height = Integer.parseInt(session.q().getConfig("app_path_size_h","512"));
            configSplash.setOriginalHeight(height); //in relation to your svg (path) resource
            configSplash.setOriginalWidth(width); //in relation to your svg (path) resource
            configSplash.setAnimPathStrokeDrawingDuration(1200);
            configSplash.setPathSplashStrokeSize(3);
            configSplash.setPathSplashStrokeColor(session.color().getWhiteColor());
            configSplash.setAnimPathFillingDuration(1000);
            configSplash.setPathSplashFillColor(session.color().getAccentColor()); //path object filling color
        }else{
            //Customize Logo
            configSplash.setLogoSplash(session.q().getConfig("app_splash_logo",""));
            configSplash.setAnimLogoSplashDuration(2200); //int ms
            configSplash.setAnimLogoSplashTechnique(Techniques.BounceIn);
        }

        //Customize Title
        configSplash.setTitleSplash(getString(R.string.app_name));
        configSplash.setTitleTextColor(session.color().getPrimaryColor());
        configSplash.setTitleTextSize(30f); //float value
        configSplash.setAnimTitleDuration(1500);
        configSplash.setAnimTitleTechnique(Techniques.FadeIn);
        configSplash.setTitleFont("fonts/STC.ttf"); //font located in assets/fonts/

        // Both sounds are on unless their setting holds something other than "1".
        configSplash.setWelMusic(session.q().getConfig("app_intro_sound","1").equals("1"));
        configSplash.setWelSound(session.q().getConfig("app_welcome_sound","1").equals("1"));
    }

    @Override
    public void animationsFinished(boolean enable) {
        // Called by AwesomeSplash when the splash animations end; leaving the screen goes through
        // the session's home navigation.
        session.goHome();
    }

    /**
     * Back press does nothing here, so the splash is left through animationsFinished rather than
     * by the back key.
     */
    @Override
    public void onBackPressed() {

    }
}
