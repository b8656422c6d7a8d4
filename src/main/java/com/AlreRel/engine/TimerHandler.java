package com.AlreRel.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Receives the message that AlarmEngine posts for the end of a valid period, with the message id
 * under MSG_ID_KEY. A message still unsent when its period has passed gets status 2.
 */
public class TimerHandler extends Handler {

    static final String MSG_ID_KEY = "MSG_ID_KEY";

    private final Context iContext;

    public TimerHandler(Context aContext) {
        super(Looper.getMainLooper());
        iContext = aContext.getApplicationContext();
    }

    @Override
    public void handleMessage(android.os.Message aHandlerMsg) {
        long id = aHandlerMsg.getData().getLong(MSG_ID_KEY);
        DbEngine dbEngine = new DbEngine(iContext);
        dbEngine.open();
        try {
            Message msg = dbEngine.getMessage(id);
            // The message may have been sent, deleted or moved on to a later date meanwhile.
            if (msg != null && isUnsent(msg.getSendingStatus())
                    && msg.getSendingDate().getTime() + msg.getValidPeriod() * 1000L <= System.currentTimeMillis()) {
                dbEngine.setSendingStatus(id, Message.STATE_VALID_PERIOD_FAILED);
                new AlarmEngine(iContext).cancelScheduleMessage(msg);
                iContext.sendBroadcast(new Intent(MessageSendRequestReceiver.ACTION_UPDATE_ICONS));
            }
        }
        finally {
            dbEngine.close();
        }
    }

    private static boolean isUnsent(int aSendingStatus) {
        return aSendingStatus == Message.STATE_SCHEDULED || aSendingStatus == Message.STATE_SENDING_IN_PROGRESS;
    }
}
