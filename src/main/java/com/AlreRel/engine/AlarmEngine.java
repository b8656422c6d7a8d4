/*
 * Arms and cancels exact wake-up alarms that broadcast to MessageSendRequestReceiver at a
 * message's sending time, and computes the gap to a repeating message's next send. The alarm
 * intent carries the message id as its data URI, so scheduling and cancelling the same message
 * reach the same PendingIntent. When a message has a valid period, scheduling also posts a delayed
 * TimerHandler message carrying the id, timed for the end of that period.
 */
package com.AlreRel.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.AlarmManagerCompat;

import java.util.Calendar;

import org.joda.time.DateTime;

@SuppressWarnings("unused")
public class AlarmEngine {

    private final Context iContext;
    private final AlarmManager iAlarmManager;


    @SuppressWarnings("deprecation")
    public AlarmEngine(@NonNull Context aContext) {
        iContext = aContext;
        iAlarmManager = getAlarmManager();
    }

    @NonNull
    private AlarmManager getAlarmManager() {
        return (AlarmManager) iContext.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * All alarms use request code 0, so the id in the data URI is what keeps each message's
     * PendingIntent distinct. FLAG_UPDATE_CURRENT reuses an existing one, so rescheduling replaces
     * the alarm instead of adding a second.
     */
    @NonNull
    private PendingIntent createPendingIntent(@NonNull Message aMessage) {
        Intent intent = new Intent(iContext, MessageSendRequestReceiver.class);
        intent.setData(Uri.parse(String.valueOf(aMessage.getId())));

        return PendingIntent.getBroadcast(iContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    //schedules an exact alarm for the message if its state allows it
    public void scheduleMessage(@NonNull Message aMsg) {
        if (aMsg.canSchedule()) {

            final PendingIntent pendingIntent = createPendingIntent(aMsg);
            long timeToSend = aMsg.getSendingDate().getTime();

            // RTC_WAKEUP fires at wall-clock time and wakes the device, and the idle-allowed
            // variant lets it fire while the device is dozing.
            AlarmManagerCompat.setExactAndAllowWhileIdle(iAlarmManager, AlarmManager.RTC_WAKEUP, timeToSend, pendingIntent);

            // A valid period of 0 means the message never expires, so no expiry handler is posted.
            if (aMsg.getValidPeriod() != Message.VALID_ALWAYS_VALUE)
                setHandlerOnValidPeriod(aMsg);

        }
    }

    /**
     * Moves the sending date forward by one repeat step, then by whole days until it is no longer
     * before now, and returns the gap in ms. Example: a daily message sent at 09:00, checked at
     * 08:00 the next day, gives 09:00 today, which is still ahead, so 86,400,000. REPEAT_NEVER and
     * unknown modes add no step.
     */
    public static long getRepeatInterval(
            @NonNull Message aMsg
    ) {
        DateTime timestamp = new DateTime(aMsg.getSendingDate().getTime());
        switch (aMsg.getRepeatMode()) {
            case Message.REPEAT_EVERY_DAY:
                timestamp = timestamp.plusDays(1);
                break;
            case Message.REPEAT_EVERY_WEEK:
                timestamp = timestamp.plusWeeks(1);
                break;
            case Message.REPEAT_EVERY_TWO_WEEKS:
                timestamp = timestamp.plusWeeks(2);
                break;
            case Message.REPEAT_EVERY_MONTH:
                timestamp = timestamp.plusMonths(1);
                break;
            case Message.REPEAT_EVERY_YEAR:
                timestamp = timestamp.plusYears(1);
                break;
        }
        return AlarmEngine.determineNextDate(timestamp).getMillis() - aMsg.getSendingDate().getTime();
    }

    /**
     * Rebuilds an intent that matches the one used when scheduling, so the alarm manager finds and
     * removes that alarm.
     */
    public void cancelScheduleMessage(@NonNull Message aMsg) {
        final PendingIntent pendingIntent = createPendingIntent(aMsg);
        iAlarmManager.cancel(pendingIntent);
    }

    /**
     * Returns the date unchanged when it is not before now. Otherwise it adds one day at a time,
     * so the time of day is kept.
     */
    @NonNull
    private static DateTime determineNextDate(
            DateTime aNewDate
    ) {
        DateTime currentTime = DateTime.now();
        while (aNewDate.getMillis() < currentTime.getMillis())
            aNewDate = aNewDate.plusDays(1);
        return aNewDate;
    }

    /**
     * The valid period is multiplied by 1000 here, so it is read as seconds. A new TimerHandler on
     * this context receives the message id in a bundle.
     */
    private void setHandlerOnValidPeriod(Message aMsg) {
        android.os.Message handlerMsg = new android.os.Message();
        Bundle bundle = new Bundle();
        bundle.putLong(TimerHandler.MSG_ID_KEY, aMsg.getId());
        handlerMsg.setData(bundle);

        TimerHandler handler = new TimerHandler(iContext);

        // getting valid period in miliseconds
        long validPeriodInMilis = aMsg.getValidPeriod() * 1000;

        // getting currently value in milliseconds
        long currentTime = Calendar.getInstance().getTimeInMillis();

        // date of sending in milliseconds
        long sendingTime = aMsg.getSendingDate().getTime();

        // Example with a 60 s period: sending 10 s ahead gives a delay of 10,000 + 60,000 = 70,000
        // ms; sending 20 s ago gives 60,000 - 20,000 = 40,000 ms; sending more than 60 s ago posts
        // nothing.
        long expiredTime = currentTime - sendingTime;
        if (expiredTime < 0) {
            /* means the sending time is still ahead
             so delay will be the difference
             between current time and sending time.
             For this difference we should add valid period.
              */
            long delayPeriod = sendingTime - currentTime + validPeriodInMilis;
            handler.sendMessageDelayed(handlerMsg, delayPeriod);
        } else if (expiredTime < validPeriodInMilis) {
            /*
            The sending time is passed. Handler should be executed at such time:
            T=valid period - (current time - time of sending)
            */
            long delayPeriod = validPeriodInMilis - expiredTime;
            handler.sendMessageDelayed(handlerMsg, delayPeriod);
        }
    }
}
