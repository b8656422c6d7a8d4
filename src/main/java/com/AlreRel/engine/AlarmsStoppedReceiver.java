/*
 * Handles its broadcast by opening a new Engine and rescheduling every stored message.
 * scheduleMessage then skips any message whose status forbids it.
 */
package com.AlreRel.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

@SuppressWarnings("ConstantConditions")
public class AlarmsStoppedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        //reschedule all stored messages
        Engine engine = new Engine(aContext);
        engine.rescheduleMessages();
    }
}
