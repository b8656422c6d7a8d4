/*
 * Sends one scheduled SMS per start command, found by a message id carried in the intent's data
 * URI. Each start checks registration first, then the message's stored status and its validity
 * window in DbEngine. It records the outcome there and broadcasts ACTION_UPDATE_ICONS. A repeating
 * message is split: a copy is sent now, while the original is moved forward by its repeat interval
 * and rescheduled through AlarmEngine. The send result comes back as an ACTION_SMS_SENT broadcast
 * that carries the id of the message actually sent.
 */
package com.AlreRel.engine;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.SmsManager;

import com.mobileffort.registration.lib.RegistrationEngine;
import com.mobileffort.registration.lib.RegistrationStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MessageEngine extends Service
{
  public static final String SENT_MSG_ID = "SENT_MSG_ID";
  public static final String ACTION_SMS_SENT = "ACTION_SMS_SENT";
  public static final String ACTION_UPDATE_ICONS = "UPDATE_ICONS";


  /**
   * Written on each accepted start before sendMessage reads it.
   */
  int iStartId;
  /**
   * Opened in onCreate and closed in onDestroy; every status read and write in this service goes
   * through it.
   */
  private DbEngine iDbEngine;
  private AlarmEngine iAlarmEngine;

  @Override
  public void onCreate()
  {
    System.out.println("+MITService::onCreate");
    iDbEngine = new DbEngine(new ContextWrapper(this));
    iDbEngine.open();
    iAlarmEngine = new AlarmEngine(new ContextWrapper(this));
    System.out.println("-MITService::onCreate");
  }



  @Override
  public IBinder onBind(final Intent aIntent)
  {
    return null;
  }



  @Override
  public void onDestroy()
  {
    System.out.println("+MITService::onDestroy");
    iDbEngine.close();
    super.onDestroy();
    System.out.println("-MITService::onDestroy");
  }



  /**
   * Every path ends in a stop. The no-argument stopSelf used on rejection stops the service
   * outright, while stopSelf(aStartId) after a send stops it only if no newer start has arrived.
   * START_REDELIVER_INTENT has the system redeliver the intent if the process dies before that
   * stop.
   */
  @Override
  public int onStartCommand(final Intent aIntent, final int aFlags, final int aStartId)
  {
    super.onStart(aIntent, aStartId);
    System.out.println("+MITService::onStartCommand");
    // When access is denied, sending is still allowed until updateRegistrationCounter has locked
    // the single shot after one send.
    if (!isValidRegistration())
    {
      stopSelf();
      System.out.println("-MITService::onStartCommand");
    }
    else
    {
      // The start id becomes the PendingIntent request code in sendMessage. Extras don't count
      // when PendingIntents are matched, so sends from different starts stay distinct. One left
      // by an earlier instance under the same start id gets this message id (FLAG_UPDATE_CURRENT).
      iStartId = aStartId;
      Uri uri = aIntent.getData();
      // The data URI must be the decimal message id; anything else throws NumberFormatException.
      long messageId = Long.parseLong(uri.toString());
      if (!canBeSent(messageId))
      {
        notifyResult();
        stopSelf();
        System.out.println("-MITService::onStartCommand");
      }
      else if (!isValid(messageId))
      {
        iDbEngine.setSendingStatus(messageId, Message.STATE_VALID_PERIOD_FAILED);
        notifyResult();
        stopSelf();
        System.out.println("-MITService::onStartCommand");
      }
      else
      {
        Message message = iDbEngine.getMessage(messageId);
        // A message already marked in progress is sent as it is, with no copy and no new schedule.
        // Example: a message due at 10:00 with a 3,600,000 ms interval gets a copy that is sent
        // now, while the original moves to 11:00.
        if ((message.getRepeatMode() != Message.REPEAT_NEVER)
            && (message.getSendingStatus() != Message.STATE_SENDING_IN_PROGRESS))
        {
          // From here messageId names the copy, which is the one marked, sent and reported;
          // message still holds the original and supplies the recipients and text.
          messageId = iDbEngine.makeMsgCopy(messageId);
          long repeatInterval = AlarmEngine.getRepeatInterval(message);
          long newTime = message.getSendingDate().getTime() + repeatInterval;
          message.setSendingDate(new Date(newTime));
  
          iDbEngine.updateMessage(message);
          iAlarmEngine.scheduleMessage(message);
        }
        // Status 4 is set before sending. canBeSent also accepts 4, so a redelivered intent for
        // this id would pass that check; stopSelf(aStartId) after sending ends its redelivery.
        iDbEngine.setSendingStatus(messageId, Message.STATE_SENDING_IN_PROGRESS);
        notifyResult();
        String msgText = message.getMsgText();
        if (msgText.length() == 0)
        {
          msgText = " ";  // at least a space
        }
        sendMessage(message.getRecipients(), msgText, messageId);
        // Must follow the send, so the single shot allowed while access is denied is used up by
        // this message.
        updateRegistrationCounter();
        stopSelf(aStartId);
        System.out.println("-MITService::onStartCommand");
      }
    }
    return START_REDELIVER_INTENT;
  }



  private void sendMessage(final ArrayList<String> aRecipients, final String aMsgText, final long aMsgId)
  {
    Intent sentIntent = new Intent(ACTION_SMS_SENT);
    sentIntent.putExtra(SENT_MSG_ID, aMsgId);
    PendingIntent sentPI = PendingIntent.getBroadcast(MessageEngine.this, iStartId, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    SmsManager smsManager = SmsManager.getDefault();
    ArrayList<String> messageParts = smsManager.divideMessage(aMsgText);
    ArrayList<PendingIntent> arrayOfSendPI = new ArrayList<>();
    arrayOfSendPI.add(sentPI);
    for (int i = 0; i < aRecipients.size(); ++i)
    {
      // Each recipient gets its own multipart send, and all of them share one sent intent; no
      // delivery-report intents are passed. An empty recipient list sends nothing.
      smsManager.sendMultipartTextMessage(aRecipients.get(i), null, messageParts, arrayOfSendPI, null);
    }
  }



  /**
   * True for a scheduled or in-progress message; false for a missing message or any other status.
   */
  private boolean canBeSent(final long aMsgId)
  {
    boolean canSend = false;
    Message msg = iDbEngine.getMessage(aMsgId);
    if (msg != null)
    {
      switch (msg.getSendingStatus())
      {
        case Message.STATE_SCHEDULED:
          return true;
        case Message.STATE_SENDING_IN_PROGRESS:
          canSend = true;
          break;
        default:
          break;
      }
    }
    return canSend;
  }



  private boolean isValid(final long aMsgId)
  {
    boolean valid = true;
    Message msg = iDbEngine.getMessage(aMsgId);
    Calendar currentCalendar = Calendar.getInstance();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(msg.getSendingDate());
    // The valid period counts seconds after the sending date. Example: a message due at 10:00 with
    // 600 has a deadline of 10:10, so a start at 10:15 is rejected. VALID_ALWAYS_VALUE skips the
    // check.
    int validPeriod = msg.getValidPeriod();
    if (validPeriod != Message.VALID_ALWAYS_VALUE)
    {
      calendar.add(Calendar.SECOND, validPeriod);
      if (calendar.getTimeInMillis() < currentCalendar.getTimeInMillis())
      {
        valid = false;
      }
    }
    return valid;
  }



  private void notifyResult()
  {
    Intent intent = new Intent(ACTION_UPDATE_ICONS);
    sendBroadcast(intent);
  }

  private boolean isValidRegistration()
  {
    RegistrationEngine regEngine = new RegistrationEngine(this);
    RegistrationStatus status = regEngine.getRegistrationStatus();
    boolean accessDenied = status.isAccessDenied();
    if (accessDenied&&!regEngine.isSingleShotLocked())
    {
      accessDenied = false;
    }
    return !accessDenied;
  }



  private void updateRegistrationCounter()
  {
    RegistrationEngine regEngine = new RegistrationEngine(this);
    RegistrationStatus status = regEngine.getRegistrationStatus();
    if (status.isAccessDenied())
    {
      regEngine.lockSingleShot();
    }
  }
}
