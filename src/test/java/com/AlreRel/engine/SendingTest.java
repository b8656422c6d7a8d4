/*
 * Drives the send path end to end on Robolectric: messages are stored, scheduled through
 * AlarmEngine, and alarms, send results, valid-period timers and a boot broadcast are fired by
 * hand. The shadow alarm manager shows which alarms are set, the shadow SMS manager records the
 * last multipart send, and the database shows the status each step leaves. Every trigger is
 * followed by idling the main looper, because receivers and handlers run there.
 */
package com.AlreRel.engine;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.SmsManager;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import static com.AlreRel.TestSupport.context;
import static com.AlreRel.TestSupport.enableSms;
import static com.AlreRel.TestSupport.load;
import static com.AlreRel.TestSupport.minutesFromNow;
import static com.AlreRel.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sending at the alarm, the send result, the valid-period expiry and the reboot. */
@RunWith(RobolectricTestRunner.class)
public class SendingTest {

    private ShadowAlarmManager iAlarms;
    private ShadowSmsManager iSms;

    @Before
    public void setUp() {
        // The SMS service has to exist before SmsManager is used, and the last recorded send is
        // cleared so a test that expects no send sees none.
        enableSms();
        iAlarms = shadowOf(context().getSystemService(AlarmManager.class));
        iSms = shadowOf(SmsManager.getDefault());
        iSms.clearLastSentMultipartTextMessageParams();
    }

    private void schedule(long aId) {
        new AlarmEngine(context()).scheduleMessage(load(aId));
    }

    /**
     * Fires every alarm set so far, then idles so the receiver's work and anything it posts run.
     */
    private void fireAlarms() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : iAlarms.getScheduledAlarms())
            iAlarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
    }

    private void sendResult(int aResultCode) throws Exception {
        // Only the first sent intent of the last send is used, and the same one is sent again on
        // each call, reporting aResultCode the way the radio would.
        PendingIntent sent = iSms.getLastSentMultipartTextMessageParams().getSentIntents().get(0);
        sent.send(context(), aResultCode, null);
        ShadowLooper.idleMainLooper();
    }

    private boolean updateIconsSent() {
        // Looks through every broadcast the application has sent, not only the latest one.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (MessageSendRequestReceiver.ACTION_UPDATE_ICONS.equals(intent.getAction()))
                return true;
        return false;
    }

    @Test
    public void alarmSendsTheMessageToEachRecipient() {
        Date date = minutesFromNow(10);
        long id = store("Meeting at noon", date, Message.STATE_SCHEDULED, "5550001", "5550002");
        schedule(id);

        ShadowAlarmManager.ScheduledAlarm alarm = iAlarms.peekNextScheduledAlarm();
        // The alarm wakes the device at exactly the stored sending date.
        assertEquals(date.getTime(), alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        fireAlarms();

        ShadowSmsManager.TextMultipartParams params = iSms.getLastSentMultipartTextMessageParams();
        // The record keeps only the last send, so it holds the second recipient; the short text
        // goes out as a single part.
        assertEquals("5550002", params.getDestinationAddress());
        assertEquals(Arrays.asList("Meeting at noon"), params.getParts());
        // Between the send and its result the message is in progress.
        assertEquals(Message.STATE_SENDING_IN_PROGRESS, load(id).getSendingStatus());
        assertTrue(updateIconsSent());
    }

    @Test
    public void alarmSkipsUnsendableAndExpiresPastValidPeriod() {
        long sent = store("done", minutesFromNow(-5), Message.STATE_FINISHED, "5550001");
        long paused = store("paused", minutesFromNow(-5), Message.STATE_DISABLED, "5550001");
        // Dated 120 minutes back with a 3600-second valid period, this message's period ended 60
        // minutes ago.
        long expired = store("late", minutesFromNow(-120), Message.STATE_SCHEDULED, 0, 3600, "5550001");
        for (long id : new long[] {sent, paused, expired}) {
            // The receiver is reached directly, with the id as the intent's data in the form the
            // receiver reads it, so no alarm has to be set.
            Intent alarm = new Intent(context(), MessageSendRequestReceiver.class)
                    .setData(android.net.Uri.parse(String.valueOf(id)));
            context().sendBroadcast(alarm);
        }
        ShadowLooper.idleMainLooper();

        // None of the three is sent: finished and disabled ones keep their status, and the expired
        // one is marked valid-period-failed instead.
        assertNull(iSms.getLastSentMultipartTextMessageParams());
        assertEquals(Message.STATE_FINISHED, load(sent).getSendingStatus());
        assertEquals(Message.STATE_DISABLED, load(paused).getSendingStatus());
        assertEquals(Message.STATE_VALID_PERIOD_FAILED, load(expired).getSendingStatus());
    }

    @Test
    public void repeatingMessageIsSentAsCopyWhileOriginalMovesOn() {
        Date date = minutesFromNow(1);
        long id = store("Daily", date, Message.STATE_SCHEDULED, Message.REPEAT_EVERY_DAY, 0, "5550001");
        schedule(id);
        fireAlarms();

        Message original = load(id);
        // The original moves on by one calendar day and stays scheduled, while the send goes out
        // as a copy that keeps the old date.
        assertEquals(new DateTime(date).plusDays(1).toDate(), original.getSendingDate());
        assertEquals(Message.STATE_SCHEDULED, original.getSendingStatus());
        // The copy is expected under the next id, which holds because nothing else is inserted in
        // between.
        Message copy = load(id + 1);
        assertEquals("Daily", copy.getMsgText());
        assertEquals(date, copy.getSendingDate());
        assertEquals(Message.STATE_SENDING_IN_PROGRESS, copy.getSendingStatus());
        // The next alarm follows the original's new date.
        assertEquals(original.getSendingDate().getTime(), iAlarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void sentResultOkFinishesAndTrimsHistory() throws Exception {
        // Written with commit so the history size is stored before the send result reads it.
        new Settings(context()).setHistorySize(2, true);
        long oldest = store("old", minutesFromNow(-30), Message.STATE_FINISHED, "5550001");
        long older = store("older", minutesFromNow(-20), Message.STATE_FINISHED, "5550001");
        long id = store("new", minutesFromNow(1), Message.STATE_SCHEDULED, "5550001");
        schedule(id);
        fireAlarms();

        sendResult(Activity.RESULT_OK);

        assertEquals(Message.STATE_FINISHED, load(id).getSendingStatus());
        // After OK three finished messages exist and only the two newest stay, new and older;
        // oldest, dated 30 minutes back, is removed.
        assertNull(load(oldest));
        assertEquals("older", load(older).getMsgText());
        assertTrue(updateIconsSent());
    }

    @Test
    public void sentResultRadioOffRetriesNextMinuteOnlyAtStatus4AndOtherCodesFail() throws Exception {
        long id = store("retry", minutesFromNow(1), Message.STATE_SCHEDULED, "5550001");
        schedule(id);
        fireAlarms();

        sendResult(SmsManager.RESULT_ERROR_RADIO_OFF);
        // Start of the next whole minute: at 10:00:42.5 the floored minute is 10:00, and adding
        // one gives 10:01:00.000.
        long nextMinute = (System.currentTimeMillis() / 60000 + 1) * 60000;
        List<ShadowAlarmManager.ScheduledAlarm> alarms = iAlarms.getScheduledAlarms();
        assertEquals(1, alarms.size());
        // The minute may turn between the send result and this line, so one minute either way is
        // allowed; the next check shows the retry lands on a whole minute.
        assertTrue(Math.abs(alarms.get(0).getTriggerAtMs() - nextMinute) <= 60000);
        assertEquals(0, alarms.get(0).getTriggerAtMs() % 60000);
        // A radio-off result leaves the message in progress while it waits for the retry.
        assertEquals(Message.STATE_SENDING_IN_PROGRESS, load(id).getSendingStatus());

        new AlarmEngine(context()).cancelScheduleMessage(load(id));
        // With the alarm cancelled and the message disabled, a no-service result sets no new
        // alarm, so a retry is only set while the message is still in progress.
        new DbEngine(context()).open().setSendingStatus(id, Message.STATE_DISABLED);
        sendResult(SmsManager.RESULT_ERROR_NO_SERVICE);
        assertTrue(iAlarms.getScheduledAlarms().isEmpty());

        // A generic failure marks the message failed even though it was disabled.
        sendResult(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals(Message.STATE_SENDING_FAILED, load(id).getSendingStatus());
    }

    @Test
    public void validPeriodEndFailsUnsentMessageOnly() throws Exception {
        long now = System.currentTimeMillis();
        // Each message is due now with a 1-second valid period, so its period ends 1000 ms after
        // the stored date.
        long unsent = store("unsent", new Date(now), Message.STATE_SCHEDULED, 0, 1, "5550001");
        long finished = store("finished", new Date(now), Message.STATE_SCHEDULED, 0, 1, "5550001");
        long moved = store("moved", new Date(now), Message.STATE_SCHEDULED, 0, 1, "5550001");
        schedule(unsent);
        schedule(finished);
        schedule(moved);
        DbEngine db = new DbEngine(context()).open();
        // finished is marked sent meanwhile and moved gets a date an hour later, the two cases the
        // timer has to leave alone.
        db.setSendingStatus(finished, Message.STATE_FINISHED);
        Message later = db.getMessage(moved);
        later.setSendingDate(minutesFromNow(60));
        db.updateMessage(later);
        db.close();

        // The real clock must pass date + 1000 ms for the timer's check to hold, and the idle
        // advances the looper clock so the delayed timer messages run.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertEquals(Message.STATE_VALID_PERIOD_FAILED, load(unsent).getSendingStatus());
        assertEquals(Message.STATE_FINISHED, load(finished).getSendingStatus());
        assertEquals(Message.STATE_SCHEDULED, load(moved).getSendingStatus());
        // The timer cancels only the expired message's alarm, so the other two alarms remain.
        assertEquals(2, iAlarms.getScheduledAlarms().size());
        assertTrue(updateIconsSent());
    }

    @Test
    public void bootReschedulesOnlySchedulableMessages() {
        long scheduled = store("a", minutesFromNow(10), Message.STATE_SCHEDULED, "5550001");
        long sending = store("b", minutesFromNow(20), Message.STATE_SENDING_IN_PROGRESS, "5550001");
        store("c", minutesFromNow(30), Message.STATE_FINISHED, "5550001");
        store("d", minutesFromNow(40), Message.STATE_DISABLED, "5550001");
        store("e", minutesFromNow(50), Message.STATE_SENDING_FAILED, "5550001");
        store("f", minutesFromNow(60), Message.STATE_VALID_PERIOD_FAILED, "5550001");

        // Boot is simulated by broadcasting the system action; only the scheduled and in-progress
        // messages get alarms back, at their stored dates, and the other four statuses get none.
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        List<ShadowAlarmManager.ScheduledAlarm> alarms = iAlarms.getScheduledAlarms();
        assertEquals(2, alarms.size());
        assertEquals(load(scheduled).getSendingDate().getTime(), alarms.get(0).getTriggerAtMs());
        assertEquals(load(sending).getSendingDate().getTime(), alarms.get(1).getTriggerAtMs());
    }
}
