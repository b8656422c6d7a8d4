/*
 * Robolectric tests that drive the first-run wizard across MainActivity and MessageActivity,
 * checking the state WizardManager reports after each step. The state is shared through
 * WizardManager and the wizard.prefs preferences, so a step reached in one activity is what the
 * next activity that is built sees. Wizard views are looked up through the window's decor view,
 * and a null lookup means the wizard is not shown. Some transitions complete only after background
 * work, so the tests poll with waitFor instead of asserting right after an action.
 */
package com.AlreRel.gui.wizard;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.AlreRel.gui.MainActivity;
import com.AlreRel.gui.MessageActivity;
import com.MessageInTime.R;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import static com.AlreRel.TestSupport.clickLatestDialogButton;
import static com.AlreRel.TestSupport.context;
import static com.AlreRel.TestSupport.enableSms;
import static com.AlreRel.TestSupport.minutesFromNow;
import static com.AlreRel.TestSupport.setWizardState;
import static com.AlreRel.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first-run wizard over the list and the composer. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    /**
     * Runs TestSupport.enableSms before each test; the first test relies on a send going through
     * the SMS manager's shadow.
     */
    @Before
    public void setUp() {
        enableSms();
    }

    /**
     * Asks WizardManager anew on each call, so assertions see whatever the activities last stored.
     */
    private static WizardState state() {
        return WizardManager.from(context()).getCurrentState();
    }

    private static View wizardView(Activity aActivity, int aId) {
        return aActivity.getWindow().getDecorView().findViewById(aId);
    }

    private static String wizardText(Activity aActivity) {
        return ((TextView) wizardView(aActivity, R.id.wizard_message_text)).getText().toString();
    }

    /**
     * Clicks, then drains the main looper so the wizard's reaction is applied before the next
     * check.
     */
    private static void click(Activity aActivity, int aId) {
        wizardView(aActivity, aId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Appends to the field's existing text rather than replacing it, then lets text watchers'
     * follow-up work run.
     */
    private static void type(EditText aField, String aText) {
        aField.getText().append(aText);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper while background work (the wizard's timers) goes on, up to 15 s. */
    private static void waitFor(BooleanSupplier aCondition) throws InterruptedException {
        // At most 150 rounds of 100 ms each make up the 15 s limit. The final assertion fails the
        // test if the condition still does not hold.
        for (int i = 0; i < 150 && !aCondition.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(aCondition.getAsBoolean());
    }

    /**
     * Tapping the floating button only fires an intent, so the composer is built from that intent,
     * as the system would build it.
     */
    private static MessageActivity openComposer(MainActivity aList) {
        aList.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(aList).getNextStartedActivity();
        MessageActivity composer = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return composer;
    }

    private static void answerPermissions(MainActivity aList, int aAnswer) throws InterruptedException {
        // The permission request does not arrive at once, so the helper waits for it. It then
        // checks that exactly SEND_SMS and READ_PHONE_STATE were asked for, in that order.
        waitFor(() -> shadowOf(aList).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(aList).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(request.requestedPermissions));
        if (aAnswer == PackageManager.PERMISSION_GRANTED)
            shadowOf(aList.getApplication()).grantPermissions(request.requestedPermissions);
        int[] answers = new int[request.requestedPermissions.length];
        Arrays.fill(answers, aAnswer);
        // Every permission gets the same answer, delivered straight to the activity's result
        // callback with the request's own code.
        aList.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstMessageIsComposedSavedAndSentThroughTheWizard() throws Exception {
        MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // With no stored state, a first launch starts the wizard at CreateNewMessage on the list.
        assertEquals(WizardState.CreateNewMessage, state());
        assertTrue(wizardText(list).startsWith("Welcome!"));

        MessageActivity composer = openComposer(list);
        assertEquals(WizardState.EnterMessageText, state());
        type(composer.findViewById(R.id.message_text_edt), "First");
        click(composer, R.id.wizard_continue_button);

        // The date step is passed without choosing a date; the picker is disabled while this step
        // is shown.
        assertEquals(WizardState.EnterDateTime, state());
        assertFalse(composer.findViewById(R.id.send_message_date_picker).isEnabled());
        click(composer, R.id.wizard_continue_button);

        assertEquals(WizardState.EnterRecipients, state());
        // Continue stays disabled until a recipient is entered. The number is typed followed by a
        // comma before Continue becomes enabled.
        assertFalse(wizardView(composer, R.id.wizard_continue_button).isEnabled());
        type(composer.findViewById(R.id.message_recipients_input), "5551234567,");
        assertTrue(wizardView(composer, R.id.wizard_continue_button).isEnabled());
        click(composer, R.id.wizard_continue_button);

        assertEquals(WizardState.SaveAndScheduleMessage, state());
        assertEquals("Save the message to schedule it.", wizardText(composer));
        assertTrue(shadowOf(composer).clickMenuItem(R.id.action_save_message));
        ShadowLooper.idleMainLooper();
        // Saving from the menu finishes the composer and moves the wizard on to the permission
        // step.
        assertTrue(composer.isFinishing());
        assertEquals(WizardState.RequestPermissions, state());

        // Back on the list; the message goes out at its alarm and the radio reports success.
        list = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fires the next scheduled alarm to send the message now. The first sent-intent of the
        // last multipart send is then fired with RESULT_OK to report success.
        ShadowAlarmManager alarms = shadowOf(context().getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        sms.getLastSentMultipartTextMessageParams().getSentIntents().get(0).send(context(), Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        // After the successful send and the granted permissions, the wizard moves on to
        // Congratulations. That can happen after a delay, so the test waits for the state and then
        // for the overlay.
        answerPermissions(list, PackageManager.PERMISSION_GRANTED);
        waitFor(() -> state() == WizardState.Congratulations);
        // A copy that the lambda can capture, since list was reassigned above and so is not
        // effectively final.
        MainActivity shown = list;
        waitFor(() -> wizardView(shown, R.id.wizard_message_text) != null);
        assertEquals("Congratulations! Your first message has been sent.", wizardText(list));
        click(list, R.id.wizard_continue_button);

        // The last Continue finishes the wizard and removes its overlay.
        assertEquals(WizardState.Finished, state());
        assertNull(wizardView(list, R.id.wizard_message_text));
    }

    @Test
    public void deniedPermissionsLeadToTheRevokedStep() throws Exception {
        // A stored pending message plus the permission step set up a user who has saved a message
        // and must now answer the request.
        store("Waiting", minutesFromNow(5), 0, "5551234567");
        setWizardState(WizardState.RequestPermissions);
        MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();

        answerPermissions(list, PackageManager.PERMISSION_DENIED);
        waitFor(() -> state() == WizardState.RevokedPermissions);
        waitFor(() -> wizardView(list, R.id.wizard_permissions_button) != null);

        // The permissions button opens the system's application details settings, with the app's
        // package as the intent data.
        click(list, R.id.wizard_permissions_button);
        Intent settings = shadowOf(list.getApplication()).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.mobileffort.alrerel", settings.getData().toString());

        // Continue from the revoked step ends the wizard.
        click(list, R.id.wizard_continue_button);
        assertEquals(WizardState.Finished, state());
    }

    @Test
    public void backStepsBackWithinTheComposerOnly() {
        MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageActivity composer = openComposer(list);
        type(composer.findViewById(R.id.message_text_edt), "x");
        click(composer, R.id.wizard_continue_button);
        assertEquals(WizardState.EnterDateTime, state());

        // Back from the date step returns to the text step and keeps the composer open.
        composer.onBackPressed();
        assertEquals(WizardState.EnterMessageText, state());
        assertFalse(composer.isFinishing());

        // The composer cannot step back to the list's step: Back leaves the wizard where it is.
        composer.onBackPressed();
        assertEquals(WizardState.EnterMessageText, state());

        // A composer step shown on the list starts again at its own step.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Building a new list while the state is a composer step resets it to CreateNewMessage.
        // The reset is persisted as the enum's ordinal under wizard_state in wizard.prefs.
        assertEquals(WizardState.CreateNewMessage, state());
        assertEquals(WizardState.CreateNewMessage.ordinal(), context()
                .getSharedPreferences("wizard.prefs", Context.MODE_PRIVATE).getInt("wizard_state", -1));
    }

    @Test
    public void skipAsksFirstThenFinishesForGood() {
        MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageActivity composer = openComposer(list);

        // Skip first asks for confirmation, and the negative button keeps the current step.
        click(composer, R.id.wizard_skip_button);
        clickLatestDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(WizardState.EnterMessageText, state());

        click(composer, R.id.wizard_skip_button);
        // The positive button ends the wizard, closes the composer and hides the overlay.
        clickLatestDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(WizardState.Finished, state());
        assertTrue(composer.isFinishing());
        assertNull(wizardView(composer, R.id.wizard_message_text));

        // A newly built list shows no wizard, so the finished state was persisted.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(wizardView(restarted, R.id.wizard_message_text));
    }
}
