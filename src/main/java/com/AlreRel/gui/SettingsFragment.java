/*
 * Manages the history-size list preference, with iSettings holding the stored size. On creation it
 * selects the list entry and sets the summary from the stored size, then sends every change
 * through a listener. The listener either opens a numeric input dialog for the custom entry or
 * maps the chosen entry to a size. Leaving the store-all size needs a confirmation dialog first.
 * Whenever a dialog is involved, the listener rejects the list change and the dialog's OK or Yes
 * path later stores the size, prunes finished messages, reselects the entry and refreshes the
 * summary.
 */
package com.AlreRel.gui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import com.MessageInTime.R;
import com.AlreRel.engine.DbEngine;
import com.AlreRel.engine.Message;
import com.AlreRel.engine.Settings;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Created in onCreatePreferences, which must run before any other method here uses it.
     */
    private Settings iSettings;


    @Override
    public void onCreatePreferences(Bundle aSavedInstanceState, String aRootKey) {

        addPreferencesFromResource(R.xml.settings);

        iSettings = new Settings(this.getContext());

        updateHistorySizeEntry();
        updateSummary(iSettings.getHistorySize());

        Preference historyPref = findPreference("HISTORY_SIZE");
        historyPref.setOnPreferenceChangeListener(new HistorySizePreferenceListener());
    }


    private class HistorySizePreferenceListener implements Preference.OnPreferenceChangeListener
    {

        @Override
        public boolean onPreferenceChange(Preference aPreference, Object aNewValue) {

            // The new value is the entry's value string, parsed into an entry index; a value that
            // can't be parsed falls back to index 3.
            int entry = getHistorySizeEntryIndex(aNewValue);

            final boolean valueAccepted;

            // Entry 4 lets the user type a custom history size
            if (entry == Settings.CUSTOM_ENTRY)
            {
                // Returning false stops the preference from storing the custom entry; the input
                // dialog stores the typed size itself once it is confirmed.
                valueAccepted = false;
                showInputDialog(iSettings.getHistorySize());
            }
            else
            {
                final int numberOfMessages = iSettings.mapEntryToHistorySize(entry);
                // This call may open the store-all confirmation dialog and return false; then
                // nothing is written here, and the dialog's Yes button does the update.
                valueAccepted = isNewHistorySizeAcceptable(numberOfMessages);

                if (valueAccepted)
                {
                    // The size is stored and old messages pruned before the summary is changed to
                    // show it.
                    updateHistorySizeValue(numberOfMessages);
                    updateSummary(numberOfMessages);
                }
            }

            return valueAccepted;
        }
    }


    /**
     * Reselects the list entry from the stored size. This is needed after a dialog applies a size,
     * because the listener rejected the list's own change.
     */
    private void updateHistorySizeEntry()
    {
        int historyValue = iSettings.getHistorySize();
        int entryIndex = iSettings.mapHistorySizeToEntry(historyValue);
        ListPreference sizePref = (ListPreference) findPreference("HISTORY_SIZE");
        sizePref.setValueIndex(entryIndex);
    }


    /**
     * Every accepted size passes through here: it is stored first, then finished messages are
     * pruned against it.
     */
    private void updateHistorySizeValue(int aHistoryValue)
    {
        iSettings.setHistorySize(aHistoryValue, true);
        handleHistorySizeChanged(aHistoryValue);
    }

    /**
     * Parses the entry value as an integer index. For example, "2" gives 2, while a non-numeric
     * string or null makes parseInt throw NumberFormatException, and the default 3 is returned.
     */
    private int getHistorySizeEntryIndex(Object aEntryValue)
    {
        String valueStr = (String)aEntryValue;

        int index = 3;

        try
        {
            index = Integer.parseInt(valueStr);
        }
        catch (NumberFormatException aException)
        {

        }

        return index;
    }

    private void showConfirmNewHistorySize(int aHistoryValue)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        String message = String.format(getString(R.string.newHistorySizeDlg),
                                       aHistoryValue);
        dialogBuilder.setMessage(message);
        // Not cancelable, so the dialog closes only through Yes or No; No has no listener and
        // leaves the stored size, the list entry and the summary unchanged.
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton(getString(R.string.dialogYes),
                                        new DialogInterface.OnClickListener () {
                                            @Override
                                            public void onClick(DialogInterface aDialog, int aId) {
                                                updateHistorySizeValue(aHistoryValue);
                                                // The listener returned false for this change, so
                                                // the list selection is reset from the size that was
                                                // just stored.
                                                updateHistorySizeEntry();
                                                updateSummary(aHistoryValue);
                                            }
                                        });

        dialogBuilder.setNegativeButton(getString(R.string.dialogNo),
                                        null);

        dialogBuilder.show();
    }


    private void handleHistorySizeChanged(int aHistorySize)
    {
        DbEngine dbEngine = new DbEngine(getContext());
        // close runs in finally, so the database is closed even if the delete throws.
        dbEngine.open();
        try
        {
            // Passes the finished state and the new size to the DbEngine delete, so pruning
            // follows every stored size change.
            dbEngine.deleteBySendingStatus(Message.STATE_FINISHED, aHistorySize);
        }
        finally
        {
            dbEngine.close();
        }
    }


    private void showInputDialog(int aInputValue)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

        dialogBuilder.setTitle(R.string.historySize);

        // The anonymous subclass's initializer limits input with an InputFilterMinMax built from 0
        // and 999, asks for numeric input and prefills the current size.
        final EditText inputView = new AppCompatEditText(getContext())
                                   {
                                       {
                                           setFilters(new InputFilter[] { new InputFilterMinMax(0,
                                                                                                999) });
                                           setRawInputType(InputType.TYPE_CLASS_NUMBER);
                                           setText(String.valueOf(aInputValue));
                                       }
                                   };

        dialogBuilder.setView(inputView);
        dialogBuilder.setPositiveButton(R.string.btn_ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface aDialog, int aWhichButton) {

                                                String inputStr = inputView.getText().toString();
                                                // parseInt never sees an empty string here, because
                                                // the text watcher below disables OK whenever the
                                                // field is empty.
                                                int historyValue = Integer.parseInt(inputStr);

                                                // A typed size that leaves store-all still goes
                                                // through the confirmation dialog; the size is
                                                // applied here only when no confirmation is needed.
                                                if (isNewHistorySizeAcceptable(historyValue))
                                                {
                                                    updateHistorySizeValue(historyValue);
                                                    updateHistorySizeEntry();
                                                    updateSummary(historyValue);
                                                }
                                            }
                                        });
        dialogBuilder.setNegativeButton(R.string.btn_cancel, null);
        AlertDialog dialog = dialogBuilder.show();

        // Added after show(), because the dialog's buttons exist only once it has been shown; OK
        // starts enabled since the field is prefilled.
        inputView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {	}

            @Override
            public void onTextChanged(CharSequence aNewValue, int start, int before, int count) {

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(aNewValue.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {	}
        });
    }

    /**
     * For example, stored 999 (STORE_ALL) and new 50 opens the confirmation dialog and returns
     * false, while stored 50 and new 999, or stored 999 and new 999, returns true with no dialog.
     */
    private boolean isNewHistorySizeAcceptable(int aNewHistoryValue)
    {
        int currentHistoryValue = iSettings.getHistorySize();

        final boolean accepted;

        // Shrinking from "store all" (999) needs the user's confirmation first
        if (currentHistoryValue == Settings.STORE_ALL && aNewHistoryValue != Settings.STORE_ALL)
        {
            showConfirmNewHistorySize(aNewHistoryValue);
            accepted = false;
        }
        else
        {
            accepted = true;
        }

        return accepted;
    }


    private void updateSummary(int aHistorySizeValue)
    {
        final String summary;

        // For example, 0 shows the don't-store text, STORE_ALL shows the store-all text, and 25
        // shows just "25".
        switch (aHistorySizeValue)
        {
            case 0:
                summary = getString(R.string.dontStoreSummary);
                break;

            case Settings.STORE_ALL:
                summary = getString(R.string.storeAllSummary);
                break;

            default:
                summary = String.valueOf(aHistorySizeValue);
        }

        ListPreference sizePref = (ListPreference) findPreference("HISTORY_SIZE");
        sizePref.setSummary(summary);
    }
}
