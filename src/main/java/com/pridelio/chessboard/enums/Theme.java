/*
 * String keys naming the color themes; callers compare them by plain string value.
 */
package com.pridelio.chessboard.enums;

public class Theme {

    public final static String CADET = "CADET";
    public final static String PERSIAN = "PERSIAN";
    public final static String SPANISH = "SPANISH";
    public final static String PURPLE_NAVY = "PURPLE_NAVY";
    public final static String SUPERIOR = "SUPERIOR";
    public final static String RUSSIAN = "RUSSIAN";
}
