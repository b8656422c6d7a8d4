/*
 * Data holder for one scheduled SMS: id, recipients, text, repeat mode, valid period, sending date
 * and a STATE_ status. The defaults describe a one-off, never-expiring, scheduled message timed at
 * creation. canSchedule decides from the status alone whether AlarmEngine arms an alarm. equals
 * compares content but ignores id and status.
 */
package com.AlreRel.engine;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Message {

    // Stored in the repeating column; getRepeatInterval adds one step per mode, and REPEAT_NEVER
    // adds none.
    public static final int REPEAT_NEVER = 0;
    public static final int REPEAT_EVERY_DAY = 1;
    public static final int REPEAT_EVERY_WEEK = 2;
    public static final int REPEAT_EVERY_TWO_WEEKS = 3;
    public static final int REPEAT_EVERY_MONTH = 4;
    public static final int REPEAT_EVERY_YEAR = 5;

    // Selection indices, separate from the *_VALUE constants below.
    public static final int VALID_1_HOUR = 0;
    public static final int VALID_2_HOURS = 1;
    public static final int VALID_6_HOURS = 2;
    public static final int VALID_12_HOURS = 3;
    public static final int OWN_VALID_PERIOD = 4;

    // Stored as the valid period. 0 means no expiry, and AlarmEngine posts no expiry handler for
    // it. The others scale from VALID_1_HOUR_VALUE, so 6 hours is 1 * 6 = 6.
    public static final int VALID_ALWAYS_VALUE = 0;
    public static final int VALID_1_HOUR_VALUE = 1;
    public static final int VALID_2_HOURS_VALUE = VALID_1_HOUR_VALUE * 2;
    public static final int VALID_6_HOURS_VALUE = VALID_1_HOUR_VALUE * 6;
    public static final int VALID_12_HOURS_VALUE = VALID_1_HOUR_VALUE * 12;

    public static String CALENDAR_KEY = "CALENDAR";
    public static String RECIPIENTS_KEY = "RECIPIENTS";
    public static String MSG_TEXT_KEY = "MSG_TEXT";
    public static String REPEAT_MODE_KEY = "REPEAT_MODE";
    public static String VALID_PERIOD_KEY = "VALID_PERIOD";
    public static String MESSAGE_ID_KEY = "MESSAGE_ID";
    public static String SENDING_STATUS_KEY = "SENDING_STATUS";

    // Stored in the sending_status column. canSchedule allows STATE_SCHEDULED,
    // STATE_SENDING_IN_PROGRESS and any value not listed here.
    public static final int STATE_SCHEDULED = 0;
    public static final int STATE_FINISHED = 1;
    public static final int STATE_VALID_PERIOD_FAILED = 2;
    public static final int STATE_DISABLED = 3;
    public static final int STATE_SENDING_IN_PROGRESS = 4;
    public static final int STATE_SENDING_FAILED = 5;

    private long iId;
    private ArrayList<String> iRecipients;
    private String iMsgText = "";
    private int iRepeatMode = REPEAT_NEVER;
    private int iValidPeriod = VALID_ALWAYS_VALUE;
    // The default sending time is the moment the object is created.
    private Date iSendingDate = Calendar.getInstance().getTime();
    private int iSendingStatus = STATE_SCHEDULED;

    // Leaves id 0 and an empty recipient list, so getRecipients is never null for objects built
    // this way.
    public Message() {
        iRecipients = new ArrayList<>();
    }

    // Stores the given list and Date themselves; later changes made through those references show
    // up in this message.
    public Message(
            long aId,
            ArrayList<String> aRecipients,
            String aMsg,
            int aRepeat,
            int aValidPeriod,
            Date aDate,
            int aSendingStatus
    ) {
        iId = aId;
        iRecipients = aRecipients;
        iMsgText = aMsg;
        iRepeatMode = aRepeat;
        iValidPeriod = aValidPeriod;
        iSendingDate = aDate;
        iSendingStatus = aSendingStatus;
    }

    // Copies the recipient list and the Date, so editing the copy leaves the original alone. The
    // id is kept, so both refer to the same stored row.
    @NonNull
    public Message makeCopy() {
        return new Message(
                iId,
                new ArrayList<>(iRecipients),
                iMsgText,
                iRepeatMode,
                iValidPeriod,
                new Date(iSendingDate.getTime()),
                iSendingStatus
        );
    }

    public void setRecipients(ArrayList<String> aRecipients) {
        iRecipients = aRecipients;

    }

    public void setMsgText(String aMsgText) {
        iMsgText = aMsgText;
    }

    public void setRepeatMode(int aRepeatMode) {
        iRepeatMode = aRepeatMode;
    }

    public void setValidPeriod(int aValidPeriod) {
        iValidPeriod = aValidPeriod;
    }

    public void setSendingDate(Date aSendingDate) {
        iSendingDate = aSendingDate;
    }

    public void setId(long aId) {
        iId = aId;
    }

    public void setSendingStatus(
            int iSendingStatus
    ) {
        this.iSendingStatus = iSendingStatus;
    }


    // Returns the stored list itself; insertRecipients reads it by index.
    public ArrayList<String> getRecipients() {
        return iRecipients;
    }

    public String getMsgText() {
        return iMsgText;
    }

    public int getRepeatMode() {
        return iRepeatMode;
    }

    public int getValidPeriod() {
        return iValidPeriod;
    }

    // Returns the stored Date itself; calling setTime on it changes this message.
    public Date getSendingDate() {
        return iSendingDate;
    }

    public long getId() {
        return iId;
    }

    public int getSendingStatus() {
        return iSendingStatus;
    }

    // Recipients are compared in order, so the same numbers in another order are not equal. A copy
    // with a different status or id still counts as equal.
    @Override
    public boolean equals(Object aObject) {
        boolean result;

        if (this == aObject)
            result = true;
        else {
            if (!(aObject instanceof Message))
                result = false;
            else {
                Message message = (Message) aObject;
                if (!iRecipients.equals(message.iRecipients) ||
                        !iMsgText.equals(message.iMsgText) ||
                        iRepeatMode != message.iRepeatMode ||
                        iValidPeriod != message.iValidPeriod ||
                        !iSendingDate.equals(message.iSendingDate)) {
                    result = false;
                } else
                    result = true;
            }
        }
        return result;
    }

    // Example: STATE_SENDING_FAILED returns false, so the message is not rescheduled;
    // STATE_SCHEDULED and STATE_SENDING_IN_PROGRESS return true.
    public boolean canSchedule() {
        boolean schedulable;
        switch (getSendingStatus()) {
            case STATE_FINISHED:
            case STATE_VALID_PERIOD_FAILED:
            case STATE_DISABLED:
            case STATE_SENDING_FAILED:
                schedulable = false;
                break;
            default:
                schedulable = true;
        }
        return schedulable;
    }
}
