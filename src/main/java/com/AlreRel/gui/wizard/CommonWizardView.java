/*
 * Custom FrameLayout that inflates a shared wizard layout into itself. It lets the hosting screen
 * set the message text, button visibility, labels and listeners, the text padding and the step
 * indicator. Every setter looks up its child view by id on each call instead of caching it, so the
 * inflated layout must contain the matching ids.
 */
package com.AlreRel.gui.wizard;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.MessageInTime.R;

public class CommonWizardView extends FrameLayout
{

    public CommonWizardView(@NonNull Context aContext)
    {
        super(aContext);
        inflateLayout(aContext);
    }


    public CommonWizardView(@NonNull Context aContext, @Nullable AttributeSet aAttrs)
    {
        super(aContext, aAttrs);
        inflateLayout(aContext);
    }


    public CommonWizardView(@NonNull Context aContext, @Nullable AttributeSet aAttrs, int aDefStyleAttr)
    {
        super(aContext, aAttrs, aDefStyleAttr);
        inflateLayout(aContext);
    }

    /**
     * Each constructor calls this; attachToRoot true makes the inflated views children of this
     * FrameLayout, which is where the findViewById lookups search.
     */
    private void inflateLayout(Context aContext)
    {
        LayoutInflater inflater = LayoutInflater.from(aContext);

        inflater.inflate(R.layout.wizard_view_common,
                         this,
                         true);
    }

    /**
     * Unlike the other wizard views, this also forces the message to be visible.
     */
    public void setWizardText(String aWizardText)
    {
        TextView wizardTextView = findViewById(R.id.wizard_message_text);
        wizardTextView.setText(aWizardText);
        wizardTextView.setVisibility(VISIBLE);
    }


    /**
     * aVisibility takes View visibility constants such as VISIBLE or GONE.
     */
    public void setButtonLayoutVisibility(int aVisibility)
    {
        View buttonsLayout = findViewById(R.id.wizard_button_layout);
        buttonsLayout.setVisibility(aVisibility);
    }

    public void setContinueVisibility(int aVisibility)
    {
        Button continueButton = findViewById(R.id.wizard_continue_button);
        continueButton.setVisibility(aVisibility);
    }

    public void setContinueButtonText(@StringRes int aResId)
    {
        Button button = findViewById(R.id.wizard_continue_button);
        button.setText(aResId);
    }

    public void setContinueEnabled(boolean aIsEnabled)
    {
        Button continueButton = findViewById(R.id.wizard_continue_button);
        continueButton.setEnabled(aIsEnabled);
    }

    public void setSkipVisibility(int aVisibility)
    {
        Button skipButton = findViewById(R.id.wizard_skip_button);
        skipButton.setVisibility(aVisibility);
    }

    public void setContinueButtonListener(View.OnClickListener aListener)
    {
        Button continueButton = findViewById(R.id.wizard_continue_button);
        continueButton.setOnClickListener(aListener);
    }


    public void setSkipButtonListener(View.OnClickListener aListener)
    {
        Button skipButton = findViewById(R.id.wizard_skip_button);
        skipButton.setOnClickListener(aListener);
    }


    public void setTextViewPadding(int aLeft, int aTop, int aRight, int aBottom)
    {
        TextView wizardTextView = findViewById(R.id.wizard_message_text);
        wizardTextView.setPadding(aLeft, aTop, aRight, aBottom);
    }


    /**
     * The rating is the step number minus 0.9. EnterMessageText has ordinal 1, step 2 and rating
     * 1.1; Congratulations has ordinal 7, step 7 and rating 6.1.
     */
    public void setWizardStep(WizardState aWizardState)
    {
        RatingBar bar = findViewById(R.id.wizard_step_bar);
        final int stateStep = WizardState.stepOf(aWizardState);
        final float rating = stateStep - 0.9F;
        bar.setRating(rating);
    }
}
