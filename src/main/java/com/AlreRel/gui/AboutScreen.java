/*
 * Shows the app's name and version on a screen built in code, with one padded text view and no
 * layout file. The version is read from the package manager each time the screen is created.
 */
package com.AlreRel.gui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.MessageInTime.R;

/**
 * A plain screen with the app's name and version.
 */
public class AboutScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException aE) {
            // An unknown package leaves the version empty, so the about text still formats with
            // both of its arguments.
            version = "";
        }

        TextView textView = new TextView(this);
        int padding = getResources().getDimensionPixelSize(R.dimen.screen_padding);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(getString(R.string.about_text, getString(R.string.app_name), version));
        setContentView(textView);
    }
}
