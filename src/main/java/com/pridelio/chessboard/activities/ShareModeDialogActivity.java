/*
 * Shows a small dialog-sized screen that asks how a savegame should be shared, then closes. The
 * savegame name comes from the intent extra, with a default string when there is none. The choice
 * goes back to the calling activity through the result code alone.
 */
package com.pridelio.chessboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridelio.chessboard.R;

public class ShareModeDialogActivity extends MyActivity {

    /**
     * The result codes returned to the caller. The Intent sent back is empty, so the caller can
     * tell text from file only by these two values.
     */
    private static final int RESULT_CODE_TEXT = 23;
    private static final int RESULT_CODE_FILE = 32;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_mode_dialog);
        // Sizes the window to its content, so the activity appears as a dialog instead of filling
        // the screen.
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final String savegameName = getIntent().getStringExtra(
                getString(R.string.extra_share_savegame_name));
        // A given name is wrapped in single quotes before it goes into the question string.
        setTextViewQuestionText(savegameName != null
                ? "'" + savegameName + "'"
                : getString(R.string.textview_share_default));
        setButtonTextListener();
        setButtonFileListener();
    }

    private void setTextViewQuestionText(String questionName) {
        ((TextView) findViewById(R.id.tv_share_question)).setText(
                getString(R.string.textview_share_question, questionName));
    }

    private void setButtonFileListener() {
        findViewById(R.id.b_share_file).setOnClickListener(view -> {
            setResult(RESULT_CODE_FILE, new Intent());
            finish();
        });
    }

    private void setButtonTextListener() {
        findViewById(R.id.b_share_text).setOnClickListener(view -> {
            setResult(RESULT_CODE_TEXT, new Intent());
            finish();
        });
    }
}
