/*
 * Base activity for the app's screens. In onCreate it creates a preferences manager, applies the
 * stored active theme, then creates the resource manager that both helpers use, so px and
 * getColorsFromAttrs work only after onCreate.
 */
package com.pridelio.chessboard.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pridelio.chessboard.manager.PreferencesManager;
import com.pridelio.chessboard.manager.ResourceManager;

public class MyActivity extends AppCompatActivity {

    protected PreferencesManager preferencesManager;
    protected ResourceManager resourceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferencesManager = new PreferencesManager(this);
        // Subclasses call super.onCreate before setContentView, so this theme is set before their
        // layouts are inflated.
        setTheme(preferencesManager.getThemeId(preferencesManager.getActiveTheme()));
        resourceManager = new ResourceManager(this);
    }

    protected int px(int pixelInput) {
        return resourceManager.dpToPx(pixelInput);
    }

    protected int getColorsFromAttrs(int colorAttrsID) {
        return resourceManager.getColorsFromAttrs(colorAttrsID);
    }
}
