/*
 * Shows a form for composing, viewing and editing a scheduled SMS message, using an Engine for the
 * database and alarms and a WizardManager whose ongoing state changes timing, validation and
 * saving. On a fresh start onCreate loads the message named by the intent, or a new one, into a
 * ViewState that holds the form values the views do not keep and survives recreation through
 * Icepick. Pickers, spinners and Rx text streams update that state and set its iChanged flag,
 * which back navigation checks before discarding. Saving validates the fields, may warn about
 * short numeric recipients, then stores and schedules the message.
 */
package com.AlreRel.gui;

import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.MessageCounterTextInputLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.TextKeyListener;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.MessageInTime.R;
import com.AlreRel.engine.Engine;
import com.AlreRel.engine.Message;
import com.AlreRel.gui.wizard.WizardManager;
import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.RecipientEntry;
import com.android.ex.chips.recipientchip.DrawableRecipientChip;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import icepick.Icepick;
import icepick.State;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.parceler.Parcel;
import org.parceler.Parcels;

import static com.google.common.collect.FluentIterable.from;
import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;

public class MessageActivity extends AppCompatActivity implements WizardManager.NewMessageComposerView {
    /**
     * Intent extra holding the id of the message to open; a missing extra or INVALID_MESSAGE_ID
     * means compose a new message.
     */
    private static final String KEY_MESSAGE_ID = "message_id";
    /**
     * Marker for no stored message; ViewState maps every non-positive message id to this value.
     */
    private static final long INVALID_MESSAGE_ID = -1;

    private static final String COMMA_SEPARATOR = ",";

    /**
     * Formats a valid period as hours and minutes; formatValidPeriod switches it to UTC before
     * each use so a count of seconds reads as a duration.
     */
    private static final SimpleDateFormat VALID_PERIOD_FORMATTER = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * getTimeFormatter picks one of the two time formatters from the device's 12 or 24 hour
     * setting.
     */
    private static final SimpleDateFormat HOURS_24_TIME_FORMATTER = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private static final SimpleDateFormat HOURS_12_TIME_FORMATTER = new SimpleDateFormat("hh:mm aaa", Locale.getDefault());

    /**
     * A recipient made only of 4 to 7 digits is treated as a possible premium number; matches()
     * needs the whole string, so 12345 matches while +12345 and 123 do not.
     */
    private static final Pattern SIMPLE_PREMIUM_SMS_NUMBER = Pattern.compile("\\d{4,7}");


    /**
     * Builds an explicit intent for this activity by component name; the id goes in as a long
     * extra and is read back in createOrLoadMessageFromIntent.
     */
    @NonNull
    public static Intent createIntent(long aMessageId) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.mobileffort.alrerel", MessageActivity.class.getName()));
        intent.putExtra(KEY_MESSAGE_ID, aMessageId);

        return intent;
    }


    /**
     * Passes INVALID_MESSAGE_ID, so the activity skips the database lookup and starts a new
     * message.
     */
    @NonNull
    public static Intent createIntent() {
        return createIntent(INVALID_MESSAGE_ID);
    }


    @BindView(R.id.toolbar)
    protected Toolbar iToolbar;

    @BindView(R.id.date_time_layout)
    protected ViewGroup iDateTimeLayout;

    @BindView(R.id.advanced_mode_layout)
    protected ViewGroup iAdvancedModeLayout;

    @BindView(R.id.message_not_editable_text_layout)
    protected ViewGroup iMessageNotEditableTextLayout;

    @BindView(R.id.send_message_date_picker_layout)
    protected TextInputLayout iMessageDateInputLayout;

    @BindView(R.id.send_message_time_picker_layout)
    protected TextInputLayout iMessageTimeInputLayout;

    @BindView(R.id.message_text_layout)
    protected MessageCounterTextInputLayout iMessageTextLayout;

    @BindView(R.id.send_message_date_picker)
    protected EditText iMessageDateEditText;

    @BindView(R.id.send_message_time_picker)
    protected EditText iMessageTimeEditText;

    @BindView(R.id.send_message_repeat_spinner)
    protected Spinner iMessageRepeatSpinner;

    @BindView(R.id.send_message_valid_period_spinner)
    protected Spinner iMessageValidPeriodSpinner;

    @BindView(R.id.message_text_edt)
    protected EditText iMessageEditText;

    @BindView(R.id.message_text_txt)
    protected TextView iMessageTextView;

    @BindView(R.id.message_recipients_input_layout)
    protected TextInputLayout iRecipientsInputLayout;

    @BindView(R.id.message_recipients_input)
    protected RecipientEditTextView iRecipientsInputView;

    /**
     * Saved and restored by Icepick through ViewState.Bundler; on a fresh start onCreate builds it
     * from the loaded message instead.
     */
    @State(ViewState.Bundler.class)
    protected ViewState iViewState;


    private Engine iEngine;

    private WizardManager iWizardManager;

    /**
     * Labels for the repeat spinner, filled once from resources; a label's position is the repeat
     * mode stored in iViewState.
     */
    private final List<String> iRepeatMessageValues = new ArrayList<>();

    /**
     * Backs the valid-period spinner: five fixed entries, a CustomPeriod entry that opens a
     * picker, and at most one CustomEnteredPeriod entry appended for a value outside the fixed
     * ones.
     */
    private final List<ValidPeriodEntry> iValidPeriodValues = new ArrayList<>();

    /**
     * Kept so notifyDataSetChanged can be called after a custom entry is added to
     * iValidPeriodValues.
     */
    private ArrayAdapter<ValidPeriodEntry> iValidPeriodAdapter;

    /**
     * Collects permission requests and Rx view bindings so onDestroy can dispose them together.
     */
    private final CompositeDisposable iSubscriptions = new CompositeDisposable();

    /**
     * Toolbar view of the save action, refreshed in onCreateOptionsMenu and handed to the wizard
     * by viewToSave; null until the menu is built.
     */
    @Nullable
    private View iSaveMenuItemView;

    /**
     * The spinner position is stored as the repeat mode, so the order of the repeat-mode string
     * array must match the stored mode values. Only a selection that differs from the stored mode
     * marks the form as changed, so the selection made in code when the message is shown does not.
     */
    private final AdapterView.OnItemSelectedListener iRepeatMessageOptionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> aAdapterView, View aView, int aPosition, long aId) {
            if (iViewState.iRepeatMode != aPosition)
                iViewState.iChanged = true;
            iViewState.iRepeatMode = aPosition;
        }

        @Override
        public void onNothingSelected(AdapterView<?> aAdapterView) {
        }
    };

    /**
     * Reads the chosen entry from the spinner and lets handleValidPeriodChoice decide whether it
     * changes the state, opens the custom picker, or is ignored because it equals the stored
     * period.
     */
    private final AdapterView.OnItemSelectedListener iValidPeriodOptionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> aAdapterView, View aView, int aPosition, long aId) {
            ValidPeriodEntry selectedItem = (ValidPeriodEntry) aAdapterView.getSelectedItem();
            handleValidPeriodChoice(selectedItem);
        }

        @Override
        public void onNothingSelected(AdapterView<?> aAdapterView) {
        }
    };


    /**
     * Order matters here: Icepick restores iViewState before views are bound, and the option lists
     * are filled before configureViews hands them to the spinner adapters. Only a fresh start
     * loads a message; after recreation the views restore their own content and iViewState comes
     * from the bundle.
     */
    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        setContentView(R.layout.activity_message);

        Icepick.restoreInstanceState(this, aSavedInstanceState);

        ButterKnife.bind(this);

        // Create a ToolBar
        setSupportActionBar(iToolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

        // The Engine opened here owns the database connection that onDestroy closes.
        iEngine = new Engine(new ContextWrapper(this));
        iWizardManager = WizardManager.from(new ContextWrapper(this));

        // init pickers
        createAdvancedOptionsLists();

        configureViews();

        if (aSavedInstanceState == null) {
            Message message = createOrLoadMessageFromIntent(getIntent());

            iViewState = new ViewState(message);

            // An editable stored message loses its pending alarm while on screen; leaving
            // schedules it again, either through saveMessageChanges or
            // rescheduleOrPauseMessageIfNeeded.
            if (iViewState.iMessageId != INVALID_MESSAGE_ID && iViewState.iEditableMessage)
                // In case when message was editing, cancel its scheduling
                iEngine.getAlarmEngine().cancelScheduleMessage(message);

            // updateViews clears iChanged after filling the fields, so the initial fill does not
            // count as an edit.
            updateViews(message);
        }
    }


    /**
     * Text listeners are attached here, after onRestoreInstanceState has put saved text back, so
     * restored text is their starting value rather than a later edit.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle aSavedInstanceState) {
        super.onPostCreate(aSavedInstanceState);

        configureTextChangeListeners();
    }


    /**
     * Reapplies title and simple or advanced mode from iViewState on every resume, then lets the
     * wizard restore its step before editability is applied.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateTitle();
        switchSimpleOrAdvancedMode();

        iWizardManager.loadCurrentStateAndGoIfNeeded(this);

        // If wizard is not ongoing, apply current view state
        // Otherwise wait until wizard state is applied first
        if (!iWizardManager.isWizardOngoing())
            updateEditableViews(iViewState.iEditableMessage);
    }


    /**
     * Splits the restored recipients text on commas into distinct trimmed numbers and enters them
     * again one by one into the emptied recipients view.
     */
    @Override
    protected void onRestoreInstanceState(Bundle aSavedInstanceState) {
        super.onRestoreInstanceState(aSavedInstanceState);
        // Refresh recipients on orientation changes
        setRecipientsToInputView(getPlainRecipientsFromText(iRecipientsInputView.getText().toString()));
    }


    @Override
    protected void onSaveInstanceState(Bundle aOutState) {
        super.onSaveInstanceState(aOutState);

        Icepick.saveInstanceState(this, aOutState);
    }


    /**
     * The wizard gets the first chance to handle back. Otherwise an editable message with edits
     * asks for confirmation, and without edits the stored message is rescheduled or paused before
     * leaving.
     */
    @Override
    public void onBackPressed() {
        boolean handledByWizard = iWizardManager.goPreviousStateIfPossible(this);

        if (!handledByWizard)
            if (hasUnsavedModifications())
                showQuitConfirmation();
            else {
                rescheduleOrPauseMessageIfNeeded();

                super.onBackPressed();
            }
    }


    /**
     * Disposes the Rx subscriptions and the wizard before closing the database opened through the
     * Engine in onCreate.
     */
    @Override
    protected void onDestroy() {
        iSubscriptions.dispose();
        iWizardManager.dispose();

        iEngine.closeDbEngine();

        super.onDestroy();
    }


    /**
     * Inflating can produce a new toolbar view for the save action; when it differs from the
     * stored one it replaces it, and an ongoing wizard redraws its current step so viewToSave
     * returns the new view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu aMenu) {
        super.onCreateOptionsMenu(aMenu);

        getMenuInflater().inflate(R.menu.activity_message, aMenu);

        View toolbarView = iToolbar.findViewById(R.id.action_save_message);
        if (iSaveMenuItemView != toolbarView) {
            iSaveMenuItemView = toolbarView;

            if (iWizardManager.isWizardOngoing())
                iWizardManager.invalidateCurrentStateView(this);
        }

        return true;
    }


    /**
     * Save is shown only for editable messages; when the save item is absent the method returns
     * false, which keeps the menu from being shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem saveMenuItem = menu.findItem(R.id.action_save_message);

        boolean result = false;
        if (saveMenuItem != null) {
            if (iViewState.iEditableMessage)
                saveMenuItem.setVisible(true);
            else
                saveMenuItem.setVisible(false);

            result = true;
        }

        return result;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        boolean result = true;

        switch (aItem.getItemId()) {
            // Home acts like back, so it gets the same wizard, confirmation and rescheduling
            // handling.
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_save_message:
                validateAndSaveMessageChanges();
                break;

            case R.id.action_switch_to_advanced_mode:
                switchToAdvancedMode();
                break;

            case R.id.action_switch_to_simple_mode:
                switchToSimpleMode();
                break;

            default:
                result = super.onOptionsItemSelected(aItem);
                break;
        }

        return result;
    }


    /**
     * Runs the action once the request finishes, whether or not the permissions were granted,
     * since the Boolean result is ignored. The subscription is kept in iSubscriptions so it is
     * disposed with the activity.
     */
    private void requestPermissions(@Nullable final Runnable aAction, @NonNull String... aPermissions) {
        final RxPermissions rxPermissions = new RxPermissions(this);
        final Disposable subscription = rxPermissions.request(aPermissions)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean ignored) throws Exception {
                        if (aAction != null)
                            aAction.run();
                    }
                });

        iSubscriptions.add(subscription);
    }


    /**
     * Each valid period entry pairs a label with a length in seconds. The resource array must hold
     * at least five labels, used in order for one, two, six and twelve hours and the custom
     * choice. CustomPeriod carries VALID_PERIOD_NOT_DEFINED (-1) as its value, since its length is
     * chosen later in a picker.
     */
    private void createAdvancedOptionsLists() {
        iRepeatMessageValues.addAll(Arrays.asList(getResources().getStringArray(R.array.repeatMode_ent)));

        final List<String> validPeriods = Arrays.asList(getResources().getStringArray(R.array.validPeriod_ent));

        iValidPeriodValues.addAll(Arrays.asList(
                    new ValidPeriodEntry(ValidPeriod.ConstantlyValid, getResources().getString(R.string.constantlyValid),
                            TimeUnit.HOURS.toSeconds(0)),
                    new ValidPeriodEntry(ValidPeriod.OneHour, validPeriods.get(0),
                            TimeUnit.HOURS.toSeconds(1)),
                    new ValidPeriodEntry(ValidPeriod.TwoHours, validPeriods.get(1),
                            TimeUnit.HOURS.toSeconds(2)),
                    new ValidPeriodEntry(ValidPeriod.SixHours, validPeriods.get(2),
                            TimeUnit.HOURS.toSeconds(6)),
                    new ValidPeriodEntry(ValidPeriod.TwelveHours, validPeriods.get(3),
                            TimeUnit.HOURS.toSeconds(12)),
                    new ValidPeriodEntry(ValidPeriod.CustomPeriod, validPeriods.get(4),
                            TimeUnit.SECONDS.toSeconds(ValidPeriodEntry.VALID_PERIOD_NOT_DEFINED))
            )
        );
    }


    /**
     * Falls back to a new message when the extra is missing or the database returns null for the
     * id. A new message sends two minutes from now on a whole minute, e.g. 10:41:37 gives 10:43:37
     * and then 10:43:00.
     */
    @NonNull
    private Message createOrLoadMessageFromIntent(@NonNull Intent aIntent) {
        Message message = null;

        // Load the message if intent has been started with extra message id
        long messageId = aIntent.getLongExtra(KEY_MESSAGE_ID, INVALID_MESSAGE_ID);
        if (messageId != INVALID_MESSAGE_ID)
            message = iEngine.getDbEngine().getMessage(messageId);

        if (message == null) {
            message = new Message();

            // Sets default sending date/time
            final Date sendingDate = DateTime.now().plusMinutes(2).withSecondOfMinute(0).withMillisOfSecond(0).toDate();
            message.setSendingDate(sendingDate);
        }

        return message;
    }


    /**
     * Stores the mode in iViewState so onResume and recreation reapply it, then shows the advanced
     * layout and rebuilds the menu.
     */
    private void switchToAdvancedMode() {
        iViewState.iAdvancedMode = true;

        iAdvancedModeLayout.setVisibility(View.VISIBLE);
        invalidateOptionsMenu();
    }


    private void switchToSimpleMode() {
        iViewState.iAdvancedMode = false;

        iAdvancedModeLayout.setVisibility(View.GONE);
        invalidateOptionsMenu();
    }


    /**
     * Starts from the stored row when one exists, so values not set here, such as id and sending
     * status, are kept; a missing row gives a new Message that saveMessageChanges inserts because
     * its id is not positive. Repeat mode and valid period come from iViewState, text and
     * recipients from the views.
     */
    @NonNull
    private Message saveChangesToMessage() {
        Message message = null;

        if (iViewState.iMessageId != INVALID_MESSAGE_ID)
            message = iEngine.getDbEngine().getMessage(iViewState.iMessageId);

        // Create a new message if necessary
        if (message == null)
            message = new Message();

        // Collect parameters from views
        message.setRepeatMode(iViewState.iRepeatMode);
        message.setValidPeriod(iViewState.iValidPeriod);
        message.setMsgText(iMessageEditText.getText().toString());
        message.setRecipients(new ArrayList<>(getRecipientsFromInputView()));
        message.setSendingDate(getMessageSendingDate());

        return message;
    }


    /**
     * While the wizard is ongoing the picked date is ignored and the message goes out two seconds
     * after saving, e.g. 10:00:05.750 gives 10:00:07.000. Otherwise the timestamp from the pickers
     * or the loaded message is used.
     */
    private Date getMessageSendingDate() {
        Date time;

        if (iWizardManager.isWizardOngoing()) {
            final Calendar currentDate = Calendar.getInstance();

            // Send 2 seconds from now, with milliseconds cleared
            currentDate.add(Calendar.SECOND, 2);
            currentDate.set(Calendar.MILLISECOND, 0);
            time = currentDate.getTime();
        } else {
            time = new Date(iViewState.iSendingTimestamp);
        }

        return time;
    }


    /**
     * Nothing happens unless every field is valid. Outside the wizard, saving waits for the
     * SEND_SMS and READ_PHONE_STATE request; inside it, the message is saved at once and the
     * wizard is told. A recipient that looks like a premium number must first be confirmed in a
     * dialog, and cancelling there drops the save.
     */
    private void validateAndSaveMessageChanges() {
        if (!highlightInvalidFieldsIfAny()) {
            // Create a complex runnable for checking permissions and saving message
            final Runnable nextAction = new Runnable() {
                public void run() {
                    if (!iWizardManager.isWizardOngoing()) {
                        requestPermissions(new Runnable() {
                                               public void run() {
                                                   saveMessageChanges();
                                               }
                                           },
                                android.Manifest.permission.SEND_SMS,
                                android.Manifest.permission.READ_PHONE_STATE);
                    } else {
                        // when saving message in wizard mode,
                        // just save it and notify wizard flow
                        saveMessageChanges();
                        iWizardManager.handleMessageSaved();
                    }
                }
            };

            if (hasAnyPremiumSmsRecipient(getRecipientsFromInputView()))
                showPremiumSmsWarningAndExecute(nextAction);
            else
                nextAction.run();
        }
    }


    /**
     * A non-positive id means a new row: it is inserted and the returned id set on the message
     * before scheduling. An existing message moves from a failed state back to scheduled, then its
     * row and recipients are updated. Either way the alarm is scheduled and the activity finishes
     * with RESULT_OK.
     */
    private void saveMessageChanges() {
        Message changedMessage = saveChangesToMessage();

        if (changedMessage.getId() <= 0) {
            long msgId = iEngine.getDbEngine().insertMessage(changedMessage);
            changedMessage.setId(msgId);
        } else {
            changeStatusFromFailedToScheduled(changedMessage);

            iEngine.getDbEngine().updateMessage(changedMessage);
            iEngine.getDbEngine().updateRecipients(changedMessage);
        }

        iEngine.getAlarmEngine().scheduleMessage(changedMessage);

        setResult(RESULT_OK);

        finish();
    }


    /**
     * Both checks always run, so every invalid field shows its error at once; a true result means
     * something is invalid and blocks saving.
     */
    private boolean highlightInvalidFieldsIfAny() {
        boolean isAnyInvalid = false;

        if (!validateSendingDateTime())
            isAnyInvalid = true;

        if (!areRecipientsEntered()) {
            highlightRecipientsEmptyError();
            isAnyInvalid = true;
        }

        return isAnyInvalid;
    }


    /**
     * A read-only message never counts as modified, even when iChanged has been set.
     */
    private boolean hasUnsavedModifications() {
        return iViewState.iEditableMessage && iViewState.iChanged;
    }


    private void switchSimpleOrAdvancedMode() {
        if (iViewState.iAdvancedMode)
            switchToAdvancedMode();
        else
            switchToSimpleMode();
    }


    /**
     * Empty text counts as valid; any other text must fully match the platform phone pattern, and
     * fixText replaces invalid text with an empty string.
     */
    private static class SimplePhoneNumberValidator implements AutoCompleteTextView.Validator {

        @Override
        public boolean isValid(CharSequence text) {
            return TextUtils.isEmpty(text) || Patterns.PHONE.matcher(text).matches();
        }

        @Override
        public CharSequence fixText(CharSequence aInvalidText) {
            return "";
        }

    }


    /**
     * Recipients are comma separated and suggested from phone contacts, non-mobile numbers
     * included; chips cannot be edited and invalid ones are not created. Clicking the date or time
     * field opens a picker seeded with the current iViewState timestamp.
     */
    private void configureViews() {
        final BaseRecipientAdapter adapter = new BaseRecipientAdapter(BaseRecipientAdapter.QUERY_TYPE_PHONE, this);
        adapter.setShowMobileOnly(false);

        iRecipientsInputView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        iRecipientsInputView.setValidator(new SimplePhoneNumberValidator());
        iRecipientsInputView.setAdapter(adapter);
        iRecipientsInputView.setMaxChips(10000);
        iRecipientsInputView.dismissDropDownOnItemSelected(true);

        iRecipientsInputView.enableChipEditing(false);
        iRecipientsInputView.enableInvalidChipCreation(false);

        // Creating arrayAdapters for the spinners
        final ArrayAdapter<String> repeatMessageAdapter =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, iRepeatMessageValues);
        repeatMessageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        iMessageRepeatSpinner.setAdapter(repeatMessageAdapter);

        iValidPeriodAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, iValidPeriodValues);
        iValidPeriodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        iMessageValidPeriodSpinner.setAdapter(iValidPeriodAdapter);

        iMessageDateEditText.setOnClickListener(aView -> showDateDialog(iViewState.iSendingTimestamp));

        iMessageTimeEditText.setOnClickListener(aView -> showTimeDialog(iViewState.iSendingTimestamp));

        iMessageRepeatSpinner.setOnItemSelectedListener(iRepeatMessageOptionListener);
        iMessageValidPeriodSpinner.setOnItemSelectedListener(iValidPeriodOptionListener);
    }


    /**
     * Each stream is added to iSubscriptions. Typing in recipients clears their error; having
     * chips turns typing off and having none turns it back on; focus requests contacts permission;
     * text changes in an editable message rebuild the menu and mark message text edits as changes.
     * The first recipients text seen in an editable message is stored as a baseline, and later
     * texts mark a change only when their set of numbers differs from it.
     */
    private void configureTextChangeListeners() {
        iSubscriptions.add(RxTextView.textChanges(iRecipientsInputView)
                .subscribe(ignored -> iRecipientsInputLayout.setError(null))
        );

        // Disable recipients input on choose any of them
        iSubscriptions.add(RxTextView.textChanges(iRecipientsInputView)
                .map(ignored -> iRecipientsInputView)
                .map(RecipientEditTextView::getRecipients)
                .map(recipients -> recipients.length)
                .distinctUntilChanged()
                .map(recipientsCount -> recipientsCount != 0)
                .subscribe(isAnyRecipient -> {
                    // Runs when the chip count changes, not on every keystroke, e.g. typing
                    // letters while one chip is present keeps the count at 1 and does nothing.
                    if (isAnyRecipient)
                        disableRecipientsInput(iRecipientsInputView);
                    else
                        enableRecipientsInput(iRecipientsInputView);
                })
        );

        // On focus, hide soft keyboard if input is disabled and request contacts permission
        iSubscriptions.add(RxView.focusChanges(iRecipientsInputView)
                .subscribe(aFocused -> {
                    if (aFocused) {
                        // A null key listener is how disableRecipientsInput turns typing off, so
                        // the keyboard that focus brings up is hidden again.
                        if (iRecipientsInputView.getKeyListener() == null)
                            hideSoftKeyboard(iRecipientsInputView);

                        requestPermissions(null, android.Manifest.permission.READ_CONTACTS);
                    }
                }));

        // Force invalidating menu options when text fields are changed
        iSubscriptions.add(RxTextView.textChanges(iRecipientsInputView)
                .mergeWith(RxTextView.textChanges(iMessageEditText))
                .filter(ignored -> iViewState.iEditableMessage)
                .subscribe(ignored -> invalidateOptionsMenu())
        );

        // Catch any not initial changes to composable text as modification
        iSubscriptions.add(RxTextView.textChanges(iMessageEditText)
                .skipInitialValue()
                .filter(ignored -> iViewState.iEditableMessage)
                .distinctUntilChanged()
                .subscribe(ignored -> iViewState.iChanged = true)
        );

        // Track initial recipients text to find out whether actual modification occurs
        iSubscriptions.add(RxTextView.afterTextChangeEvents(iRecipientsInputView)
                .filter(ignored -> iViewState.iEditableMessage)
                .map(aEvent -> aEvent.view().getText().toString())
                .distinctUntilChanged()
                .take(1)
                .subscribe(aText -> iViewState.iRecipientsText = aText));

        // Catch any changes of entered recipients text as modification
        iSubscriptions.add(RxTextView.afterTextChangeEvents(iRecipientsInputView)
                .filter(ignored -> iViewState.iEditableMessage)
                .map(aEvent -> aEvent.view().getText().toString())
                .distinctUntilChanged()
                .skip(1)
                .subscribe(aText -> {
                    // Compares sets of trimmed numbers, so order, spacing and repeats do not
                    // count: "a, b" and "b,a,a" give equal sets. A baseline that is still null
                    // counts as no recipients.
                    Set<String> currentRecipients =
                            getPlainRecipientsFromText(Strings.nullToEmpty(iViewState.iRecipientsText));
                    Set<String> newRecipients =
                            getPlainRecipientsFromText(aText);

                    if (!newRecipients.equals(currentRecipients))
                        iViewState.iChanged = true;
                }));
    }


    /**
     * Splits on commas, trims each part and drops empty ones, e.g. " 111 , ,222," gives {111,
     * 222}; the set keeps first-seen order and removes duplicates.
     */
    @NonNull
    private Set<String> getPlainRecipientsFromText(@NonNull String aText) {
        return FluentIterable.from(aText.split(COMMA_SEPARATOR))
                .transform(String::trim)
                .filter(Predicates.not(Strings::isNullOrEmpty))
                .toSet();
    }


    /**
     * Joda months run 1 to 12 while the picker takes 0 to 11, so March (3) is passed as 2;
     * handleMessageDateChanged adds the 1 back.
     */
    private void showDateDialog(long aSendDate) {
        final DateTime dateTime = new DateTime(aSendDate);

        final int year = dateTime.getYear();
        final int monthOfYear = dateTime.getMonthOfYear() - 1;
        final int dayOfMonth = dateTime.getDayOfMonth();

        final DatePickerDialog pickerDialog =
                DatePickerDialog.newInstance(this::handleMessageDateChanged, year, monthOfYear, dayOfMonth);
        pickerDialog.show(getFragmentManager(), "MessageDatePickerDialog");
    }


    /**
     * Splits the time of day into parts, e.g. 14:05:30 gives minute of day 845 minus 840 = 5
     * minutes and second of day 50730 minus 300 minus 50400 = 30 seconds.
     */
    private void showTimeDialog(long aSendDateInMilliseconds) {
        boolean is24HourFormat = DateFormat.is24HourFormat(this);

        final DateTime dateTime = new DateTime(aSendDateInMilliseconds);
        final int hours = dateTime.getHourOfDay();
        final int minutes = (int) (dateTime.getMinuteOfDay() - HOURS.toMinutes(hours));
        final int seconds = (int) (dateTime.getSecondOfDay()
                - MINUTES.toSeconds(minutes) - HOURS.toSeconds(hours));

        final TimePickerDialog timeDialog =
                TimePickerDialog.newInstance(this::handleMessageTimeChanged, is24HourFormat);
        timeDialog.initialize(this::handleMessageTimeChanged, hours, minutes, seconds, is24HourFormat);

        timeDialog.show(getFragmentManager(), "MessageTimePickerDialog");
    }


    /**
     * Splits the stored period into a 24-hour picker's fields, e.g. 5430 s gives 1 h, 30 min and
     * 30 s. On dismiss the spinner goes back to the entry matching the stored period, so leaving
     * without a choice does not keep CustomPeriod selected; the lookup throws if that period has
     * no entry.
     */
    private void showCustomValidPeriodDialog(long aValidPeriodInSeconds) {
        final TimePickerDialog validPeriodDialog =
                TimePickerDialog.newInstance(this::handleCustomValidPeriodChoice, true);

        final long hours = TimeUnit.SECONDS.toHours(aValidPeriodInSeconds);
        final long minutes = TimeUnit.SECONDS.toMinutes(aValidPeriodInSeconds - HOURS.toSeconds(hours));
        final long seconds = aValidPeriodInSeconds - HOURS.toSeconds(hours) - MINUTES.toSeconds(minutes);

        validPeriodDialog.initialize(
                this::handleCustomValidPeriodChoice,
                (int) hours, (int) minutes, (int) seconds, true
        );

        validPeriodDialog.setOnDismissListener(aDialogInterface -> {
            final int index = getValidPeriodIndexByValue(iViewState.iValidPeriod);
            iMessageValidPeriodSpinner.setSelection(index);
        });

        validPeriodDialog.show(getFragmentManager(), "MessageCustomValidPeriodDialog");
    }


    /**
     * Date and time fields only get formatted text; the timestamp itself lives in iViewState.
     * Message text goes to the editable field or the read-only view depending on editability. A
     * stored period outside the fixed ones gets its own entry first, so the index lookup, which
     * throws when nothing matches, finds it.
     */
    private void updateViews(@NonNull Message aMessage) {
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        final SimpleDateFormat timeFormatter = getTimeFormatter();

        final Date sendingDate = aMessage.getSendingDate();

        iMessageDateEditText.setText(dateFormatter.format(sendingDate));

        iMessageTimeEditText.setText(timeFormatter.format(sendingDate));

        if (iViewState.iEditableMessage)
            iMessageEditText.setText(aMessage.getMsgText());
        else
            iMessageTextView.setText(aMessage.getMsgText());

        ensureCustomValidPeriodInList(aMessage.getValidPeriod());
        final int index = getValidPeriodIndexByValue(aMessage.getValidPeriod());
        iMessageValidPeriodSpinner.setSelection(index);

        iMessageRepeatSpinner.setSelection(aMessage.getRepeatMode());

        addRecipientsToInputView(aMessage.getRecipients());

        iViewState.iChanged = false;
    }


    /**
     * A message keeps INVALID_MESSAGE_ID until it has been saved, so only a new message gets the
     * new-message title.
     */
    private void updateTitle() {
        if (iViewState.iMessageId == INVALID_MESSAGE_ID)
            setTitle(R.string.newMsgTitle);
        else
            setTitle(R.string.viewMsgTitle);
    }


    /**
     * Enables or disables date, time, both spinners and recipients together; focusability follows,
     * so disabled fields cannot take focus.
     */
    private void updateEditableViews(boolean aEditable) {
        iMessageDateEditText.setEnabled(aEditable);
        iMessageDateEditText.setFocusable(aEditable);

        iMessageTimeEditText.setEnabled(aEditable);
        iMessageTimeEditText.setFocusable(aEditable);

        iMessageRepeatSpinner.setEnabled(aEditable);
        iMessageValidPeriodSpinner.setEnabled(aEditable);

        iRecipientsInputView.setEnabled(aEditable);
        iRecipientsInputView.setFocusable(aEditable);

        // Show either the editable message text or the read-only one
        if (aEditable) {
            iMessageTextLayout.setVisibility(View.VISIBLE);
            iMessageNotEditableTextLayout.setVisibility(View.GONE);
        } else {
            iMessageTextLayout.setVisibility(View.GONE);
            iMessageNotEditableTextLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Keeps the date and milliseconds of the stored timestamp and replaces hour, minute and
     * second, then marks the form changed and revalidates so a time in the past shows its error at
     * once.
     */
    private void handleMessageTimeChanged(TimePickerDialog aPickerDialog, int aHourOfDay, int aMinute, int aSecond) {
        final Date updatedDate = new DateTime(iViewState.iSendingTimestamp)
                .withHourOfDay(aHourOfDay)
                .withMinuteOfHour(aMinute)
                .withSecondOfMinute(aSecond)
                .toDate();

        iViewState.iSendingTimestamp = updatedDate.getTime();

        iViewState.iChanged = true;

        final SimpleDateFormat timeFormatter = getTimeFormatter();
        iMessageTimeEditText.setText(timeFormatter.format(updatedDate));
        validateSendingDateTime();
    }


    /**
     * Adds 1 to the picker's 0-based month, e.g. 11 becomes December (12); the time of day is kept
     * from the stored timestamp before the form is marked changed and revalidated.
     */
    private void handleMessageDateChanged(DatePickerDialog aPickerDialog, int aYear, int aMonthOfYear, int aDayOfMonth) {
        final Date updatedDate = new DateTime(iViewState.iSendingTimestamp)
                .withYear(aYear)
                .withMonthOfYear(aMonthOfYear + 1)
                .withDayOfMonth(aDayOfMonth)
                .toDate();

        iViewState.iSendingTimestamp = updatedDate.getTime();
        iViewState.iChanged = true;

        final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        iMessageDateEditText.setText(dateFormatter.format(updatedDate));
        validateSendingDateTime();
    }


    /**
     * Reads the device 12 or 24 hour setting on each call, so a changed setting applies to the
     * next formatted time.
     */
    @NonNull
    private SimpleDateFormat getTimeFormatter() {
        boolean is24HourFormat = DateFormat.is24HourFormat(this);

        return is24HourFormat ? HOURS_24_TIME_FORMATTER : HOURS_12_TIME_FORMATTER;
    }


    /**
     * Expired only when strictly earlier than now; a timestamp equal to the current millisecond
     * still passes.
     */
    private boolean isSendingDateExpired() {
        return Instant.now().getMillis() > iViewState.iSendingTimestamp;
    }


    /**
     * commitDefault runs first so text typed but not yet committed is handled before valid chips
     * are counted.
     */
    private boolean areRecipientsEntered() {
        iRecipientsInputView.commitDefault();
        final Collection<RecipientEntry> validRecipients = getValidRecipients(iRecipientsInputView);
        return validRecipients.size() != 0;
    }


    private void highlightRecipientsEmptyError() {
        iRecipientsInputLayout.setError(getString(R.string.inputRecipients));
        iRecipientsInputView.requestFocus();
    }


    /**
     * During the wizard the date is never treated as expired, since getMessageSendingDate replaces
     * it with a time just after saving. Errors are set or cleared on the date and time fields
     * together.
     */
    private boolean validateSendingDateTime() {
        boolean valid;

        boolean isExpired = false;

        if (!iWizardManager.isWizardOngoing())
            isExpired = isSendingDateExpired();

        if (isExpired) {
            iMessageTimeInputLayout.setError(getString(R.string.error_sending_time_in_past_message));
            iMessageDateInputLayout.setError(getString(R.string.error_sending_date_in_past_message));
            valid = false;
        } else {
            iMessageTimeInputLayout.setError(null);
            iMessageDateInputLayout.setError(null);
            valid = true;
        }

        return valid;
    }


    /**
     * Discard leaves without saving edits, after rescheduling or pausing the stored message; the
     * edit button only closes the dialog, which back or an outside touch cannot cancel.
     */
    private void showQuitConfirmation() {
        new AlertDialog.Builder(this)
            .setMessage(getString(R.string.message_changes_warning_message))
            .setCancelable(false)
            .setPositiveButton(R.string.message_changes_warning_action_discard, (dialog, id) -> {
                rescheduleOrPauseMessageIfNeeded();
                dismissComposer();
            })
            .setNegativeButton(R.string.message_changes_warning_action_edit, null)
            .show();
    }


    /**
     * The action runs only on Continue; Cancel leaves the message unsaved and the screen open.
     */
    private void showPremiumSmsWarningAndExecute(@NonNull Runnable aAction) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.message_premium_warning_title)
            .setMessage(R.string.message_premium_warning_message)
            .setCancelable(false)
            .setPositiveButton(R.string.message_premium_warning_action_continue, (dialog, id) -> {
                aAction.run();
            })
            .setNegativeButton(R.string.message_premium_warning_action_cancel, null)
            .show();
    }


    /**
     * Stops at the first match; an empty collection gives false.
     */
    private boolean hasAnyPremiumSmsRecipient(@NonNull Collection<String> aRecipients) {
        boolean found = false;

        for (String recipient : aRecipients)
            if (SIMPLE_PREMIUM_SMS_NUMBER.matcher(recipient).matches()) {
                found = true;
                break;
            }

        return found;
    }


    /**
     * Only the two failed states become scheduled; every other status, disabled included, is left
     * as it is.
     */
    private void changeStatusFromFailedToScheduled(@NonNull Message aMessage) {
        switch (aMessage.getSendingStatus()) {
            case Message.STATE_VALID_PERIOD_FAILED:
            case Message.STATE_SENDING_FAILED:
                aMessage.setSendingStatus(Message.STATE_SCHEDULED);
                break;

            default:
                break;
        }
    }


    /**
     * Restores the alarm that onCreate cancelled when leaving without saving, working on the
     * stored row so unsaved edits are not written. It acts only when the lookup returns a message
     * that canSchedule allows; a sending time from iViewState that is already past disables the
     * message and cancels its alarm, otherwise the message is scheduled again.
     */
    private void rescheduleOrPauseMessageIfNeeded() {
        if (iViewState.iEditableMessage) {
            Message message = iEngine.getDbEngine().getMessage(iViewState.iMessageId);

            if (message != null && message.canSchedule()) {
                // The sending time may already be in the past; pause the message in that case
                if (new Instant(iViewState.iSendingTimestamp).isBeforeNow()) {
                    message.setSendingStatus(Message.STATE_DISABLED);

                    iEngine.getDbEngine().updateMessage(message);
                    iEngine.getAlarmEngine().cancelScheduleMessage(message);
                } else
                    iEngine.getAlarmEngine().scheduleMessage(message);
            }
        }
    }


    /**
     * Choosing the entry that already matches the stored period does nothing, which also ignores
     * selections made in code. CustomPeriod opens the picker seeded with the current period and
     * changes no state; a fixed entry is stored, marks the form changed and drops any
     * custom-entered entry.
     */
    private void handleValidPeriodChoice(@NonNull ValidPeriodEntry aSelectedValidPeriod) {
        if (iViewState.iValidPeriod != aSelectedValidPeriod.getValueInSeconds()) {
            if (aSelectedValidPeriod.getValidPeriod() == ValidPeriod.CustomPeriod) {
                showCustomValidPeriodDialog(iViewState.iValidPeriod);
            } else {
                iViewState.iValidPeriod = (int) aSelectedValidPeriod.getValueInSeconds();
                iViewState.iChanged = true;

                removeValidPeriodFromListIfAny(ValidPeriod.CustomEnteredPeriod);
            }
        }
    }


    /**
     * Converts the picked time to seconds, e.g. 1:30:00 gives 3600 + 1800 + 0 = 5400. A new custom
     * entry is added only for a value that no fixed entry has, so picking 2:00 selects the
     * existing two-hour entry.
     */
    private void handleCustomValidPeriodChoice(TimePickerDialog aPickerDialog,
                                               int aHourOfDay, int aMinute, int aSecond) {
        final long validPeriodInSeconds = HOURS.toSeconds(aHourOfDay) + MINUTES.toSeconds(aMinute) + aSecond;

        removeValidPeriodFromListIfAny(ValidPeriod.CustomEnteredPeriod);

        if (ensureCustomValidPeriodInList(validPeriodInSeconds))
            iValidPeriodAdapter.notifyDataSetChanged();

        // Stored before the selection, so a selection callback that runs at once sees it as
        // equal and ignores it.
        iViewState.iValidPeriod = (int) validPeriodInSeconds;
        final int index = getValidPeriodIndexByValue(validPeriodInSeconds);
        iMessageValidPeriodSpinner.setSelection(index);
        iViewState.iChanged = true;
    }


    /**
     * Returns true only when it appended an entry, leaving callers to notify the adapter. A fixed
     * value such as 3600 adds nothing, while 5400 replaces any earlier custom-entered entry with
     * one labelled 01:30.
     */
    private boolean ensureCustomValidPeriodInList(long aCustomValidPeriodInSeconds) {
        boolean added = false;

        final boolean isDistinctPeriod = isDistinctValidPeriod(aCustomValidPeriodInSeconds);

        if (isDistinctPeriod) {
            removeValidPeriodFromListIfAny(ValidPeriod.CustomEnteredPeriod);

            iValidPeriodValues.add(new ValidPeriodEntry(ValidPeriod.CustomEnteredPeriod,
                    formatValidPeriod(aCustomValidPeriodInSeconds),
                    aCustomValidPeriodInSeconds)
            );

            added = true;
        }

        return added;
    }


    /**
     * Formats the seconds as a UTC time of day after the epoch, e.g. 5400 s gives 01:30; seconds
     * are not shown, so 5430 s also gives 01:30.
     */
    @NonNull
    private String formatValidPeriod(long aValidPeriodInSeconds) {
        VALID_PERIOD_FORMATTER.setTimeZone(DateTimeZone.UTC.toTimeZone());

        return VALID_PERIOD_FORMATTER.format(SECONDS.toMillis(aValidPeriodInSeconds));
    }


    /**
     * Removes only the first entry of that kind, which is enough because the list holds at most
     * one CustomEnteredPeriod.
     */
    private void removeValidPeriodFromListIfAny(@NonNull ValidPeriod aValidPeriod) {
        final Optional<ValidPeriodEntry> existentValue =
                from(iValidPeriodValues)
                        .filter((ValidPeriodEntry input) -> input.getValidPeriod() == aValidPeriod)
                        .first();

        if (existentValue.isPresent())
            iValidPeriodValues.remove(existentValue.get());
    }


    /**
     * Matches on the seconds value, so the first entry with that value wins. The long parameter
     * boxes to Long, which is what the transformed list holds; a value with no entry throws
     * IndexOutOfBoundsException, so custom values must be added first.
     */
    private int getValidPeriodIndexByValue(long aValidPeriodInSeconds) {
        int index = from(iValidPeriodValues)
                .transform(ValidPeriodEntry::getValueInSeconds)
                .toList()
                .indexOf(aValidPeriodInSeconds);

        if (index == -1)
            throw new IndexOutOfBoundsException("The requested valid period is missing in the list.");

        return index;
    }


    /**
     * These values must match the fixed entries built in createAdvancedOptionsLists; the
     * CustomPeriod value -1 is not among them and counts as distinct.
     */
    private boolean isDistinctValidPeriod(long aValidPeriodInSeconds) {
        final List<Long> predefinedValidPeriods = Arrays.asList(
                0L,
                HOURS.toSeconds(1),
                HOURS.toSeconds(2),
                HOURS.toSeconds(6),
                HOURS.toSeconds(12)
        );

        return !predefinedValidPeriods.contains(aValidPeriodInSeconds);
    }


    private void addRecipientsToInputView(@NonNull Collection<String> aPhoneNumbers) {
        if (!aPhoneNumbers.isEmpty())
            for (String number : aPhoneNumbers)
                iRecipientsInputView.append(number);
    }


    /**
     * Clears the view first so the numbers are not appended after the old text.
     */
    private void setRecipientsToInputView(@NonNull Collection<String> aPhoneNumbers) {
        iRecipientsInputView.setText(null);

        addRecipientsToInputView(aPhoneNumbers);
    }


    /**
     * Collects destinations of valid chips in chip order and skips chips whose entry is invalid.
     */
    @NonNull
    private Collection<String> getRecipientsFromInputView() {
        final DrawableRecipientChip[] chips = iRecipientsInputView.getRecipients();

        final Collection<String> result = new ArrayList<>(chips.length);

        for (DrawableRecipientChip chip : chips) {
            RecipientEntry entry = chip.getEntry();

            if (entry.isValid())
                result.add(entry.getDestination());
        }

        return result;
    }


    /**
     * Applies the same validity filter as getRecipientsFromInputView but keeps whole entries; its
     * caller only counts them.
     */
    @NonNull
    private static Collection<RecipientEntry> getValidRecipients(@NonNull RecipientEditTextView aView) {
        return from(aView.getRecipients())
                .transform(DrawableRecipientChip::getEntry)
                .filter(RecipientEntry::isValid)
                .toList();
    }


    /**
     * With TYPE_NULL and no key listener the view takes no typed text, so chips stay its only
     * content; the focus handler checks that null listener.
     */
    private static void disableRecipientsInput(@NonNull RecipientEditTextView aTextView) {
        aTextView.setInputType(InputType.TYPE_NULL);
        aTextView.setKeyListener(null);

        hideSoftKeyboard(aTextView);
    }


    /**
     * Restores plain text entry without suggestions, with the standard key listener that
     * disableRecipientsInput removed.
     */
    private static void enableRecipientsInput(@NonNull RecipientEditTextView aTextView) {
        aTextView.setInputType(
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        | InputType.TYPE_CLASS_TEXT);

        aTextView.setKeyListener(TextKeyListener.getInstance());
    }


    /**
     * Returns early for a null view or an inactive input manager; otherwise tries
     * HIDE_IMPLICIT_ONLY first and repeats with HIDE_NOT_ALWAYS when that call returns false.
     */
    private static void hideSoftKeyboard(@Nullable View aView) {
        if (aView == null)
            return;

        final InputMethodManager inputManager =
                (InputMethodManager)aView.getContext().getSystemService(INPUT_METHOD_SERVICE);
        if (inputManager == null || !inputManager.isActive())
            return;

        boolean result = inputManager.hideSoftInputFromWindow(aView.getWindowToken(),
                InputMethodManager.HIDE_IMPLICIT_ONLY);
        if (!result)
            inputManager.hideSoftInputFromWindow(aView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
    }


    // NewMessageComposerView implementation
    @Override
    @Nullable
    public View anyView() {
        return iRecipientsInputView;
    }


    // NewMessageComposerView implementation
    @Override
    @NonNull
    public MessageCounterTextInputLayout viewToEnterMessageText() {
        return iMessageTextLayout;
    }


    // NewMessageComposerView implementation
    @Override
    @NonNull
    public TextInputLayout viewToEnterRecipients() {
        return iRecipientsInputLayout;
    }


    // NewMessageComposerView implementation
    @Override
    @NonNull
    public ViewGroup viewOfDateTime() {
        return iDateTimeLayout;
    }


    // NewMessageComposerView implementation
    @Nullable
    @Override
    public View viewToSave() {
        // Null until onCreateOptionsMenu has found the save action's view in the toolbar.
        return iSaveMenuItemView;
    }


    // NewMessageComposerView implementation
    @Override
    public void dismissComposer() {
        // Ends the screen with RESULT_CANCELED and saves nothing; the discard button of the quit
        // dialog ends here too.
        setResult(RESULT_CANCELED);
        finish();
    }


    /**
     * Spinner item whose toString supplies the label the ArrayAdapter shows, while
     * getValueInSeconds is what index lookups compare.
     */
    private static class ValidPeriodEntry {
        /**
         * Value of the CustomPeriod entry, whose length is only known once the picker returns.
         */
        public static final int VALID_PERIOD_NOT_DEFINED = -1;

        private ValidPeriod iValidPeriod;


        private String iValidPeriodLabel;


        private long iValueInSeconds;

        public ValidPeriodEntry(@NonNull ValidPeriod aValidPeriod, @NonNull String aValidPeriodLabel,
                                long aValueInSeconds) {
            iValidPeriod = aValidPeriod;
            iValidPeriodLabel = aValidPeriodLabel;
            iValueInSeconds = aValueInSeconds;
        }

        @NonNull
        public ValidPeriod getValidPeriod() {
            return iValidPeriod;
        }

        public long getValueInSeconds() {
            return iValueInSeconds;
        }

        @Override
        public String toString() {
            return iValidPeriodLabel;
        }
    }


    /**
     * CustomPeriod is the fixed entry that opens the picker; CustomEnteredPeriod tags the single
     * appended entry holding a picked or loaded length.
     */
    private enum ValidPeriod {
        ConstantlyValid,
        OneHour,
        TwoHours,
        SixHours,
        TwelveHours,
        CustomPeriod,
        CustomEnteredPeriod
    }


    /**
     * Form state the views do not keep, parcelled field by field for Icepick; the no-argument
     * constructor is the one the parcel reader uses.
     */
    @Parcel
    protected static class ViewState {
        public long iMessageId = INVALID_MESSAGE_ID;

        /**
         * Decides whether save is offered, fields are enabled and edits count as changes.
         */
        public boolean iEditableMessage = false;

        /**
         * Valid period length in seconds; 0 matches the ConstantlyValid entry.
         */
        public int iValidPeriod = 0;

        /**
         * Repeat mode, equal to the selected position of the repeat spinner.
         */
        public int iRepeatMode = 0;

        /**
         * Sending time in epoch milliseconds, written by the date and time pickers.
         */
        public long iSendingTimestamp = 0;

        public boolean iAdvancedMode = false;

        /**
         * Baseline recipients text from the first change seen in an editable message; null until
         * then.
         */
        @Nullable
        public String iRecipientsText;

        /**
         * Set by user edits and cleared by updateViews; hasUnsavedModifications reads it.
         */
        public boolean iChanged = false;

        protected ViewState() {
        }

        /**
         * A non-positive id, as a new Message may have, becomes INVALID_MESSAGE_ID, so every new
         * message is recognized by that one value.
         */
        public ViewState(@NonNull Message aMessage) {
            iMessageId = aMessage.getId();
            if (iMessageId <= 0)
                iMessageId = INVALID_MESSAGE_ID;

            iEditableMessage = isMessageEditable(aMessage);
            iSendingTimestamp = aMessage.getSendingDate().getTime();
            iValidPeriod = aMessage.getValidPeriod();
            iRepeatMode = aMessage.getRepeatMode();
        }

        /**
         * Scheduled, disabled and both failed states allow editing; finished and in-progress
         * messages are read-only. Any other status throws IllegalArgumentException.
         */
        private static boolean isMessageEditable(@NonNull Message aMessage) {
            boolean editable;

            switch (aMessage.getSendingStatus())
            {
                case Message.STATE_SCHEDULED:
                case Message.STATE_VALID_PERIOD_FAILED:
                case Message.STATE_DISABLED:
                case Message.STATE_SENDING_FAILED:
                    editable = true;
                    break;

                case Message.STATE_FINISHED:
                case Message.STATE_SENDING_IN_PROGRESS:
                    editable = false;
                    break;

                default:
                    throw new IllegalArgumentException("Wrong message status: " + aMessage.getSendingStatus());
            }

            return editable;
        }


        /**
         * Wraps the state with Parceler so Icepick can put it in a Bundle; get throws
         * IllegalStateException when nothing was stored under the key.
         */
        public static class Bundler implements icepick.Bundler<ViewState> {
            @Override
            public void put(String aKey, ViewState aViewState, Bundle aBundle) {
                aBundle.putParcelable(aKey, Parcels.wrap(aViewState));
            }

            @NonNull
            @Override
            public ViewState get(String aKey, Bundle aBundle) {
                ViewState state = Parcels.unwrap(aBundle.getParcelable(aKey));

                if (state == null)
                    throw new IllegalStateException("The view state is missing in bundle");

                return state;
            }
        }
    }
}
