/*
 * Turns a reveal code from Flags into the matching edge coordinate of a layout, read from its
 * getTop, getBottom, getLeft or getRight.
 */
package com.calvoria.helpers.Splash.utils;

import android.widget.RelativeLayout;

import com.calvoria.helpers.Splash.cnst.Flags;

public class UIUtil {

    public static int getRevealDirection(RelativeLayout main,int direction){
        // Any code other than the four REVEAL values skips every case and returns 0, as does a
        // layout that has not yet been laid out.
        int edge =0;
        switch (direction){
            case Flags.REVEAL_TOP:
                edge = main.getTop();
                break;
            case Flags.REVEAL_BOTTOM:
                edge = main.getBottom();
                break;
            case Flags.REVEAL_LEFT:
                edge = main.getLeft();
                break;
            case Flags.REVEAL_RIGHT:
                edge = main.getRight();
                break;

        }

        return edge;
    }
}
