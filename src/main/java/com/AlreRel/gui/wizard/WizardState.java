/*
 * Orders the wizard's screens, and stepOf turns each one into a step number.
 */
package com.AlreRel.gui.wizard;

import android.support.annotation.NonNull;

public enum WizardState {

    CreateNewMessage,
    EnterMessageText,
    EnterDateTime,
    EnterRecipients,
    SaveAndScheduleMessage,
    RequestPermissions,
    RevokedPermissions,
    Congratulations,
    Finished;



    /**
     * Ordinal plus one, except Congratulations, which keeps its ordinal 7 and so shares step 7
     * with RevokedPermissions; Finished gives 9.
     */
    public static int stepOf(@NonNull WizardState aState)
    {
        switch (aState)
        {
            case Congratulations:
                return aState.ordinal();

            default:
                return aState.ordinal() + 1;
        }
    }
}
