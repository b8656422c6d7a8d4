/*
 * Helpers the tests share: the application context, an SMS service for the emulated device, the
 * wizard's stored step, dialog clicks, and storing or loading messages through DbEngine as the app
 * does. Each database helper opens its own connection and closes it before returning, so tests can
 * mix them with connections they open themselves.
 */
package com.AlreRel;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.AlreRel.engine.DbEngine;
import com.AlreRel.engine.Message;
import com.AlreRel.gui.wizard.WizardState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import com.android.internal.telephony.ISms;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared set-up of the tests: messages stored the way the app stores them, and the wizard's step.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the Robolectric device the SMS service that SmsManager.divideMessage asks for. */
    public static void enableSms() {
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
    }

    public static void setWizardState(WizardState aState) {
        // commit writes before returning, so an activity built right after reads the new step; the
        // file name, the key and the ordinal form have to match where the wizard reads its step.
        context().getSharedPreferences("wizard.prefs", Context.MODE_PRIVATE)
                .edit().putInt("wizard_state", aState.ordinal()).commit();
    }

    /** Clicks a button of the dialog shown last and runs what it posted. */
    public static void clickLatestDialogButton(int aWhich) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(aWhich).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static long store(String aText, Date aDate, int aStatus, String... aRecipients) {
        // Shorthand for a message that never repeats and has a valid period of 0.
        return store(aText, aDate, aStatus, Message.REPEAT_NEVER, 0, aRecipients);
    }

    public static long store(String aText, Date aDate, int aStatus, int aRepeat, int aValidPeriod,
                             String... aRecipients) {
        DbEngine db = new DbEngine(context()).open();
        try {
            // Callers use the id that insertMessage returns, not the 0 passed to Message.
            return db.insertMessage(new Message(0, new ArrayList<>(Arrays.asList(aRecipients)), aText,
                    aRepeat, aValidPeriod, aDate, aStatus));
        } finally {
            db.close();
        }
    }

    public static Message load(long aId) {
        DbEngine db = new DbEngine(context()).open();
        try {
            return db.getMessage(aId);
        } finally {
            db.close();
        }
    }

    public static Date minutesFromNow(int aMinutes) {
        // Floors now to the whole minute before adding, so dates carry no seconds: at 10:07:31
        // with 5 it gives 10:12:00, and with 0 it gives a time up to a minute in the past.
        return new Date((System.currentTimeMillis() / 60000 + aMinutes) * 60000);
    }
}
