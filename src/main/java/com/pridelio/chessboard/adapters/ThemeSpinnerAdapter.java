/*
 * Supplies a spinner with one row per colour theme, each showing five colour swatches from that
 * theme. getView gets a theme id from PreferencesManager for the theme name and wraps the context
 * with it. Colour attributes are then read from that theme instead of the active one. Rows are
 * built once in createItemView and recycled, and each getView call repaints all five swatches and
 * the frame.
 */
package com.pridelio.chessboard.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.pridelio.chessboard.R;
import com.pridelio.chessboard.manager.PreferencesManager;
import com.pridelio.chessboard.manager.ResourceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ThemeSpinnerAdapter extends BaseAdapter {

    /**
     * Names passed to PreferencesManager.getThemeId. Their order gives the spinner position and
     * item id.
     */
    private static final String[] themes = {
            "CADET",
            "PURPLE_NAVY",
            "PERSIAN",
            "SPANISH",
            "SUPERIOR"
    };

    /**
     * The swatch loops read only the first five attributes. colorHeavyContrast is read separately
     * for the row frame.
     */
    private static final int [] colors = {
            R.attr.colorMainLightest,
            R.attr.colorMainLighter,
            R.attr.colorMain,
            R.attr.colorMainDarker,
            R.attr.colorMainDarkest,
            R.attr.colorContrast,
            R.attr.colorHeavyContrast
    };

    private final Context mContext;

    private final PreferencesManager preferencesManager;
    private final ResourceManager resourceManager;

    public ThemeSpinnerAdapter(Context context) {
        mContext = context;
        preferencesManager = new PreferencesManager(context);
        resourceManager = new ResourceManager(context);
    }

    /**
     * Returns the array position, or -1 for a name that is not listed.
     */
    public int getIndex(String theme) {
        return Arrays.asList(themes).indexOf(theme);
    }

    @Override
    public int getCount() {
        return themes.length;
    }

    @Override
    public String getItem(int position) {
        return themes[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ThemeLayout themeLayout;
        if (convertView == null) {
            themeLayout = createItemView();
        } else {
            themeLayout = (ThemeLayout) convertView;
        }
        // Attributes resolve against this wrapper's theme, not the app's. For example, position 2
        // always shows the PERSIAN colours.
        final ContextThemeWrapper differentTheme = new ContextThemeWrapper(
                mContext, preferencesManager.getThemeId(themes[position]));

        Resources.Theme theme = differentTheme.getTheme();

        final View[] views = themeLayout.getViews();
        // The bound 5 matches the five views built in createItemView. A larger bound would index
        // past the views array.
        for (int i = 0; i < 5; i++) {
            views[i].setBackgroundColor(
                    resourceManager.getColorsFromAttrs(theme, colors[i]));
        }
        // The frame colour shows in the 4 dp padding around the swatches.
        themeLayout.setBackgroundColor(resourceManager.getColorsFromAttrs(
                theme, R.attr.colorHeavyContrast));

        return themeLayout;
    }

    private ThemeLayout createItemView() {
        final int rowHeight = resourceManager.dpToPx(50);
        final int padding = resourceManager.dpToPx(4);
        final LinearLayout.LayoutParams layoutParamsThemeLayout
                = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                rowHeight);
        // Width 0 with weight 1 gives the five swatches equal shares of the row width.
        final LinearLayout.LayoutParams layoutParamsView
                = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1f);
        ThemeLayout themeLayout = new ThemeLayout(mContext);
        themeLayout.setPadding(padding, padding, padding, padding);
        themeLayout.setOrientation(LinearLayout.HORIZONTAL);
        themeLayout.setLayoutParams(layoutParamsThemeLayout);

        List<View> views = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            View v = new View(mContext);
            v.setLayoutParams(layoutParamsView);
            themeLayout.addView(v);
            views.add(v);
        }

        themeLayout.setViews(views.toArray(new View[0]));
        return themeLayout;
    }

    /**
     * A LinearLayout that keeps references to its swatch views, so getView can repaint them
     * directly.
     */
    private static class ThemeLayout extends LinearLayout {

        private View[] views;

        public ThemeLayout(Context context) {
            super(context);
        }

        public View[] getViews() {
            return views;
        }

        public void setViews(View[] views) {
            this.views = views;
        }
    }
}
