/*
 * Custom FrameLayout for the revoked-permissions wizard step. It inflates its own layout and
 * exposes the message text, two button listeners and the step indicator. Callers attach separate
 * listeners for the continue and permissions buttons; the view only passes them on to the buttons
 * it finds by id.
 */
package com.AlreRel.gui.wizard;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.MessageInTime.R;

public class RevokedPermissionsWizardView extends FrameLayout
{

    public RevokedPermissionsWizardView(@NonNull Context aContext)
    {
        super(aContext);
        inflateLayout(aContext);
    }


    public RevokedPermissionsWizardView(@NonNull Context aContext, @Nullable AttributeSet aAttrs)
    {
        super(aContext, aAttrs);
        inflateLayout(aContext);
    }


    public RevokedPermissionsWizardView(@NonNull Context aContext, @Nullable AttributeSet aAttrs, int aDefStyleAttr)
    {
        super(aContext, aAttrs, aDefStyleAttr);
        inflateLayout(aContext);
    }

    /**
     * attachToRoot true places the inflated views under this FrameLayout, where every setter looks
     * them up.
     */
    private void inflateLayout(Context aContext)
    {
        LayoutInflater inflater = LayoutInflater.from(aContext);

        inflater.inflate(R.layout.wizard_view_revoked_permissions,
                         this,
                         true);
    }

    public void setWizardText(String aWizardText)
    {
        TextView wizardTextView = findViewById(R.id.wizard_message_text);
        wizardTextView.setText(aWizardText);
    }


    public void setContinueButtonListener(View.OnClickListener aListener)
    {
        Button continueButton = findViewById(R.id.wizard_continue_button);
        continueButton.setOnClickListener(aListener);
    }


    public void setPermissionButtonListener(View.OnClickListener aListener)
    {
        Button permissionButton = findViewById(R.id.wizard_permissions_button);
        permissionButton.setOnClickListener(aListener);
    }

    /**
     * RevokedPermissions has ordinal 6 and step 7, so the bar shows 6.1, the same value as
     * Congratulations.
     */
    public void setWizardStep(WizardState aWizardState)
    {
        RatingBar bar = findViewById(R.id.wizard_step_bar);
        final int stateStep = WizardState.stepOf(aWizardState);
        final float rating = stateStep - 0.9F;
        bar.setRating(rating);
    }
}
