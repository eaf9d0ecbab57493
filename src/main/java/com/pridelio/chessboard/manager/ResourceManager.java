package com.pridelio.chessboard.manager;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class ResourceManager {
    private Context mContext;

    public ResourceManager(Context context) {
        mContext = context;
    }

    public int dpToPx(int dp) {
        // The cast truncates: 16 dp is 32 px at density 2.0 and 24 px at density 1.5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
    }

    public int getColorsFromAttrs(int id) {
        //this colorAttr is the color int that set in xml file using <attr>
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value. If the attribute is not found,
        // data keeps its default of 0.
        mContext.getTheme().resolveAttribute(id, value, true);
        return value.data;
    }

    public int getColorsFromAttrs(Resources.Theme theme, int id) {
        //this colorAttr is the color int that set in xml file using <attr>
        TypedValue value = new TypedValue();
        theme.resolveAttribute(id, value, true);
        return value.data;
    }
}
