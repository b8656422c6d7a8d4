/*
 * SQLite storage for scheduled messages in two tables. The messages table holds text, sending time
 * in ms, repeat mode, valid period and status; the recipients table holds one row per recipient,
 * linked by message_id. open() must run before any other method, because each one uses the
 * database handle it sets. Building a Message takes one query on messages and one on its
 * recipients; insert and delete each touch both tables, and deleteBySendingStatus trims a status's
 * history to a fixed number of rows.
 */
package com.AlreRel.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unused")
public class DbEngine {

    /**
     * Row id column shared by both tables. In recipients it identifies the recipient row, not the
     * message.
     */
    public static final String KEY_ROWID = "_id";

    public static final String KEY_MESSAGE_ID = "message_id";

    public static final String KEY_RECIPIENTS = "recipients";

    public static final String KEY_VALID_PERIOD = "valid";

    public static final String KEY_SENDING_DATE = "date";

    public static final String KEY_MSG_TEXT = "msg_text";

    public static final String KEY_REPEAT_MODE = "repeating";

    public static final String KEY_SENDING_STATUS = "sending_status";

    private static final String TAG = "DbEngine";

    private static final String DATABASE_NAME = "db_messages";

    private static final String MESSAGES_TABLE = "messages";

    private static final String RECIPIENTS_TABLE = "recipients";

    /**
     * When this rises above the stored version, onUpgrade runs on the next open.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_CREATE =
            "create table " + MESSAGES_TABLE + " (_id integer primary key autoincrement, "
            + "msg_text text not null, date integer, repeating integer, "
            + "valid integer, sending_status integer);";

    private static final String RECIPIENTS_CREATE =
            "create table " + RECIPIENTS_TABLE + " (_id integer primary key autoincrement, "
                    + "message_id integer, "
                    + "recipients text not null);";

    private final DatabaseHelper iDbHelper;
    /**
     * Null until open() sets it.
     */
    private SQLiteDatabase iDataBase;

    public DbEngine(@NonNull Context aContext) {
        iDbHelper = new DatabaseHelper(aContext);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context aContext) {
            super(aContext, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase aDataBase) {
            aDataBase.execSQL(DATABASE_CREATE);
            aDataBase.execSQL(RECIPIENTS_CREATE);
        }

        /**
         * Drops only the messages table, then runs onCreate. Recipient rows are left in place.
         */
        @Override
        public void onUpgrade(
                SQLiteDatabase aDataBase,
                int aOldVersion,
                int aNewVersion
        ) {
            Log.w(
                    TAG, "Upgrading database from version " + aOldVersion + " to " + aNewVersion
                            + ", which will destroy all old data"
            );
            aDataBase.execSQL("DROP TABLE IF EXISTS " + MESSAGES_TABLE);
            //don't drop table with recipients
            onCreate(aDataBase);
        }
    }

    /**
     * The first call may create or upgrade the database file. Returns this, so calls can be
     * chained.
     */
    public DbEngine open() throws SQLException {
        iDataBase = iDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        iDbHelper.close();
    }

    /**
     * The message's own id is not written; the new row id returned by insert links the recipient
     * rows and is returned to the caller.
     */
    public long insertMessage(Message aMsg) {
        final ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_MSG_TEXT, aMsg.getMsgText());
        initialValues.put(KEY_SENDING_DATE, aMsg.getSendingDate().getTime());
        initialValues.put(KEY_REPEAT_MODE, aMsg.getRepeatMode());
        initialValues.put(KEY_VALID_PERIOD, aMsg.getValidPeriod());
        initialValues.put(KEY_SENDING_STATUS, aMsg.getSendingStatus());

        final long msgId = iDataBase.insert(MESSAGES_TABLE, null, initialValues);

        //insert message recipients, message id is known in this moment
        insertRecipients(msgId, aMsg);

        return msgId;

    }

    /**
     * Recipients are deleted only if a message row was removed. The result is true only when rows
     * went from both tables, so a message with no recipients reports false even though its row is
     * gone.
     */
    public boolean deleteMessage(long aRowId) {
        boolean transactionState = iDataBase.delete(MESSAGES_TABLE, KEY_ROWID + '=' + aRowId, null)
                > 0;
        return transactionState && deleteRecipients(aRowId);
    }

    /**
     * No ordering is given; the caller must close the cursor.
     */
    public Cursor getAllMessages() {
        return iDataBase
                .query(
                        MESSAGES_TABLE,
                        new String[]{
                                KEY_ROWID,
                                KEY_MSG_TEXT,
                                KEY_SENDING_DATE,
                                KEY_REPEAT_MODE,
                                KEY_VALID_PERIOD,
                                KEY_SENDING_STATUS
                        },
                        null,
                        null,
                        null,
                        null,
                        null
                );
    }

    /**
     * Collects the row ids, then rebuilds each message with getMessage, one extra query pair per
     * row. No rows gives an empty list.
     */
    @NonNull
    public List<Message> getAllMessagesList() {
        Cursor cursor = getAllMessages();
        List<Message> messagesList;
        try {
            if (cursor.getCount() == 0) {
                messagesList = Lists.newArrayList();
                return messagesList;
            } else {
                messagesList = new ArrayList<>();
                boolean movingResult = cursor.moveToFirst();
                while (movingResult) {
                    int columnIndex = cursor.getColumnIndex(KEY_ROWID);
                    long id = cursor.getLong(columnIndex);
                    Message msg = getMessage(id);
                    messagesList.add(msg);
                    movingResult = cursor.moveToNext();
                }
            }
        }
        finally {
            cursor.close();
        }

        return messagesList;
    }

    /**
     * Returns null when no row has that id or when the read throws SQLException. The sending time
     * is stored as ms and turned back into a Date.
     */
    @Nullable
    public Message getMessage(long aRowId) throws SQLException {
        Message msg;

        Cursor cursor = iDataBase.query(
                true,
                MESSAGES_TABLE,
                new String[]{
                        KEY_ROWID,
                        KEY_MSG_TEXT,
                        KEY_SENDING_DATE,
                        KEY_REPEAT_MODE,
                        KEY_VALID_PERIOD,
                        KEY_SENDING_STATUS
                },
                KEY_ROWID + '=' + aRowId,
                null,
                null,
                null,
                null,
                null
        );
        try {
            if (cursor.getCount() == 0) {
                msg = null;
            } else {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(KEY_ROWID);
                long id = cursor.getLong(columnIndex);
                ArrayList<String> recipients = getRecipients(aRowId);
                columnIndex = cursor.getColumnIndex(KEY_MSG_TEXT);
                String smsTextToSend = cursor.getString(columnIndex);
                columnIndex = cursor.getColumnIndex(KEY_REPEAT_MODE);
                int repeatMode = cursor.getInt(columnIndex);
                columnIndex = cursor.getColumnIndex(KEY_VALID_PERIOD);
                int validPeriod = cursor.getInt(columnIndex);
                columnIndex = cursor.getColumnIndex(KEY_SENDING_DATE);
                long sendingDateLong = cursor.getLong(columnIndex);
                Date sendingDate = new Date();
                sendingDate.setTime(sendingDateLong);
                columnIndex = cursor.getColumnIndex(KEY_SENDING_STATUS);
                int sendingStatus = cursor.getInt(columnIndex);
                msg = new Message(
                        id,
                        recipients,
                        smsTextToSend,
                        repeatMode,
                        validPeriod,
                        sendingDate,
                        sendingStatus
                );
            }
        } catch (SQLException aE) {
            aE.printStackTrace();
            msg = null;
        }
        finally {
            cursor.close();
        }
        return msg;
    }

    /**
     * Rewrites only the messages row; recipients change through updateRecipients. True when a row
     * with the message's id exists.
     */
    public boolean updateMessage(Message aMsg) {
        final ContentValues newValues = new ContentValues();
        newValues.put(KEY_MSG_TEXT, aMsg.getMsgText());
        newValues.put(KEY_SENDING_DATE, aMsg.getSendingDate().getTime());
        newValues.put(KEY_REPEAT_MODE, aMsg.getRepeatMode());
        newValues.put(KEY_VALID_PERIOD, aMsg.getValidPeriod());
        newValues.put(KEY_SENDING_STATUS, aMsg.getSendingStatus());
        return iDataBase.update(MESSAGES_TABLE, newValues, KEY_ROWID + '=' + aMsg.getId(), null)
                > 0;
    }

    public boolean setSendingStatus(long aRowId, int aSendingStatus) {
        final ContentValues newValues = new ContentValues();
        newValues.put(KEY_SENDING_STATUS, aSendingStatus);
        return iDataBase.update(MESSAGES_TABLE, newValues, KEY_ROWID + '=' + aRowId, null) > 0;
    }

    /**
     * An empty recipient list returns true, and with several recipients the result reflects only
     * the last insert.
     */
    public boolean insertRecipients(long aRowId, Message aMsg) {
        boolean result = true;
        for (int i = 0; i < aMsg.getRecipients().size(); i++) {
            final ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_MESSAGE_ID, aRowId);
            initialValues.put(KEY_RECIPIENTS, aMsg.getRecipients().get(i));
            result = iDataBase.insert(RECIPIENTS_TABLE, null, initialValues) > 0;
        }
        return result;
    }

    /**
     * Replaces all recipient rows. deleteRecipients is false when none existed, so a message that
     * had no recipients reports false even after successful inserts.
     */
    public boolean updateRecipients(Message aMsg) {
        boolean result = deleteRecipients(aMsg.getId());
        result &= insertRecipients(aMsg.getId(), aMsg);
        return result;
    }

    /**
     * Returns an empty list when the message has no recipient rows. Rows come in the order SQLite
     * returns them.
     */
    public ArrayList<String> getRecipients(long aRowId) throws SQLException {
        ArrayList<String> recipients = new ArrayList<>();
        Cursor cursor = iDataBase.query(
                false,
                RECIPIENTS_TABLE,
                new String[]{
                        KEY_MESSAGE_ID,
                        KEY_RECIPIENTS
                },
                KEY_MESSAGE_ID + '=' + aRowId,
                null,
                null,
                null,
                null,
                null
        );
        try {
            int columnIndex = cursor.getColumnIndexOrThrow(KEY_RECIPIENTS);
            while (cursor.moveToNext()) {
                recipients.add(cursor.getString(columnIndex));
            }
        }
        finally {
            cursor.close();
        }

        return recipients;
    }

    public boolean deleteRecipients(long aRowId) {
        return iDataBase.delete(RECIPIENTS_TABLE, KEY_MESSAGE_ID + '=' + aRowId, null) > 0;
    }

    /**
     * Inserts a new row with the same fields and recipients as the stored message and returns the
     * new row id.
     */
    public long makeMsgCopy(long aMsgId) {
        Message newMessage = getMessage(aMsgId);
        return insertMessage(newMessage);
    }

    /**
     * Keeps the aHistorySize newest messages of that status by sending date and deletes the older
     * ones; 999 keeps all. Five rows with aHistorySize 2 lose the three oldest.
     */
    public void deleteBySendingStatus(int aSendingStatus, int aHistorySize) {
        if (aHistorySize == Settings.STORE_ALL)
            return;
        int countOfSentMsg = 0;
        Cursor cursor = getMsgBySendingStatus(aSendingStatus);
        try {
            // The cursor is sorted by ascending sending date, so walking back from the last row
            // counts from the newest; each row past the limit is deleted, recipients included.
            if (cursor.moveToLast()) {
                do {
                    ++countOfSentMsg;
                    if (countOfSentMsg > aHistorySize) {
                        int columnIndex = cursor.getColumnIndex(KEY_ROWID);
                        if (columnIndex != -1) {
                            int msgId = cursor.getInt(columnIndex);
                            deleteMessage(msgId);
                        }
                    }
                } while (cursor.moveToPrevious());
            }
        }
        finally {
            cursor.close();
        }

    }

    /**
     * Returns only id and text, sorted ascending by sending date, which is the order
     * deleteBySendingStatus depends on.
     */
    public Cursor getMsgBySendingStatus(int aSendingStatus) {
        return iDataBase
                .query(
                        MESSAGES_TABLE,
                        new String[]{
                                KEY_ROWID,
                                KEY_MSG_TEXT,
                        },
                        KEY_SENDING_STATUS + '=' + aSendingStatus,
                        null,
                        null,
                        null,
                        KEY_SENDING_DATE,
                        null
                );
    }

}
