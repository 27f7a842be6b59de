/*
 * Integer codes: WITH_PATH and WITH_LOGO pick the splash content, and the REVEAL values pick an
 * edge; both sets reuse 1 and 2, so keep them apart.
 */
package com.calvoria.helpers.Splash.cnst;

public class Flags {
    public static final int WITH_PATH = 1;
    public static final int WITH_LOGO = 2;
    public static final int REVEAL_TOP = 1;
    public static final int REVEAL_BOTTOM = 2;
    public static final int REVEAL_LEFT = 3;
    public static final int REVEAL_RIGHT = 4;
}
