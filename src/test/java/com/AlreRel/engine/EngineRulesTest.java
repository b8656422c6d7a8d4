/*
 * Checks two engine rules without any UI: how far AlarmEngine moves a repeating message's date,
 * and how DbEngine stores, changes, deletes and trims messages. Expected intervals are computed
 * with Joda-Time date arithmetic, so day, month and year lengths come out as the calendar has
 * them.
 */
package com.AlreRel.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.AlreRel.TestSupport.context;
import static com.AlreRel.TestSupport.minutesFromNow;
import static com.AlreRel.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules that sending rests on: repeat intervals and the message store. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

    /**
     * Builds a bare message with only a date and a repeat mode, which is all getRepeatInterval is
     * given here.
     */
    private static long interval(Date aDate, int aRepeat) {
        Message message = new Message();
        message.setSendingDate(aDate);
        message.setRepeatMode(aRepeat);
        return AlarmEngine.getRepeatInterval(message);
    }

    @Test
    public void repeatIntervalsStepToTheNextOccurrenceNotInThePast() {
        // The start is an hour ahead, so it is not in the past and each interval is exactly one
        // step of its mode.
        DateTime soon = new DateTime(minutesFromNow(60));
        assertEquals(soon.plusDays(1).getMillis() - soon.getMillis(), interval(soon.toDate(), Message.REPEAT_EVERY_DAY));
        assertEquals(soon.plusWeeks(1).getMillis() - soon.getMillis(), interval(soon.toDate(), Message.REPEAT_EVERY_WEEK));
        assertEquals(soon.plusWeeks(2).getMillis() - soon.getMillis(), interval(soon.toDate(), Message.REPEAT_EVERY_TWO_WEEKS));
        assertEquals(soon.plusMonths(1).getMillis() - soon.getMillis(), interval(soon.toDate(), Message.REPEAT_EVERY_MONTH));
        assertEquals(soon.plusYears(1).getMillis() - soon.getMillis(), interval(soon.toDate(), Message.REPEAT_EVERY_YEAR));

        // Weekly from ten days back: one week, then whole days to the first time not in the past.
        DateTime tenDaysBack = soon.minusDays(10);
        // Ten days back plus one week is still three days back, so three whole days follow and the
        // interval adds up to the ten days from the start to soon.
        assertEquals(soon.getMillis() - tenDaysBack.getMillis(),
                interval(tenDaysBack.toDate(), Message.REPEAT_EVERY_WEEK));
    }

    @Test
    public void dbEngineStoresUpdatesAndDeletesMessagesWithRecipients() {
        DbEngine db = new DbEngine(context()).open();
        Date date = minutesFromNow(5);
        // Two recipients, a weekly repeat and a 3600-second valid period, so each field can be
        // checked after reading the message back.
        long id = db.insertMessage(new Message(0, new ArrayList<>(Arrays.asList("111", "222")), "text",
                Message.REPEAT_EVERY_WEEK, 3600, date, Message.STATE_SCHEDULED));

        Message stored = db.getMessage(id);
        assertEquals(Arrays.asList("111", "222"), stored.getRecipients());
        assertEquals("text", stored.getMsgText());
        assertEquals(Message.REPEAT_EVERY_WEEK, stored.getRepeatMode());
        assertEquals(3600, stored.getValidPeriod());
        assertEquals(date, stored.getSendingDate());

        stored.setMsgText("changed");
        stored.setSendingStatus(Message.STATE_DISABLED);
        stored.setRecipients(new ArrayList<>(Arrays.asList("333")));
        // Text and status go through updateMessage, while the recipient list is written only by
        // the separate updateRecipients call.
        assertTrue(db.updateMessage(stored));
        db.updateRecipients(stored);
        Message updated = db.getMessage(id);
        assertEquals("changed", updated.getMsgText());
        assertEquals(Message.STATE_DISABLED, updated.getSendingStatus());
        assertEquals(Arrays.asList("333"), updated.getRecipients());

        assertTrue(db.deleteMessage(id));
        assertNull(db.getMessage(id));
        // Deleting the message also removes its recipients, and a second delete of the same id
        // returns false.
        assertTrue(db.getRecipients(id).isEmpty());
        assertFalse(db.deleteMessage(id));
        db.close();
    }

    @Test
    public void historyTrimKeepsTheNewestSentMessages() {
        long[] ids = new long[5];
        for (int i = 0; i < ids.length; i++)
            ids[i] = store("sent " + i, minutesFromNow(-60 + i), Message.STATE_FINISHED, "111");
        // The scheduled message is older than all of them, so a trim by date alone would take it
        // first; it must survive because only finished messages are trimmed.
        long scheduled = store("later", minutesFromNow(-100), Message.STATE_SCHEDULED, "111");
        DbEngine db = new DbEngine(context()).open();

        // 999 is Settings.STORE_ALL, so nothing is removed and all six messages remain.
        db.deleteBySendingStatus(Message.STATE_FINISHED, 999);
        assertEquals(6, db.getAllMessagesList().size());

        // A limit of 2 keeps the two newest finished messages; here date order and insert order
        // agree, so the test does not tell which of them the trim goes by.
        db.deleteBySendingStatus(Message.STATE_FINISHED, 2);
        for (int i = 0; i < 3; i++)
            assertNull(db.getMessage(ids[i]));
        assertEquals("sent 3", db.getMessage(ids[3]).getMsgText());
        assertEquals("sent 4", db.getMessage(ids[4]).getMsgText());
        assertEquals("later", db.getMessage(scheduled).getMsgText());
        db.close();
    }
}
