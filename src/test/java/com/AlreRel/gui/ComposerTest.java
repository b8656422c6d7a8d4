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
import android.widget.TextView;

import com.AlreRel.engine.Message;
import com.AlreRel.gui.wizard.WizardState;
import com.MessageInTime.R;
import com.android.ex.chips.RecipientEditTextView;

import java.util.Arrays;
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

import static com.AlreRel.TestSupport.context;
import static com.AlreRel.TestSupport.load;
import static com.AlreRel.TestSupport.setWizardState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2 to J5: composing, advanced options, stored messages and the row menu, from the list. */
@RunWith(RobolectricTestRunner.class)
public class ComposerTest {

    private ActivityController<MainActivity> iListController;
    private MainActivity iList;

    @Before
    public void openList() {
        setWizardState(WizardState.Finished);
        iListController = Robolectric.buildActivity(MainActivity.class).setup();
        iList = iListController.get();
    }

    private MessageActivity startComposer() {
        Intent intent = shadowOf(iList).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
        iListController.pause();
        MessageActivity composer = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return composer;
    }

    private static void type(EditText aField, String aText) {
        aField.requestFocus();
        aField.getText().append(aText);
        ShadowLooper.idleMainLooper();
    }

    private static void grantAskedPermissions(MessageActivity aComposer, String... aExpected) {
        ShadowActivity.PermissionsRequest request = shadowOf(aComposer).getLastRequestedPermission();
        assertEquals(Arrays.asList(aExpected), Arrays.asList(request.requestedPermissions));
        shadowOf(aComposer.getApplication()).grantPermissions(aExpected);
        int[] granted = new int[aExpected.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        aComposer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newMessageIsSavedScheduledAndListed() {
        iList.findViewById(R.id.fab).performClick();
        MessageActivity composer = startComposer();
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
        datePicker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(shadowOf(composer).clickMenuItem(R.id.action_save_message));
        ShadowLooper.idleMainLooper();
        grantAskedPermissions(composer, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);

        assertTrue(composer.isFinishing());
        List<Message> stored = new com.AlreRel.engine.DbEngine(context()).open().getAllMessagesList();
        assertEquals(1, stored.size());
        assertEquals("Hello", stored.get(0).getMsgText());
        assertEquals(Arrays.asList("5551234567"), stored.get(0).getRecipients());
        ShadowAlarmManager alarms = shadowOf(context().getSystemService(AlarmManager.class));
        assertEquals(stored.get(0).getSendingDate().getTime(), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        iListController.resume();
        RecyclerView list = iList.findViewById(R.id.message_list);
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
