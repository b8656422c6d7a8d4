package com.AlreRel.gui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts SettingsFragment and nothing else.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        // A recreated activity gets its fragment back from the fragment manager.
        if (aSavedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
    }
}
