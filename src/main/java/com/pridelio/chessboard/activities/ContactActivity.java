/*
 * Contact screen whose buttons send an email, open a privacy screen, rate the app in a store, or
 * go back. When started in ask mode through an intent extra, it swaps in other texts and sizes,
 * hides the privacy button, and on each stop logs an analytics event telling whether the email or
 * review button was tapped. The privacy screen is opened for a result: one result code opens the
 * policy web page, another resets consent and closes this screen.
 */
package com.pridelio.chessboard.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pridelio.chessboard.R;
import com.google.ads.consent.ConsentInformation;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ContactActivity extends MyActivity {

    /**
     * The request code tags the privacy launch; the two result codes are matched against what that
     * screen returns in onActivityResult.
     */
    private final static int REQUEST_CODE_PRIVACY = 23;
    private final static int RESULT_CODE_POLICY = 230;
    private final static int RESULT_CODE_DATA_USE = 320;

    private FirebaseAnalytics mFirebaseAnalytics;
    private boolean sentMail = false, leftReview = false, startModeAsk, canChangeDataUseSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        startModeAsk = getIntent().getBooleanExtra(getString(R.string.extra_contact_startmode_ask_boolean), false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        boolean adsRemoved = preferencesManager.adsRemoved();
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        // Data-use settings can be changed only when the consent location is in the EEA or unknown
        // and ads have not been removed; the flag is passed on to the privacy screen.
        canChangeDataUseSettings = consentInformation.isRequestLocationInEeaOrUnknown() && !adsRemoved;

        // Initialize layout
        setEmailButtonListener();
        setPrivacyButtonListener();
        setReviewButtonListener();
        setBackButtonListener();

        // Text sizes here are taken as scaled pixels by setTextSize.
        if (startModeAsk) {
            setTextViewText(R.id.tv_1_contact, R.string.textview_contact_ask_1, 20);
            setTextViewText(R.id.tv_2_contact, R.string.textview_contact_ask_2, 20);
            setTextViewText(R.id.tv_contact_title, R.string.textview_contact_ask_title, 30);
        }
    }

    private void setTextViewText(int textViewId, int stringId, int size) {
        TextView textView = findViewById(textViewId);
        textView.setText(getString(stringId));
        textView.setTextSize(size);
    }

    private void setReviewButtonListener() {
        findViewById(R.id.b_review).setOnClickListener(e -> {
            leftReview = true;
            rateApp();
        });
    }

    private void setBackButtonListener() {
        findViewById(R.id.b_back_to_menu_contact).setOnClickListener(e -> ContactActivity.this.finish());
    }

    private void setPrivacyButtonListener() {
        Button bPrivacy = findViewById(R.id.b_contact_privacy);
        bPrivacy.setOnClickListener(e -> {
            Intent i = new Intent(ContactActivity.this, PrivacyActivity.class);
            i.putExtra(getString(R.string.extra_privacy_can_change_data_use_settings), canChangeDataUseSettings);
            startActivityForResult(i, REQUEST_CODE_PRIVACY);
        });
        if (startModeAsk) {
            bPrivacy.setVisibility(View.INVISIBLE);
        }
    }

    private void setEmailButtonListener() {
        findViewById(R.id.b_email_contact).setOnClickListener(e -> {
            // Set before the launch attempt, so the tap is counted even when no mail app is
            // present and the toast is shown instead.
            sentMail = true;
            try {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"APPS@CONTACT.EXAMPLE"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[CHESSBOARD]:");
                startActivity(emailIntent);
            } catch (ActivityNotFoundException anf) {
                Toast.makeText(ContactActivity.this, getString(R.string.toast_contact_activitynotfoundexception), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Tries the store app's market scheme first; if no activity handles it, the same details page
     * is opened as a web URL.
     */
    public void rateApp() {
        try {
            Intent rateIntent = rateIntentForUrl("market://details");
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            Intent rateIntent = rateIntentForUrl("https://play.google.com/store/apps/details");
            startActivity(rateIntent);
        }
    }

    private Intent rateIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getPackageName())));
        // No history and multiple task, plus new document on Lollipop and later or clear when task
        // reset before it, keep the store page from staying stacked in this app's task.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        } else {
            //noinspection deprecation
            flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        }
        intent.addFlags(flags);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_PRIVACY:
                switch (resultCode) {
                    case RESULT_CODE_POLICY:
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.freeprivacypolicy.com/privacy/view/YOUR_POLICY_ID")));
                        break;
                    case RESULT_CODE_DATA_USE:
                        // Clears the stored consent information, then closes this screen.
                        ConsentInformation.getInstance(this).reset();
                        finish();
                        break;
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only ask mode logs, and it does so on every stop, so leaving and returning can log the
        // event more than once.
        if (startModeAsk) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("sent_mail", sentMail);
            bundle.putBoolean("left_review", leftReview);
            mFirebaseAnalytics.logEvent("asked_mr", bundle);
        }
    }
}
