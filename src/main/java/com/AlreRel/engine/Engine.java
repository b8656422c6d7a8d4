/*
 * Opens the database when constructed and pairs it with an AlarmEngine on the same context.
 * Callers reach both through getters and release the database with closeDbEngine.
 * rescheduleMessages loads every stored message and passes each to scheduleMessage.
 */
package com.AlreRel.engine;

import android.content.Context;

import java.util.List;

public class Engine {
    public static int iLastServiceState = -1;

    private DbEngine iDbEngine;
    private Context iContext;
    private AlarmEngine iAlarmEngine;

    public Engine(Context aContext) {
        iContext = aContext;
        iDbEngine = new DbEngine(iContext);
        iDbEngine.open();
        iAlarmEngine = new AlarmEngine(iContext);
    }

    public AlarmEngine getAlarmEngine() {
        return iAlarmEngine;
    }

    public DbEngine getDbEngine() {
        return iDbEngine;
    }

    public void closeDbEngine() {
        if (iDbEngine != null)
            iDbEngine.close();
    }

    /**
     * Sends every message through scheduleMessage, which skips those that canSchedule rejects.
     */
    void rescheduleMessages() {
        final List<Message> messages = iDbEngine.getAllMessagesList();
        for (int i = 0; i < messages.size(); i++)
            iAlarmEngine.scheduleMessage(messages.get(i));
    }

}
