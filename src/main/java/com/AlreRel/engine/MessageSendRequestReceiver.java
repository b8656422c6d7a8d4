/*
 * Handles a broadcast asking to send one stored message as SMS. The intent data carries the row
 * id, and the message must have a sendable status and an unexpired valid period. A repeating
 * message is duplicated: the copy is sent, and the original moves to its next date and is
 * rescheduled. The row being sent is marked in progress, UPDATE_ICONS is broadcast after each
 * status change, and SmsManager sends the text to each recipient with a pending intent that
 * reports back to MessageSentReceiver. If sending throws, a copy is rescheduled two seconds later.
 */
package com.AlreRel.engine;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Message send request receiver.
 * 
 */
public final class MessageSendRequestReceiver extends BroadcastReceiver {

  public static final String  ACTION_UPDATE_ICONS       = "UPDATE_ICONS";
  /**
   * Extra key under which the sent row id travels to MessageSentReceiver.
   */
  public static final String  SENT_MSG_ID               = "SENT_MSG_ID";

  /**
   * Retry send after this duration.
   */
  private static final Duration RETRY_DURATION             = Duration.standardSeconds(2);

  private AlarmEngine iAlarmEngine;

  
  private DbEngine            iDbEngine;

  @Override
  public void onReceive(Context aContext, Intent aIntent) {
    System.out.println("+MITService::onReceive");

    // Both engines are created for each broadcast, and the helpers below read these fields, so
    // they must be set and the database opened before any helper runs.
    iDbEngine = new DbEngine(aContext);
    iAlarmEngine = new AlarmEngine(aContext);

    try {
      iDbEngine.open();

      
      // Get rowId as URI's path (only id, not /id)
      Uri uri = aIntent.getData();
      // The data URI is expected to be only the decimal id; any other form throws
      // NumberFormatException before anything is written.
      long id = Long.parseLong(uri.toString()); 

      if (!canBeSent(id)) {
        notifyResult(aContext);
        return;
      }

      if (!isValid(id)) {
        iDbEngine.setSendingStatus(id, Message.STATE_VALID_PERIOD_FAILED);
        notifyResult(aContext);
        return;
      }

      Message msg = iDbEngine.getMessage(id);
      long sentIdValue = id;
      // A message already in progress is sent under its own id, without another copy or schedule
      // change. Example: with a one-day repeat interval, a message due at 09:00 has its copy sent
      // now and the original moved to 09:00 the next day.
      if (msg.getRepeatMode() != Message.REPEAT_NEVER && msg.getSendingStatus() != Message.STATE_SENDING_IN_PROGRESS) {
        sentIdValue = iDbEngine.makeMsgCopy(id);

        long interval = AlarmEngine.getRepeatInterval(msg);
        // Update original message
        long updatedTime = msg.getSendingDate().getTime() + interval;
        msg.setSendingDate(new Date(updatedTime));
        iDbEngine.updateMessage(msg);
        iAlarmEngine.scheduleMessage(msg);
      }

      iDbEngine.setSendingStatus(sentIdValue, Message.STATE_SENDING_IN_PROGRESS);
      notifyResult(aContext);
            
      String msgText = msg.getMsgText();
      if (msgText.length() == 0)
        msgText = " ";
      // Either exception leaves the row in progress, and a copy of the stored row is scheduled two
      // seconds from now instead.
      try {
        sendMessage(aContext, msg.getRecipients(), msgText, sentIdValue);
      }
      catch (SecurityException e) {
        retrySending(iDbEngine.getMessage(sentIdValue), RETRY_DURATION);
      }
      catch (NullPointerException e) {
        retrySending(iDbEngine.getMessage(sentIdValue), RETRY_DURATION);
      }
      
    }
    finally {
      iDbEngine.close();
      System.out.println("-MITService::onReceive");
    }
  }

  private void sendMessage(Context aContext, ArrayList<String> aRecipients, String aMsgText, long aMsgId) {
    
    // Create pendingIntent for MessageSentReceiver
    Intent intent = new Intent(aContext, MessageSentReceiver.class);
    // Distinct data for each id keeps the pending intents of different messages apart, because
    // request code 0 with FLAG_UPDATE_CURRENT would otherwise make them share one.
    intent.setData(Uri.parse(String.format(Locale.ENGLISH, "message:%d",  aMsgId )));
    intent.putExtra(SENT_MSG_ID, aMsgId);
    PendingIntent sentPI = PendingIntent.getBroadcast(aContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    
    SmsManager sm = SmsManager.getDefault();
    ArrayList<String> messageParts = sm.divideMessage(aMsgText);
    ArrayList<PendingIntent> arrayOfSendPI = new ArrayList<PendingIntent>();
    // One pending intent is given for all parts and for every recipient.
    arrayOfSendPI.add(sentPI);
    
    for (int i = 0; i < aRecipients.size(); i++)
      sm.sendMultipartTextMessage(aRecipients.get(i), null, messageParts, arrayOfSendPI, null);
  }
  

  /**
   * Check whether message can be sent.
   * 
   * @param aMsgId
   *          message id
   * @return true if message can be sent, false otherwise
   */
  private boolean canBeSent(long aMsgId) {
    boolean state = false;
    Message msg = iDbEngine.getMessage(aMsgId);
    if (msg != null) {
      // Only scheduled or in-progress rows qualify; a missing row or any other status yields
      // false.
      switch (msg.getSendingStatus()) {
      case Message.STATE_SCHEDULED:
      case Message.STATE_SENDING_IN_PROGRESS:
        state = true;
      }
    }
    return (state);
  }

  /**
   * Check validity of the message.
   * 
   * @param aMsgId
   *          message id
   * @return true if message is valid, false otherwise
   */
  private boolean isValid(long aMsgId) {
    boolean isValid = true;
    Message msg = iDbEngine.getMessage(aMsgId);
    Calendar currCalendar = Calendar.getInstance();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(msg.getSendingDate());
    int period = msg.getValidPeriod();
    // Expiry is the sending date plus the period in seconds. Example: sending date 10:00:00 and
    // period 3600 give a deadline of 11:00:00, so a check at 11:00:01 fails.
    if (period != Message.VALID_ALWAYS_VALUE) {
      calendar.add(Calendar.SECOND, period);
      if (calendar.getTimeInMillis() < currCalendar.getTimeInMillis())
        isValid = false;
    }
    return (isValid);
  }

  /**
   * Broadcasts UPDATE_ICONS with no extras so listeners can refresh.
   */
  private void notifyResult(Context aContext) {
    Intent intent  = new Intent(ACTION_UPDATE_ICONS);
    aContext.sendBroadcast(intent);
  }

  /**
   * Schedules a copy, not the row itself, due at now plus the interval, with no rounding.
   */
  private void retrySending(@NonNull Message aMessage, @NonNull Duration aRetryInterval) {
    Message retryMessage = aMessage.makeCopy();
    retryMessage.setSendingDate(DateTime.now().plus(aRetryInterval).toDate());
    iAlarmEngine.scheduleMessage(retryMessage);

  }
}
