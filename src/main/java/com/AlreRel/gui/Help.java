/*
 * Shows the help text in a padded text view built in code and wrapped in a scroll view.
 */
package com.AlreRel.gui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ScrollView;
import android.widget.TextView;

import com.MessageInTime.R;

/**
 * A plain screen that tells how scheduling works.
 */
public class Help extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        TextView textView = new TextView(this);
        int padding = getResources().getDimensionPixelSize(R.dimen.screen_padding);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(R.string.help_text);

        // The scroll view lets text longer than the screen be read; a bare text view as content
        // would be cut off at the bottom.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
