/*
 * Custom FrameLayout for the save-and-schedule wizard step. It inflates its own layout and lets
 * callers set the message, a skip-button listener and the step indicator, each found by id on
 * every call.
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

public class SaveAndScheduleWizardView extends FrameLayout
{

    public SaveAndScheduleWizardView(@NonNull Context aContext)
    {
        super(aContext);
        inflateLayout(aContext);
    }


    public SaveAndScheduleWizardView(@NonNull Context aContext, @Nullable AttributeSet aAttrs)
    {
        super(aContext, aAttrs);
        inflateLayout(aContext);
    }


    public SaveAndScheduleWizardView(@NonNull Context aContext, @Nullable AttributeSet aAttrs, int aDefStyleAttr)
    {
        super(aContext, aAttrs, aDefStyleAttr);
        inflateLayout(aContext);
    }

    /**
     * attachToRoot true places the inflated views under this FrameLayout, where the setters look
     * them up.
     */
    private void inflateLayout(Context aContext)
    {
        LayoutInflater inflater = LayoutInflater.from(aContext);

        inflater.inflate(R.layout.wizard_view_save_and_schedule,
                         this,
                         true);
    }

    public void setWizardText(String aWizardText)
    {
        TextView wizardTextView = findViewById(R.id.wizard_message_text);
        wizardTextView.setText(aWizardText);
    }


    public void setSkipButtonListener(View.OnClickListener aListener)
    {
        Button skipButton = findViewById(R.id.wizard_skip_button);
        skipButton.setOnClickListener(aListener);
    }

    /**
     * SaveAndScheduleMessage has ordinal 4 and step 5, so the bar shows 4.1.
     */
    public void setWizardStep(WizardState aWizardState)
    {
        RatingBar bar = findViewById(R.id.wizard_step_bar);
        final int stateStep = WizardState.stepOf(aWizardState);
        final float rating = stateStep - 0.9F;
        bar.setRating(rating);
    }
}
