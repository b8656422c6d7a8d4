/*
 * Tests the message composer and the list's row menu through the real activities. MainActivity is
 * built before each test, and each composer is started from the intent the list fires, as a tap
 * would start it. Messages are either entered through the UI or stored straight into the database,
 * and the stored row, its status and the alarms then show what each action did. After every click
 * the main looper is idled so posted work, dialogs and fragments settle before the checks.
 */
package com.AlreRel.gui;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.AlreRel.engine.AlarmEngine;
import com.AlreRel.engine.DbEngine;
import com.AlreRel.engine.Message;
import com.AlreRel.gui.wizard.WizardState;
import com.MessageInTime.R;
import com.android.ex.chips.RecipientEditTextView;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.AlreRel.TestSupport.clickLatestDialogButton;
import static com.AlreRel.TestSupport.context;
import static com.AlreRel.TestSupport.load;
import static com.AlreRel.TestSupport.minutesFromNow;
import static com.AlreRel.TestSupport.setWizardState;
import static com.AlreRel.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Composing, advanced options, stored messages and the row menu, from the list. */
@RunWith(RobolectricTestRunner.class)
public class ComposerTest {

    private ActivityController<MainActivity> iListController;
    private MainActivity iList;

    @Before
    public void openList() {
        // The wizard step is stored as finished before the list is built, so the list starts
        // without the wizard.
        setWizardState(WizardState.Finished);
        iListController = Robolectric.buildActivity(MainActivity.class).setup();
        iList = iListController.get();
    }

    private MessageActivity startComposer() {
        // The composer is built from the very intent the list started, so it gets whatever extras
        // the list put in; the class check fails the test if the list opened some other screen.
        Intent intent = shadowOf(iList).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
        MessageActivity composer = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return composer;
    }

    private static void type(EditText aField, String aText) {
        // Focus comes first and the text is appended, so the field's listeners see typing; in the
        // recipient field a trailing comma closes the number into one chip.
        aField.requestFocus();
        aField.getText().append(aText);
        ShadowLooper.idleMainLooper();
    }

    private static void grantAskedPermissions(MessageActivity aComposer, String... aExpected) {
        ShadowActivity.PermissionsRequest request = shadowOf(aComposer).getLastRequestedPermission();
        // The request must name exactly these permissions, in this order.
        assertEquals(Arrays.asList(aExpected), Arrays.asList(request.requestedPermissions));
        shadowOf(aComposer.getApplication()).grantPermissions(aExpected);
        int[] granted = new int[aExpected.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The result callback is called directly with every permission granted, as the user's
        // answer would arrive, and the shadow application is granted them too so later permission
        // checks pass.
        aComposer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newMessageIsSavedScheduledAndListed() {
        iList.findViewById(R.id.fab).performClick();
        MessageActivity composer = startComposer();
        // A composer opened from the fab carries the new-message title.
        assertEquals("New message", composer.getTitle().toString());

        RecipientEditTextView recipients = composer.findViewById(R.id.message_recipients_input);
        type(recipients, "5551234567,");
        assertEquals(1, recipients.getRecipients().length);
        EditText text = composer.findViewById(R.id.message_text_edt);
        type(text, "Hello");
        assertEquals("155/1", ((TextView) composer.findViewById(R.id.textinput_counter)).getText().toString());

        composer.findViewById(R.id.send_message_date_picker).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment datePicker = (DialogFragment) composer.getFragmentManager().findFragmentByTag("MessageDatePickerDialog");
        assertNotNull(datePicker);
        // OK on the date dialog accepts the date it offers, which the save then accepts as not in
        // the past.
        datePicker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(shadowOf(composer).clickMenuItem(R.id.action_save_message));
        ShadowLooper.idleMainLooper();
        // Saving asks for the SMS and phone-state permissions, and once the grant arrives the
        // composer stores the message, sets its alarm and finishes.
        grantAskedPermissions(composer, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);

        assertTrue(composer.isFinishing());
        List<Message> stored = new DbEngine(context()).open().getAllMessagesList();
        assertEquals(1, stored.size());
        assertEquals("Hello", stored.get(0).getMsgText());
        assertEquals(Arrays.asList("5551234567"), stored.get(0).getRecipients());
        ShadowAlarmManager alarms = shadowOf(context().getSystemService(AlarmManager.class));
        assertEquals(stored.get(0).getSendingDate().getTime(), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Pausing and resuming the list makes it read the database again, and the new message
        // shows as one row.
        iListController.pause().resume();
        RecyclerView list = iList.findViewById(R.id.message_list);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    private MessageActivity openRow(int aPosition) {
        // The same reload is needed because store writes to the database after the list was built.
        iListController.pause().resume();
        ShadowLooper.idleMainLooper();
        RecyclerView list = iList.findViewById(R.id.message_list);
        // The row view is looked up by adapter position, so the row has to be laid out already.
        list.getLayoutManager().findViewByPosition(aPosition).performClick();
        return startComposer();
    }

    private static void save(MessageActivity aComposer) {
        assertTrue(shadowOf(aComposer).clickMenuItem(R.id.action_save_message));
        ShadowLooper.idleMainLooper();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf(context().getSystemService(AlarmManager.class));
    }

    private static String error(MessageActivity aComposer, int aLayoutId) {
        CharSequence error = ((TextInputLayout) aComposer.findViewById(aLayoutId)).getError();
        // TextInputLayout returns null when no error is shown, which maps to a null string here.
        return error == null ? null : error.toString();
    }

    @Test
    public void saveValidatesTimeAndRecipients() {
        // No recipients and a time five minutes back on a disabled message, so all three checks
        // fail at once.
        long id = store("Past", minutesFromNow(-5), Message.STATE_DISABLED);
        MessageActivity composer = openRow(0);
        save(composer);

        assertEquals("The time is in the past", error(composer, R.id.send_message_time_picker_layout));
        assertEquals("The date is in the past", error(composer, R.id.send_message_date_picker_layout));
        assertEquals("Enter at least one recipient", error(composer, R.id.message_recipients_input_layout));
        // A failed check keeps the composer open and leaves the stored status as it was.
        assertFalse(composer.isFinishing());
        assertEquals(Message.STATE_DISABLED, load(id).getSendingStatus());
    }

    @Test
    public void shortNumberAsksBeforeSaving() {
        iList.findViewById(R.id.fab).performClick();
        MessageActivity composer = startComposer();
        // A number this short makes save ask for confirmation first.
        type(composer.findViewById(R.id.message_recipients_input), "12345,");
        save(composer);

        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Declining goes back to editing without asking for the SMS permission.
        assertFalse(Arrays.asList(shadowOf(composer).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.SEND_SMS));

        save(composer);
        // Confirming goes on to the permission request and the save.
        clickLatestDialogButton(AlertDialog.BUTTON_POSITIVE);
        grantAskedPermissions(composer, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        assertTrue(composer.isFinishing());
    }

    @Test
    public void advancedOptionsAreSavedWithTheMessage() {
        iList.findViewById(R.id.fab).performClick();
        MessageActivity composer = startComposer();
        View advanced = composer.findViewById(R.id.advanced_mode_layout);
        // Advanced options stay hidden until chosen from the menu.
        assertEquals(View.GONE, advanced.getVisibility());
        assertTrue(shadowOf(composer).clickMenuItem(R.id.action_switch_to_advanced_mode));
        assertEquals(View.VISIBLE, advanced.getVisibility());

        type(composer.findViewById(R.id.message_recipients_input), "5551234567,");
        Spinner repeat = composer.findViewById(R.id.send_message_repeat_spinner);
        assertEquals(6, repeat.getCount());
        // The repeat mode constant is used as the spinner position, so the test relies on the
        // spinner's entries being in constant order.
        repeat.setSelection(Message.REPEAT_EVERY_WEEK);
        Spinner validPeriod = composer.findViewById(R.id.send_message_valid_period_spinner);
        // Position 5 is the entry that opens the custom valid-period dialog, found below by its
        // tag.
        validPeriod.setSelection(5);
        ShadowLooper.idleMainLooper();

        DialogFragment periodDialog = (DialogFragment) composer.getFragmentManager()
                .findFragmentByTag("MessageCustomValidPeriodDialog");
        RadialPickerLayout picker = periodDialog.getDialog().findViewById(
                com.wdullaer.materialdatetimepicker.R.id.mdtp_time_picker);
        picker.setTime(new Timepoint(1, 30, 0));
        periodDialog.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        ShadowLooper.idleMainLooper();
        // 1 hour 30 minutes shows as 01:30 and is stored in seconds: 1 × 3600 + 30 × 60 = 5400.
        assertEquals("01:30", validPeriod.getSelectedItem().toString());

        save(composer);
        grantAskedPermissions(composer, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        Message stored = new DbEngine(context()).open().getAllMessagesList().get(0);
        assertEquals(Message.REPEAT_EVERY_WEEK, stored.getRepeatMode());
        assertEquals(5400, stored.getValidPeriod());

        assertTrue(shadowOf(composer).clickMenuItem(R.id.action_switch_to_simple_mode));
        // Switching back to simple mode hides the options again, even after the save.
        assertEquals(View.GONE, advanced.getVisibility());
    }

    @Test
    public void storedMessageOpensWithAlarmOffAndSaveUpdatesIt() {
        Date date = minutesFromNow(30);
        long id = store("Failed once", date, Message.STATE_SENDING_FAILED, "5550001001", "5550002002");
        // An alarm is set first so the test can see that opening the failed message cancels it.
        new AlarmEngine(context()).scheduleMessage(load(id).makeCopy());
        MessageActivity composer = openRow(0);

        assertEquals("Message", composer.getTitle().toString());
        EditText text = composer.findViewById(R.id.message_text_edt);
        assertEquals("Failed once", text.getText().toString());
        RecipientEditTextView recipients = composer.findViewById(R.id.message_recipients_input);
        assertEquals(2, recipients.getRecipients().length);
        // Opening a stored message leaves no alarm set while it is being edited.
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        text.setText("Second try");
        save(composer);
        grantAskedPermissions(composer, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);

        Message stored = load(id);
        assertEquals("Second try", stored.getMsgText());
        // Saving updates the same row, makes it scheduled again, keeps both recipients and sets
        // the alarm for its unchanged date.
        assertEquals(Message.STATE_SCHEDULED, stored.getSendingStatus());
        assertEquals(Arrays.asList("5550001001", "5550002002"), stored.getRecipients());
        assertEquals(date.getTime(), alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void sentAndSendingMessagesAreReadOnly() {
        // Finished and in-progress messages are checked in one loop; each is deleted at the end so
        // the next one is row 0.
        for (int status : new int[] {Message.STATE_FINISHED, Message.STATE_SENDING_IN_PROGRESS}) {
            long id = store("Sent text", minutesFromNow(-5), status, "5550001001");
            MessageActivity composer = openRow(0);
            // A read-only message has no save item, shows its text in a plain text view and locks
            // the date picker.
            assertFalse(shadowOf(composer).getOptionsMenu().findItem(R.id.action_save_message).isVisible());
            assertEquals("Sent text", ((TextView) composer.findViewById(R.id.message_text_txt)).getText().toString());
            assertEquals(View.VISIBLE, composer.findViewById(R.id.message_not_editable_text_layout).getVisibility());
            assertFalse(composer.findViewById(R.id.send_message_date_picker).isEnabled());
            composer.onBackPressed();
            // Back closes it without asking, since nothing could be changed, and the status stays
            // as stored.
            assertTrue(composer.isFinishing());
            assertEquals(status, load(id).getSendingStatus());
            new DbEngine(context()).open().deleteMessage(id);
        }
    }

    @Test
    public void backWithChangesAsksDiscardOrEdit() {
        Date date = minutesFromNow(30);
        long id = store("Draft", date, Message.STATE_SCHEDULED, "5550001001");
        MessageActivity composer = openRow(0);
        type(composer.findViewById(R.id.message_text_edt), " more");

        composer.onBackPressed();
        // The negative button keeps the composer open with the edit in place.
        clickLatestDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(composer.isFinishing());

        composer.onBackPressed();
        // The positive button discards the edit: the stored text stays and an alarm is set again
        // for the stored date.
        clickLatestDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(composer.isFinishing());
        assertEquals("Draft", load(id).getMsgText());
        assertEquals(date.getTime(), alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void backWithoutChangesReschedulesOrPausesWhenTimeHasPassed() {
        Date future = minutesFromNow(30);
        long later = store("Later", future, Message.STATE_SCHEDULED, "5550001001");
        long past = store("Missed", minutesFromNow(-30), Message.STATE_SCHEDULED, "5550001001");

        MessageActivity composer = openRow(0);
        // Switching mode alone is not a change, so back closes at once without a dialog and the
        // future message's alarm is set.
        assertTrue(shadowOf(composer).clickMenuItem(R.id.action_switch_to_advanced_mode));
        ShadowLooper.idleMainLooper();
        composer.onBackPressed();
        assertTrue(composer.isFinishing());
        assertEquals(future.getTime(), alarms().peekNextScheduledAlarm().getTriggerAtMs());

        composer = openRow(1);
        // Here row 1 holds the message whose time has passed; backing out pauses it instead of
        // setting an alarm, so the one alarm is still the future message's.
        composer.onBackPressed();
        assertEquals(Message.STATE_DISABLED, load(past).getSendingStatus());
        assertEquals(Message.STATE_SCHEDULED, load(later).getSendingStatus());
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(future.getTime(), alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void composerKeepsItsStateAcrossRecreation() {
        iList.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(iList).getNextStartedActivity();
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class, intent).setup();
        MessageActivity composer = controller.get();
        assertTrue(shadowOf(composer).clickMenuItem(R.id.action_switch_to_advanced_mode));
        type(composer.findViewById(R.id.message_recipients_input), "5551234567,");
        type(composer.findViewById(R.id.message_text_edt), "Kept");

        // recreate destroys the activity and builds it again from its saved state, as a rotation
        // does.
        composer = controller.recreate().get();
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, composer.findViewById(R.id.advanced_mode_layout).getVisibility());
        assertEquals(1, ((RecipientEditTextView) composer.findViewById(R.id.message_recipients_input)).getRecipients().length);
        assertEquals("Kept", ((EditText) composer.findViewById(R.id.message_text_edt)).getText().toString());
        composer.onBackPressed();
        // The kept edits still count as changes, so back asks first.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private android.app.AlertDialog longPressRow(int aPosition) {
        iListController.pause().resume();
        ShadowLooper.idleMainLooper();
        RecyclerView list = iList.findViewById(R.id.message_list);
        list.getLayoutManager().findViewByPosition(aPosition).performLongClick();
        ShadowLooper.idleMainLooper();
        // The row menu is a platform AlertDialog, not the support-library one the composer's
        // dialogs use.
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(android.app.AlertDialog aMenu) {
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < aMenu.getListView().getCount(); i++)
            titles.add(aMenu.getListView().getItemAtPosition(i).toString());
        return titles;
    }

    private static void choose(android.app.AlertDialog aMenu, String aTitle) {
        int position = items(aMenu).indexOf(aTitle);
        // The item is clicked by its position in the list, with no row view; a title that is not
        // in the menu gives position -1.
        aMenu.getListView().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rowMenuPausesStartsAndDeletes() {
        long id = store("Row", minutesFromNow(30), Message.STATE_SCHEDULED, "5550001001");

        android.app.AlertDialog menu = longPressRow(0);
        // A scheduled message offers Pause and Delete.
        assertEquals(Arrays.asList("Pause", "Delete"), items(menu));
        choose(menu, "Pause");
        assertEquals(Message.STATE_DISABLED, load(id).getSendingStatus());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        menu = longPressRow(0);
        // Once paused it offers Start instead, and starting schedules it again with one alarm.
        assertEquals(Arrays.asList("Start", "Delete"), items(menu));
        choose(menu, "Start");
        assertEquals(Message.STATE_SCHEDULED, load(id).getSendingStatus());
        assertEquals(1, alarms().getScheduledAlarms().size());

        choose(longPressRow(0), "Delete");
        assertNull(load(id));
        assertTrue(new DbEngine(context()).open().getRecipients(id).isEmpty());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // Delete removes the message, its recipients and its alarm, and the list then shows its
        // empty view.
        assertEquals(View.VISIBLE, iList.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void rowMenuOfOtherStatusesOnlyDeletes() {
        store("Sent", minutesFromNow(-30), Message.STATE_FINISHED, "5550001001");
        // A finished message offers only Delete.
        assertEquals(Arrays.asList("Delete"), items(longPressRow(0)));
    }
}
