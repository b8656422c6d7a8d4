/*
 * Receives the SMS send result for the row id in the SENT_MSG_ID extra and updates that row.
 * Success marks it finished and, unless all history is kept, passes the configured history size to
 * a cleanup of finished rows. Radio-off, null-PDU and no-service errors schedule a copy one minute
 * later if the row is still in progress, and any other code marks it failed. UPDATE_ICONS is
 * broadcast only when the status changed, after the database is closed.
 */
package com.AlreRel.engine;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.telephony.SmsManager;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Message sent receiver. Gets the result and updates the message in the history table.
 * In case of unsuccessful send schedules retry.
 */
public final class MessageSentReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context aContext, Intent aIntent) {
    System.out.println("+MessageSentReceiver::onReceive: " + getResultCode());
    boolean updateIcons = false;
    long id = aIntent.getExtras().getLong(MessageSendRequestReceiver.SENT_MSG_ID);
    DbEngine dbEngine = new DbEngine(aContext);
    dbEngine.open();
    switch (getResultCode()) {
      case Activity.RESULT_OK:
        Settings settings = new Settings(aContext);
        dbEngine.setSendingStatus(id, Message.STATE_FINISHED);
        updateIcons = true;
        // Delete oldest messages if necessary  
        if (settings.getHistorySize() != Settings.STORE_ALL) {
          int size = settings.getHistorySize();
          dbEngine.deleteBySendingStatus(Message.STATE_FINISHED, size);
        }
        break;
        
      case SmsManager.RESULT_ERROR_RADIO_OFF:
      case SmsManager.RESULT_ERROR_NULL_PDU:
      case SmsManager.RESULT_ERROR_NO_SERVICE:
        Message message = dbEngine.getMessage(id);
        // A deleted row, or one no longer in progress, is not retried.
        if(message != null && message.getSendingStatus() == Message.STATE_SENDING_IN_PROGRESS){
          AlarmEngine alarmEngine = new AlarmEngine(aContext);
          retrySending(alarmEngine, message, Duration.standardMinutes(1));
        }
        break;
        
      default :
          dbEngine.setSendingStatus(id, Message.STATE_SENDING_FAILED);
          updateIcons = true;
    }
    dbEngine.close();
    if (updateIcons){
      Intent intent  = new Intent(MessageSendRequestReceiver.ACTION_UPDATE_ICONS);
      aContext.sendBroadcast(intent);
    }
    System.out.println("-MessageSentReceiver::onReceive");
  }

  private static void retrySending(@NonNull AlarmEngine aAlarmEngine, @NonNull Message aMessage, @NonNull Duration aRetryInterval) {
    final Message retryMessage = aMessage.makeCopy();
    // Seconds and milliseconds are dropped before the interval is added: at 10:15:42.300 with one
    // minute, the copy is due at 10:16:00.000.
    retryMessage.setSendingDate(DateTime.now().withSecondOfMinute(0).withMillisOfSecond(0).plus(aRetryInterval).toDate());
    aAlarmEngine.scheduleMessage(retryMessage);
  }
}
