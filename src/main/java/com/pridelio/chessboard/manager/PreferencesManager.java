/*
 * Reads and writes the app's settings in one private SharedPreferences file named by a string
 * resource: board border, ad removal, PGN move display, piece style, active theme and
 * paid-settings unlock. Each setter writes a single key with apply(). Each getter returns a fixed
 * default when the key is absent: false for flags, "CADET" for the theme, and the caller's value
 * for the piece style. Theme names are turned into style resource ids through a fixed map.
 */
package com.pridelio.chessboard.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.pridelio.chessboard.R;

import java.util.HashMap;

public class PreferencesManager {

    private static final String BOARD_BORDER = "BOARD_BORDER";
    private static final String ADS_REMOVED = "ADS_REMOVED";
    private static final String PIECE_STYLE = "PIECE_STYLE";
    private static final String PGN_MOVES = "PGN_MOVES";
    private static final String ACTIVE_THEME = "ACTIVE_THEME";
    private static final String PAID_SETTINGS = "PAID_SETTINGS";

    /**
     * Keys are the theme names stored under ACTIVE_THEME, so getActiveTheme's default "CADET" has
     * an entry.
     */
    private static final HashMap<String, Integer> themeMap = new HashMap<String, Integer>() {{
        put("CADET", R.style.CadetAppTheme);
        put("PURPLE_NAVY", R.style.PurpleNavyAppTheme);
        put("RUSSIAN", R.style.RussianAppTheme);
        put("PERSIAN", R.style.PersianAppTheme);
        put("SPANISH", R.style.SpanishAppTheme);
        put("SUPERIOR", R.style.SuperiorAppTheme);
    }};

    private SharedPreferences sharedPreferences;

    public PreferencesManager(Context context) {
        // Every instance opens the same file, so values written by one instance are visible to
        // others.
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.sharedpreferences_layout), Context.MODE_PRIVATE);
    }

    public void setBoardBorderEnabled(boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(BOARD_BORDER, value);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following getter already sees the new value.
        editor.apply();
    }

    public boolean enabledBoardBorder() {
        return sharedPreferences.getBoolean(BOARD_BORDER, false);
    }

    public void setAdsRemoved(boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(ADS_REMOVED, value);
        editor.apply();
    }

    public boolean adsRemoved() {
        return sharedPreferences.getBoolean(ADS_REMOVED, false);
    }

    public void setPgnMovesEnabled(boolean pgnMoves) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PGN_MOVES, pgnMoves);
        editor.apply();
    }

    public boolean enabledPgnMove() {
        return sharedPreferences.getBoolean(PGN_MOVES, false);
    }

    public void setPieceStyle(String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PIECE_STYLE, value);
        editor.apply();
    }

    public String getPieceStyle(String defaultValue) {
        return sharedPreferences.getString(PIECE_STYLE, defaultValue);
    }

    public int getThemeId(String theme) {
        // Unboxing fails with a NullPointerException for a name that is not among the six keys.
        return themeMap.get(theme);
    }

    public String getActiveTheme() {
        return sharedPreferences.getString(ACTIVE_THEME, "CADET");
    }

    public void setActiveTheme(String activeTheme) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(ACTIVE_THEME, activeTheme);
        editor.apply();
    }

    public boolean paidSettingsUnlocked() {
        return sharedPreferences.getBoolean(PAID_SETTINGS, false);
    }

    public void setPaidSettingsUnlocked(boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PAID_SETTINGS, value);
        editor.apply();
    }

}
