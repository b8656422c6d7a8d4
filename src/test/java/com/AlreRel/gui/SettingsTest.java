/*
 * Robolectric tests of the screens opened from the list's options menu, above all the history size
 * preference. Each test starts from a finished wizard and an open MainActivity. It opens a screen
 * by clicking a menu item and building the activity from the intent that click fired. It then
 * drives the preference row, its list dialog and the dialog that follows, and reads the result
 * back both from Settings and from the preference's value and summary. The view helpers walk the
 * view tree recursively to gather text or to find an edit field.
 */
package com.AlreRel.gui;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.AlreRel.engine.Message;
import com.AlreRel.engine.Settings;
import com.AlreRel.gui.wizard.WizardState;
import com.MessageInTime.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

/** The settings, about and help screens from the list's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The list activity, set up fresh before each test; every screen under test is opened from its
     * menu.
     */
    private MainActivity iList;

    @Before
    public void openList() {
        setWizardState(WizardState.Finished);
        iList = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Clicks the menu item and checks that it started exactly the expected activity class. It then
     * builds that activity from the very intent that was sent, so any extras carry over.
     */
    private <T extends Activity> T openFromMenu(int aItemId, Class<T> aScreen) {
        assertTrue(shadowOf(iList).clickMenuItem(aItemId));
        Intent intent = shadowOf(iList).getNextStartedActivity();
        assertEquals(aScreen.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(aScreen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * Finds the preference fragment that the settings screen placed in the content container, then
     * the list preference stored under the key HISTORY_SIZE.
     */
    private static ListPreference historyPreference(SettingsActivity aScreen) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                aScreen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return (ListPreference) fragment.findPreference("HISTORY_SIZE");
    }

    /** Taps the history size row and picks an entry of its list. */
    private static void pickEntry(SettingsActivity aScreen, int aEntry) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                aScreen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        RecyclerView list = fragment.getListView();
        // Clicks the first row of the preference list, which these tests use as the history size
        // row. Idling the looper lets its choice dialog appear before it is read.
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks by position; the same number is passed as position and id, and no item view is
        // needed.
        dialog.getListView().performItemClick(null, aEntry, aEntry);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pickingTenAfterConfirmationStoresItAndTrimsSentHistory() {
        // Twelve finished messages, each a minute newer than the last: i = 0 is 100 minutes ago
        // and i = 11 is 89 minutes ago. A history of ten therefore drops exactly the two oldest.
        long[] sent = new long[12];
        for (int i = 0; i < sent.length; i++)
            sent[i] = store("sent " + i, minutesFromNow(-100 + i), Message.STATE_FINISHED, "111");
        SettingsActivity screen = openFromMenu(R.id.action_open_settings, SettingsActivity.class);
        // Before any change, the summary says that every sent message is kept.
        assertEquals("All sent messages are kept", historyPreference(screen).getSummary().toString());

        // Entry 1 is the one these assertions show to mean ten. Choosing it opens a confirmation,
        // which the positive button accepts.
        pickEntry(screen, 1);
        clickLatestDialogButton(AlertDialog.BUTTON_POSITIVE);

        assertEquals(10, new Settings(context()).getHistorySize());
        assertEquals("10", historyPreference(screen).getSummary().toString());
        // With ten kept, sent[0] and sent[1], the two oldest, are deleted, while sent[2] survives.
        assertNull(load(sent[0]));
        assertNull(load(sent[1]));
        assertNotNull(load(sent[2]));
    }

    @Test
    public void noInTheConfirmationChangesNothing() {
        SettingsActivity screen = openFromMenu(R.id.action_open_settings, SettingsActivity.class);
        pickEntry(screen, 0);
        clickLatestDialogButton(AlertDialog.BUTTON_NEGATIVE);

        // Declining leaves the default in place: a stored size of 999 and a preference value of
        // "3".
        assertEquals(999, new Settings(context()).getHistorySize());
        assertEquals("3", historyPreference(screen).getValue());
    }

    @Test
    public void customSizeDialogTakesZeroTo999AndNeedsANumber() {
        // Stores 50 before the screen opens; the summary then shows the plain number.
        new Settings(context()).setHistorySize(50, true);
        SettingsActivity screen = openFromMenu(R.id.action_open_settings, SettingsActivity.class);
        assertEquals("50", historyPreference(screen).getSummary().toString());

        // Entry 4 opens a dialog with an edit field, prefilled with the current size, instead of
        // applying a fixed value.
        pickEntry(screen, 4);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        assertEquals("50", input.getText().toString());
        input.setText("");
        // An empty field disables the positive button, so a number is required.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Typed in pieces as a keyboard would. "25" plus "0" gives 250, but a further "0" would
        // make 2500, which is above 999. That last digit is refused, so the field stays at "250".
        input.append("25");
        input.append("0");
        input.append("0");
        assertEquals("250", input.getText().toString());
        // Replacing the first digit turns 250 into 150, which is in range and leaves the button
        // enabled.
        input.getText().replace(0, 1, "1");
        assertEquals("150", input.getText().toString());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        clickLatestDialogButton(AlertDialog.BUTTON_POSITIVE);

        // The accepted custom size is stored, the preference keeps entry "4" as its value, and the
        // summary shows the number.
        assertEquals(150, new Settings(context()).getHistorySize());
        assertEquals("4", historyPreference(screen).getValue());
        assertEquals("150", historyPreference(screen).getSummary().toString());
    }

    @Test
    public void aboutAndHelpShowTheirTextAndBackReturns() {
        AboutScreen about = openFromMenu(R.id.action_open_about, AboutScreen.class);
        String aboutText = textOf(about);
        // Passing the text as the message prints everything collected if the check fails.
        assertTrue(aboutText, aboutText.contains("Scheduled SMS") && aboutText.contains("1.0"));
        // Back on the about screen finishes it.
        about.onBackPressed();
        assertTrue(about.isFinishing());

        Help help = openFromMenu(R.id.action_open_help, Help.class);
        assertTrue(textOf(help).contains("scheduled"));
    }

    /**
     * Concatenates, with no separator, the text of every TextView under the content view, in
     * depth-first order.
     */
    private static String textOf(Activity aScreen) {
        StringBuilder text = new StringBuilder();
        collectText(aScreen.findViewById(android.R.id.content), text);
        return text.toString();
    }

    private static void collectText(View aView, StringBuilder aText) {
        if (aView instanceof TextView)
            aText.append(((TextView) aView).getText());
        if (aView instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++)
                collectText(((ViewGroup) aView).getChildAt(i), aText);
    }

    /**
     * Depth-first search that returns the first EditText it reaches, or null if the tree has none.
     */
    private static EditText findEditText(View aView) {
        if (aView instanceof EditText)
            return (EditText) aView;
        if (aView instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) aView).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
