/*
 * Chooses the splash mode: an empty splash path gives WITH_LOGO, and any other path gives
 * WITH_PATH.
 */
package com.calvoria.helpers.Splash.utils;

import com.calvoria.helpers.Splash.cnst.Flags;
import com.calvoria.helpers.Splash.model.ConfigSplash;

public class ValidationUtil {

    public static int hasPath(ConfigSplash config){
        if (config.getPathSplash().isEmpty())
            return Flags.WITH_LOGO;
        else
            return Flags.WITH_PATH;
    }
}
