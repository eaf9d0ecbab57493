/*
 * Exercises the contact screen: its mail and review buttons, the privacy screen reached through a
 * result request, and the asking mode that the fourth menu start opens. The privacy helper builds
 * the privacy activity from the captured request and hands its result code and intent back to the
 * contact screen by hand, since started activities are not run on their own here. Package-manager
 * activity checks are switched on to cover the cases where no app handles an intent.
 */
package com.pridelio.chessboard.activities;

import static com.pridelio.chessboard.AppFlow.answerConsent;
import static com.pridelio.chessboard.AppFlow.click;
import static com.pridelio.chessboard.AppFlow.fromMenu;
import static com.pridelio.chessboard.AppFlow.menu;
import static com.pridelio.chessboard.AppFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.pridelio.chessboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The contact screen, its asking mode, and the privacy choices. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    /** Opens the privacy screen, presses one of its buttons and hands its answer back. */
    static void privacy(ContactActivity contact, int button) {
        click(contact, R.id.b_contact_privacy);
        // The captured request supplies both the intent used to build the privacy screen and the
        // key that routes its result back.
        ShadowActivity.IntentForResult request = shadowOf(contact).getNextStartedActivityForResult();
        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class, request.intent).setup().get();
        // When privacy is opened from the plain contact screen, its data button is expected to be
        // visible.
        assertEquals(View.VISIBLE, privacy.findViewById(R.id.b_privacy_data).getVisibility());
        click(privacy, button);
        // Delivering the privacy screen's result code and result intent runs the contact screen's
        // result handling as if the privacy screen had closed.
        shadowOf(contact).receiveResult(request.intent, shadowOf(privacy).getResultCode(), shadowOf(privacy).getResultIntent());
    }

    @Test
    public void mailAndReviewOpenTheirAppsOrSayThereIsNone() {
        ContactActivity contact = fromMenu(R.id.b_contact, ContactActivity.class);
        click(contact, R.id.b_email_contact);
        Intent mail = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        click(contact, R.id.b_review);
        assertEquals("market://details?id=com.pridelio.chessboard",
                shadowOf(contact).getNextStartedActivity().getDataString());

        // With activity checks on, an intent that no app resolves can no longer be started. The
        // test then expects a toast for mail, and for review the Play Store web address, which
        // resolves once a fake browser is registered for it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(contact, R.id.b_email_contact);
        assertEquals("No e-mail app found.", ShadowToast.getTextOfLatestToast());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        Intent web = new Intent(Intent.ACTION_VIEW).setData(
                Uri.parse("https://play.google.com/store/apps/details?id=com.pridelio.chessboard"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        click(contact, R.id.b_review);
        assertEquals(web.getDataString(), shadowOf(contact).getNextStartedActivity().getDataString());
    }

    @Test
    public void privacyOpensThePolicyOrResetsTheConsent() {
        ContactActivity contact = fromMenu(R.id.b_contact, ContactActivity.class);
        privacy(contact, R.id.b_privacy_policy);
        Intent policy = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertTrue(policy.getDataString().startsWith("https://"));

        // The menu built by fromMenu still has its consent dialog showing, so answering it stores
        // a known status. The privacy data button then resets that status to UNKNOWN and the
        // contact screen finishes.
        ConsentInformation consent = ConsentInformation.getInstance(contact);
        answerConsent(1);
        assertEquals(ConsentStatus.NON_PERSONALIZED, consent.getConsentStatus());
        privacy(contact, R.id.b_privacy_data);
        assertEquals(ConsentStatus.UNKNOWN, consent.getConsentStatus());
        assertTrue(contact.isFinishing());
    }

    @Test
    public void askingModeShowsItsTextsHidesPrivacyAndLogsTheTapsWhenLeft() {
        // Three menu starts run first, so the menu built next is the fourth start and opens the
        // contact screen in asking mode as its next started activity.
        for (int start = 1; start < 4; start++) {
            menu();
        }
        MainActivity menu = menu();
        ActivityController<ContactActivity> controller =
                Robolectric.buildActivity(ContactActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        ContactActivity contact = controller.get();
        assertEquals("Enjoying Chessboard?", text(contact.getWindow().getDecorView(), R.id.tv_contact_title));
        assertEquals(View.INVISIBLE, contact.findViewById(R.id.b_contact_privacy).getVisibility());
        click(contact, R.id.b_email_contact);
        // The analytics log is read only after the screen is paused and stopped. The tapped mail
        // button is recorded as true and the untouched review button as false.
        controller.pause().stop();
        String event = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg;
        assertTrue(event.startsWith("asked_mr "));
        assertTrue(event.contains("sent_mail=true"));
        assertTrue(event.contains("left_review=false"));
    }
}
