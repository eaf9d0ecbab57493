/*
 * Offers two buttons that close the screen and tell the caller which one was pressed through the
 * result code. The data-use button is shown only when the launching intent sets the matching
 * boolean extra to true.
 */
package com.pridelio.chessboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pridelio.chessboard.R;

public class PrivacyActivity extends MyActivity {
    /**
     * Custom result codes passed to setResult; the caller tells the two buttons apart by them.
     */
    private static final int RESULT_CODE_DATA_USE = 320;
    private static final int RESULT_CODE_POLICY = 230;

    private boolean showsDataUseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        Intent startIntent = getIntent();
        showsDataUseButton = startIntent.getBooleanExtra(getString(
                R.string.extra_privacy_can_change_data_use_settings), false);

        setButtonDataListener();
        setButtonPolicyListener();
    }

    private void setButtonDataListener() {
        Button b = findViewById(R.id.b_privacy_data);
        // Without the extra the button is removed from the layout; its listener is still set but
        // it cannot be pressed.
        if(!showsDataUseButton)
            b.setVisibility(View.GONE);
        b.setOnClickListener(v -> {
            setResult(RESULT_CODE_DATA_USE, new Intent());
            finish();
        });
    }

    private void setButtonPolicyListener() {
        View b = findViewById(R.id.b_privacy_policy);
        b.setOnClickListener(v -> {
            setResult(RESULT_CODE_POLICY, new Intent());
            finish();
        });
    }

}
