/*
 * Robolectric tests of the message list screen. Each test marks the wizard finished, stores
 * messages through TestSupport and builds MainActivity. It then checks which of the list and the
 * empty view is visible and what the rows show. The second test also checks that an UPDATE_ICONS
 * broadcast makes a list that is already open reload from storage.
 */
package com.AlreRel.gui;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.AlreRel.gui.wizard.WizardState;
import com.MessageInTime.R;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static com.AlreRel.TestSupport.minutesFromNow;
import static com.AlreRel.TestSupport.setWizardState;
import static com.AlreRel.TestSupport.store;
import static org.junit.Assert.assertEquals;

/** The list of stored messages. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before each test so the list opens without the first-run wizard that WizardTest drives
     * over it.
     */
    @Before
    public void finishWizard() {
        setWizardState(WizardState.Finished);
    }

    @Test
    public void listsStoredMessagesWithTextAndDateTime() {
        Date date = minutesFromNow(30);
        store("Hello there", date, 0, "5551234567");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the work queued on the main looper so the list is filled before its rows are
        // read.
        ShadowLooper.idleMainLooper();

        assertEquals("Scheduled messages", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = activity.findViewById(R.id.message_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(android.R.id.empty).getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Hello there", ((TextView) row.findViewById(R.id.message_text)).getText().toString());
        // The date cell joins the device's short date format and time format with three spaces.
        // The expected text is built the same way, so it matches any locale's formats.
        String expected = DateFormat.getDateFormat(activity).format(date) + "   "
                + DateFormat.getTimeFormat(activity).format(date);
        assertEquals(expected, ((TextView) row.findViewById(R.id.message_date)).getText().toString());
    }

    @Test
    public void showsEmptyViewWithoutMessagesAndReloadsOnUpdateIcons() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.message_list);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());

        store("Later", minutesFromNow(5), 0, "5551234567");
        // The message is stored after the activity is set up, so only this broadcast can make it
        // appear. Idling the looper delivers the broadcast and lets the reload finish.
        activity.sendBroadcast(new Intent("UPDATE_ICONS"));
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
