/*
 * Runs a step-by-step onboarding guide over two kinds of activity, a scheduled-messages list and a
 * message composer, and keeps the current step as an enum ordinal in a private preferences file.
 * Public entry points first check that the activity implements one of the view-provider
 * interfaces. They then reconcile the in-memory step with the stored one and with the activity on
 * screen, and build a TourGuide overlay for that step. Each step's builder finds its guided view
 * through the activity's interface and attaches a tooltip and a themed wizard panel whose buttons
 * call back into the transition methods. Builders register Rx subscriptions in one shared
 * CompositeDisposable, which is cleared whenever the running guide is dismissed. The permissions
 * step chains a runtime permission request with a database poll and moves to a success or failure
 * step depending on the outcome.
 */
package com.AlreRel.gui.wizard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.MessageCounterTextInputLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.MessageInTime.R;
import com.AlreRel.engine.DbEngine;
import com.AlreRel.engine.Message;
import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.RecipientEntry;
import com.android.ex.chips.recipientchip.DrawableRecipientChip;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;
import tourguide.tourguide.TourGuideHelper;

import static com.AlreRel.gui.wizard.WizardState.Congratulations;
import static com.AlreRel.gui.wizard.WizardState.CreateNewMessage;
import static com.AlreRel.gui.wizard.WizardState.EnterDateTime;
import static com.AlreRel.gui.wizard.WizardState.EnterMessageText;
import static com.AlreRel.gui.wizard.WizardState.EnterRecipients;
import static com.AlreRel.gui.wizard.WizardState.Finished;
import static com.AlreRel.gui.wizard.WizardState.RequestPermissions;
import static com.AlreRel.gui.wizard.WizardState.RevokedPermissions;
import static com.AlreRel.gui.wizard.WizardState.SaveAndScheduleMessage;
import static tourguide.tourguide.Overlay.Style.CIRCLE;
import static tourguide.tourguide.Overlay.Style.NO_HOLE;
import static tourguide.tourguide.Overlay.Style.ROUNDED_RECTANGLE;

/**
 * Implementing Disposable lets the owner release every pending subscription at once. After
 * dispose, the shared CompositeDisposable disposes anything added to it later instead of keeping
 * it, so guides built afterwards get no live text, attach or permission subscriptions.
 */
@SuppressWarnings ( { "unused", "WeakerAccess" } )
@UiThread
public final class WizardManager implements Disposable {
    // The step in memory. It starts from the stored value, and every later assignment is followed
    // by saveStateToPreferences, so the field and the preferences file stay in step.
    @NonNull
    private WizardState             iWizardState;

    @NonNull
    private final Context           iContext;

    // The step is stored as a WizardState ordinal under STATE_KEY. Reordering the enum's constants
    // therefore changes which step an already stored number is read back as.
    private static final String     PREFERENCES_FILE = "wizard.prefs";
    private static final String     STATE_KEY = "wizard_state";

    // How long waitForCompletedMessages sleeps between its first and its second, final check of
    // the database.
    private static final Duration   WAIT_COMPLETED_MESSAGE = Duration.standardSeconds ( 7 );

    // The guide currently on screen, or null when none is shown. goCurrentStateIfNeeded builds a
    // new guide only while this is null, and dismissRunningGuide cleans it up and resets it to
    // null.
    @Nullable
    private TourGuide iRunningGuide;

    // Holds the subscriptions that belong to the current guide: text watches, attach and detach
    // hooks, layout waits and the permission flow. dismissRunningGuide clears it so it can be
    // reused, and only dispose() disposes it for good.
    private final CompositeDisposable iSubscriptions = new CompositeDisposable ();

    // Selects which side of the tooltip bubble is rounded. setupOneSideRoundedTooltip turns this
    // into padding and a background drawable.
    private enum TooltipRoundSide {
        Left,
        Right
    }

    // Fallback view source. getViewForState uses it for states without a dedicated view, such as
    // Congratulations, and the stub guide plays on it.
    public interface AnyViewProvider {
        @Nullable
        View anyView ();
    }

    // Implemented by the list activity. The list anchors both permission steps, and the floating
    // button anchors CreateNewMessage.
    public interface MessagesListView extends AnyViewProvider {
        @NonNull
        RecyclerView viewOfScheduledMessagesList ();

        @NonNull
        FloatingActionButton viewToCreateNewMessage ();
    }

    // Implemented by the composer. viewToSave may return null, in which case
    // SaveAndScheduleMessage falls back to the stub guide. dismissComposer is called after the
    // user confirms skipping the wizard.
    public interface NewMessageComposerView extends AnyViewProvider {
        @NonNull
        MessageCounterTextInputLayout viewToEnterMessageText ();

        @NonNull
        TextInputLayout viewToEnterRecipients ();

        @NonNull
        ViewGroup viewOfDateTime ();

        @Nullable
        View viewToSave ();

        void dismissComposer ();
    }

    // When nothing is stored yet, the wizard starts at CreateNewMessage. That default is not
    // written to preferences until the first transition saves.
    @NonNull
    public static WizardManager from ( @NonNull Context context ) {
        WizardState currentState = loadStateFromPreferences ( context ).or ( CreateNewMessage );

        return new WizardManager ( context, currentState );
    }

    private WizardManager (
            @NonNull Context context,
            @NonNull WizardState currentState ) {

        iContext = context;
        iWizardState = currentState;
    }

    // Re-reads preferences so that a step saved by any other WizardManager using the same file is
    // adopted here. When the step differs, the guide built for the old step is dropped before
    // goCurrentStateIfNeeded presents one for the new step.
    public void loadCurrentStateAndGoIfNeeded ( @NonNull Activity activity ) {
        ensureViewProvider ( activity );

        WizardState stateInPreferences = loadStateFromPreferences ( activity ).or ( CreateNewMessage );
        if ( iWizardState != stateInPreferences ) {
            iWizardState = stateInPreferences;
            saveStateToPreferences ();

            dismissRunningGuide ();
        }

        goCurrentStateIfNeeded ( activity );
    }

    public WizardState getCurrentState () {
        return iWizardState;
    }

    // Adjusts the step to fit the activity on screen, then presents a guide only if none is
    // running. Repeated calls therefore never stack overlays. A Finished wizard shows nothing.
    public void goCurrentStateIfNeeded ( @NonNull Activity activity ) {
        ensureViewProvider ( activity );

        // Example: with EnterDateTime stored and the list activity resuming, the adjusted step is
        // CreateNewMessage. The change is saved and any old guide is dismissed.
        WizardState validatedState = adjustedStateIfNeeded ( activity, iWizardState );
        if ( iWizardState != validatedState ) {
            iWizardState = validatedState;
            saveStateToPreferences ();

            dismissRunningGuide ();
        }

        if ( iWizardState != Finished ) {
            if ( iRunningGuide == null ) {
                presentGuideCurrentState ( activity );
            }
        }
    }

    // Advances one step and presents the guide for it. Continue buttons and taps on a NO_HOLE
    // overlay call this. At Finished, nextState returns Finished unchanged and the private
    // overload does nothing.
    public void goNextState ( @NonNull Activity activity ) {
        ensureViewProvider ( activity );

        WizardState nextState = nextState ( iWizardState );
        goNextState ( activity, nextState );
    }

    // Advances without an activity, so no guide is built here. The new step's guide appears on a
    // later goCurrentStateIfNeeded or invalidateCurrentStateView. Only reaching Finished dismisses
    // the running guide at this point.
    public void assignNextState () {
        WizardState newState = nextState ( iWizardState );

        if ( iWizardState != newState ) {
            iWizardState = newState;
            saveStateToPreferences ();

            if ( iWizardState == Finished ) {
                dismissRunningGuide ();
            }
        }
    }

    // Steps back only from the four composer steps that hasPreviousState accepts, and rebuilds the
    // guide for the earlier step. The result is true only when the step actually changed. Inside
    // the composer, a move back to CreateNewMessage is refused, the stored step stays as it was
    // and false is returned.
    public boolean goPreviousStateIfPossible ( @NonNull Activity activity ) {
        boolean moved = false;

        ensureViewProvider ( activity );

        WizardState newState = previousState ( iWizardState );
        if ( iWizardState != newState ) {
            // The composer cannot step back to CreateNewMessage, which belongs to the messages list
            if ( !( activity instanceof NewMessageComposerView ) || newState != CreateNewMessage ) {
                iWizardState = newState;
                saveStateToPreferences ();

                presentGuideCurrentState ( activity );

                moved = true;
            }
        }

        return moved;
    }

    // Saving a message completes SaveAndScheduleMessage, so the wizard advances without presenting
    // a guide.
    public void handleMessageSaved () {
        assignNextState ();
    }

    // True for every step except Finished, including Congratulations and RevokedPermissions.
    public boolean isWizardOngoing () {
        return ( iWizardState != Finished );
    }

    // Rebuilds the guide when the view the activity now supplies for the step is not the same
    // instance the running guide plays on, as after views are recreated. The comparison is by
    // identity. When no guide runs, this behaves like goCurrentStateIfNeeded.
    public void invalidateCurrentStateView ( @NonNull Activity activity ) {
        ensureViewProvider ( activity );

        if ( iWizardState != Finished ) {
            if ( iRunningGuide != null ) {
                View currentGuideView = TourGuideHelper.getPlayedView ( iRunningGuide );
                View newGuideView = getViewForState ( activity, iWizardState );

                if ( newGuideView != currentGuideView ) {
                    dismissRunningGuide ();

                    presentGuideCurrentState ( activity );
                }
            }
            else {
                goCurrentStateIfNeeded ( activity );
            }
        }
    }

    // Returns absent when the key was never written, which the from factory and
    // loadCurrentStateAndGoIfNeeded turn into CreateNewMessage. Otherwise the stored ordinal
    // indexes values(). The default passed to getInt is never used, because contains was checked
    // first.
    @NonNull
    private static Optional<WizardState> loadStateFromPreferences ( @NonNull Context context ) {
        SharedPreferences preferences = context.getSharedPreferences ( PREFERENCES_FILE, Context.MODE_PRIVATE );

        Optional<WizardState> state;
        if ( !preferences.contains ( STATE_KEY ) ) {
            state = Optional.absent ();
        }
        else {
            int rawState = preferences.getInt ( STATE_KEY, CreateNewMessage.ordinal () );
            state = Optional.of ( WizardState.values ()[ rawState ] );
        }

        return state;
    }

    // apply() writes to disk asynchronously but updates the in-memory preferences at once, so a
    // following loadStateFromPreferences in the same process already sees the new ordinal.
    private void saveStateToPreferences () {
        SharedPreferences preferences = iContext.getSharedPreferences ( PREFERENCES_FILE, Context.MODE_PRIVATE );

        preferences.edit ()
        .putInt ( STATE_KEY, iWizardState.ordinal () )
        .apply ();
    }

    // Finished is terminal. Any other step moves to the constant declared right after it, so the
    // enum's declaration order must be the wizard's sequence, and every constant except Finished
    // needs one declared after it.
    @NonNull
    private static WizardState nextState ( @NonNull WizardState state ) {
        if ( state != Finished ) {
            state = WizardState.values ()[ state.ordinal () + 1 ];
        }
        return state;
    }

    // Steps back by one ordinal only for steps that hasPreviousState accepts. Others come back
    // unchanged, which callers detect by comparing identities.
    @NonNull
    private static WizardState previousState ( @NonNull WizardState state ) {
        if ( hasPreviousState ( state ) ) {
            state = WizardState.values ()[ state.ordinal () - 1 ];
        }
        return state;
    }

    // The four cases fall through to one assignment, and no break is needed because it is the last
    // statement. Every other step, Finished included, yields false.
    private static boolean hasPreviousState ( @NonNull WizardState state ) {
        boolean result = false;

        switch ( state ) {
            case EnterMessageText:
            case EnterRecipients:
            case EnterDateTime:
            case SaveAndScheduleMessage:
                result = true;
        }

        return result;
    }

    // Jumps straight to Finished from any step. It is used when a skip is confirmed and by the
    // continue button of RevokedPermissions. It restores free rotation and is a no-op once the
    // wizard is finished.
    private void goFinalState ( @NonNull Activity activity ) {
        if ( iWizardState != Finished ) {
            iWizardState = Finished;
            saveStateToPreferences ();

            dismissRunningGuide ();
            unlockScreenOrientation ( activity );
        }
    }

    // In the composer, CreateNewMessage moves on to the next step, because the composer's own
    // steps begin there. On the list, any composer step falls back to CreateNewMessage, so an
    // unfinished composition restarts from the floating button. All other combinations pass
    // through unchanged.
    @NonNull
    private static WizardState adjustedStateIfNeeded ( @NonNull Activity activity, @NonNull WizardState state ) {
        if ( state == CreateNewMessage && activity instanceof NewMessageComposerView ) {
            state = nextState ( state );
        }
        else if ( activity instanceof MessagesListView ) {
            switch ( state ) {
                case EnterMessageText:
                case EnterRecipients:
                case EnterDateTime:
                case SaveAndScheduleMessage:
                    // Composer steps restart from the messages list
                    state = CreateNewMessage;
                    break;
            }
        }

        return state;
    }

    // Dismisses first, so the shared subscriptions only ever belong to one guide. Orientation is
    // then locked, which has no effect in the composer.
    private void presentGuideCurrentState ( @NonNull Activity activity ) {
        dismissRunningGuide ();

        iRunningGuide = createGuideForState ( activity, iWizardState );

        lockScreenOrientation ( activity );
    }

    // Finished has no guide and would reach the default branch and throw. Every caller checks for
    // Finished before getting here.
    @NonNull
    private TourGuide createGuideForState ( @NonNull Activity activity, @NonNull WizardState state ) {
        TourGuide result;

        switch ( state ) {
            case CreateNewMessage:
                result = configureCreateMessageWizardGuide ( activity );
                break;

            case RequestPermissions:
                result = configureRequestPermissionsWizardGuide ( activity );
                break;

            case RevokedPermissions:
                result = configureRevokedPermissionsWizardGuide ( activity );
                break;

            case EnterMessageText:
                result = configureEnterMessageTextWizardGuide ( activity );
                break;

            case EnterRecipients:
                result = configureEnterRecipientsWizardGuide ( activity );
                break;

            case EnterDateTime:
                result = configureDateTimeWizardGuide ( activity );
                break;

            case SaveAndScheduleMessage:
                result = configureSaveAndScheduleWizardGuide ( activity );
                break;

            case Congratulations:
                result = configureCongratulationsWizardGuide ( activity );
                break;

            default:
                throw new IllegalStateException ( "Unexpected state to present: " + state );
        }

        return result;
    }

    // The circle hole highlights the create button. No continue button is shown, and createOverlay
    // leaves click-through for the hole enabled for this style, so the user taps the button
    // itself. Skipping opens the confirmation dialog.
    private TourGuide configureCreateMessageWizardGuide ( @NonNull Activity activity ) {
        View guidedView = requireViewForState ( activity, CreateNewMessage );

        // Guide configuration

        ToolTip tooltip = createDefaultTooltip ( activity, R.string.wizard_welcome_tooltip_text, TooltipRoundSide.Left )
                .setGravity( Gravity.END | Gravity.TOP );

        TourGuide guide = TourGuide.init ( activity )
                .setOverlay ( createOverlay ( activity, CIRCLE ) )
                .setToolTip ( tooltip )
                .setPointer ( new Pointer() )
                .playOn ( guidedView );

        // Wizard UI configuration

        CommonWizardView wizardView = new CommonWizardView( new ContextThemeWrapper( activity, R.style.AppTheme_Wizard ) );
        wizardView.setWizardText ( activity.getString ( R.string.wizard_welcome_message ) );
        wizardView.setContinueVisibility ( View.GONE );
        wizardView.setSkipButtonListener ( aView -> showSkipConfirmationDialog ( activity ) );
        wizardView.setWizardStep ( CreateNewMessage );

        // The panel joins the overlay only once the guided view is attached, as
        // performActionOnGlobalLayout arranges.
        setupWizardView ( guide, guidedView, wizardView );

        return guide;
    }

    // Rounded highlight around the text input with no pointer arrow. Continue is always enabled
    // here, unlike the recipients step.
    private TourGuide configureEnterMessageTextWizardGuide ( @NonNull Activity activity ) {
        MessageCounterTextInputLayout guidedView = requireViewForState ( activity, EnterMessageText );

        // Guide configuration

        ToolTip tooltip = createDefaultTooltip ( activity, R.string.wizard_message_edit_text_tooltip_text, TooltipRoundSide.Right )
                .setGravity( Gravity.START | Gravity.BOTTOM );

        TourGuide guide = TourGuide.init ( activity )
                .setOverlay ( createOverlay ( activity, ROUNDED_RECTANGLE ) )
                .setToolTip ( tooltip )
                .setPointer ( null )
                .playOn ( guidedView );

        // Wizard UI configuration

        CommonWizardView wizardView = new CommonWizardView( new ContextThemeWrapper( activity, R.style.AppTheme_Wizard ) );
        wizardView.setSkipButtonListener ( aView -> showSkipConfirmationDialog ( activity ) );
        wizardView.setContinueButtonListener ( aView -> goNextState ( activity ) );
        wizardView.setWizardStep ( EnterMessageText );

        setupWizardView ( guide, guidedView, wizardView );

        return guide;
    }

    // Continue is enabled only while at least one valid recipient chip exists. The value is
    // computed once here and again after every text change.
    private TourGuide configureEnterRecipientsWizardGuide ( @NonNull Activity activity ) {
        TextInputLayout layout = requireViewForState ( activity, EnterRecipients );
        // The layout's edit text must be a RecipientEditTextView, or the cast throws. The assert
        // runs only when assertions are enabled.
        RecipientEditTextView editText = ( RecipientEditTextView ) layout.getEditText ();
        assert ( editText != null );

        // Guide configuration

        ToolTip tooltip = createDefaultTooltip ( activity, R.string.wizard_message_edit_recipients_tooltip_text, TooltipRoundSide.Right )
                .setGravity( Gravity.START | Gravity.TOP );

        TourGuide guide = TourGuide.init ( activity )
                .setOverlay ( createOverlay ( activity, ROUNDED_RECTANGLE ) )
                .setToolTip ( tooltip )
                .setPointer ( null )
                .playOn ( layout );

        // Wizard UI configuration

        CommonWizardView wizardView = new CommonWizardView( new ContextThemeWrapper( activity, R.style.AppTheme_Wizard ) );
        wizardView.setContinueEnabled ( getValidRecipients ( editText ).size () > 0 );
        wizardView.setSkipButtonListener ( aView -> showSkipConfirmationDialog ( activity ) );
        wizardView.setContinueButtonListener ( aView -> goNextState ( activity ) );
        wizardView.setWizardStep ( EnterRecipients );

        // Kept in iSubscriptions, so the text watch ends when this guide is dismissed.
        iSubscriptions.add ( RxTextView.afterTextChangeEvents ( editText )
                .subscribe ( event -> wizardView.setContinueEnabled ( getValidRecipients ( editText ).size () > 0 ) )
        );

        setupWizardView ( guide, layout, wizardView );

        return guide;
    }

    // Invalid entries are dropped, and an empty field gives an empty list.
    @NonNull
    private static Collection<RecipientEntry> getValidRecipients ( @NonNull RecipientEditTextView editText ) {
        // Example: two chips, one invalid, give a list of one, so continue is enabled. With no
        // chips the list is empty and continue stays disabled.
        return FluentIterable.from ( editText.getRecipients () )
                .transform ( DrawableRecipientChip::getEntry )
                .filter ( RecipientEntry::isValid )
                .toList ();
    }

    // The date and time pickers are found by id inside the highlighted layout. They are disabled
    // while the wizard panel is attached and enabled again when it detaches, so they cannot be
    // changed while the panel is up.
    private TourGuide configureDateTimeWizardGuide ( @NonNull Activity activity ) {
        View dateTimeLayout = requireViewForState ( activity, EnterDateTime );
        View datePicker = dateTimeLayout.findViewById ( R.id.send_message_date_picker );
        View timePicker = dateTimeLayout.findViewById ( R.id.send_message_time_picker );

        // Guide configuration

        ToolTip tooltip = createDefaultTooltip ( activity, R.string.wizard_message_edit_datetime_tooltip_text, TooltipRoundSide.Right )
                .setGravity( Gravity.START | Gravity.TOP );

        TourGuide guide = TourGuide.init ( activity )
                .setOverlay ( createOverlay ( activity, ROUNDED_RECTANGLE ) )
                .setToolTip ( tooltip )
                .setPointer ( null )
                .playOn ( dateTimeLayout );

        // Wizard UI configuration

        CommonWizardView wizardView = new CommonWizardView ( new ContextThemeWrapper( activity, R.style.AppTheme_Wizard ) );
        wizardView.setSkipButtonListener ( aView -> showSkipConfirmationDialog ( activity ) );
        wizardView.setContinueButtonListener ( aView -> goNextState ( activity ) );
        wizardView.setWizardText ( activity.getString ( R.string.wizard_message_edit_datetime_message ) );
        wizardView.setWizardStep ( EnterDateTime );
        // Only the top padding grows, by the adjustment dimension. Left, right and bottom keep the
        // panel's own padding values.
        wizardView.setTextViewPadding(
                wizardView.getPaddingLeft (),
                wizardView.getPaddingTop () +
                        activity.getResources ()
                                .getDimensionPixelSize ( R.dimen.wizard_message_edit_datetime_message_padding_top_adjustment ),
                wizardView.getPaddingRight (),
                wizardView.getPaddingBottom () );

        iSubscriptions.add ( RxView.attaches ( wizardView ).subscribe ( aVoid -> {
            datePicker.setEnabled ( false );
            timePicker.setEnabled ( false );
        } ) );

        iSubscriptions.add ( RxView.detaches ( wizardView ).subscribe ( aVoid -> {
            datePicker.setEnabled ( true );
            timePicker.setEnabled ( true );
        } ) );

        setupWizardView ( guide, dateTimeLayout, wizardView );

        return guide;
    }

    // When the composer offers no save view, a full-screen stub is shown instead; tapping anywhere
    // on it advances the step.
    private TourGuide configureSaveAndScheduleWizardGuide ( @NonNull Activity activity ) {
        View guidedView = getViewForState ( activity, SaveAndScheduleMessage );
        if ( guidedView == null ) {
            return configureStubWizardGuide ( activity );
        }

        // Guide configuration

        ToolTip tooltip = createDefaultTooltip ( activity, R.string.wizard_message_save_tooltip_text, TooltipRoundSide.Left )
                .setGravity( Gravity.END | Gravity.BOTTOM );

        TourGuide guide = TourGuide.init ( activity )
                .setOverlay ( createOverlay ( activity, CIRCLE ) )
                .setToolTip ( tooltip )
                .setPointer ( new Pointer() )
                .playOn( guidedView );

        // Wizard UI configuration

        SaveAndScheduleWizardView wizardView = new SaveAndScheduleWizardView( new ContextThemeWrapper( activity, R.style.AppTheme_Wizard ) );
        wizardView.setWizardText ( activity.getString ( R.string.wizard_message_save_message ) );
        wizardView.setSkipButtonListener ( aView -> showSkipConfirmationDialog ( activity ) );
        wizardView.setWizardStep ( SaveAndScheduleMessage );

        setupWizardView ( guide, guidedView, wizardView );

        return guide;
    }

    // Every accepted activity is an AnyViewProvider, since both interfaces extend it, so this cast
    // holds once ensureViewProvider has passed. The NO_HOLE overlay from createOverlay advances
    // the wizard on tap.
    @NonNull
    private TourGuide configureStubWizardGuide ( @NonNull Activity activity ) {
        View anyView = ( ( AnyViewProvider ) activity ).anyView();

        return TourGuide.init ( activity )
                .setOverlay ( createOverlay ( activity, NO_HOLE ) )
                .playOn ( anyView );
    }

    // The overlay blocks every touch, inside the hole too. It first plays on the whole list and
    // then re-plays on its first row once that row is laid out. The panel offers to open the
    // system permission settings or to finish the wizard.
    private TourGuide configureRevokedPermissionsWizardGuide ( @NonNull Activity activity ) {
        RecyclerView guidedView = requireViewForState ( activity, RevokedPermissions );

        // Guide configuration

        TourGuide guide = TourGuide.init ( activity )
                .setOverlay ( createOverlay ( activity, ROUNDED_RECTANGLE )
                        .disableClick ( true )
                        .disableClickThroughHole ( true )
                        .setOnClickListener ( null ) )
                .playOn( guidedView );

        // Wizard UI configuration

        RevokedPermissionsWizardView wizardView = new RevokedPermissionsWizardView( new ContextThemeWrapper( activity, R.style.AppTheme_Wizard ) );
        wizardView.setWizardText ( activity.getString ( R.string.wizard_permissions_problem_message ) );
        wizardView.setPermissionButtonListener ( view -> openSystemPermissions() );
        wizardView.setContinueButtonListener ( aView -> goFinalState ( activity ) );
        wizardView.setWizardStep ( RevokedPermissions );

        // globalLayouts fires on every layout pass. The filter waits until the layout manager has
        // position 0 laid out, and firstElement takes just that one pass, so the re-play happens
        // once. Until it does, no wizard panel is added.
        Disposable guideViewSubscription = RxView.globalLayouts ( guidedView )
                .filter ( ignored -> guidedView.getLayoutManager().findViewByPosition ( 0 ) != null )
                .firstElement()
                .subscribe ( ignored -> {
                    View guidedPiece = guidedView.getLayoutManager().findViewByPosition ( 0 );

                    // cleanUp removes the overlay played on the whole list before the guide plays
                    // again on the row. setupWizardView then adds the panel to the new overlay.
                    guide.cleanUp();
                    guide.playOn ( guidedPiece );

                    setupWizardView ( guide, guidedPiece, wizardView );
                } );
        iSubscriptions.add ( guideViewSubscription );

        return guide;
    }

    // Same two-phase play on the list's first row as RevokedPermissions, with no buttons on the
    // panel. After the row is laid out, a timed chain requests the permissions, waits for a sent
    // message, and picks the next step from the result.
    private TourGuide configureRequestPermissionsWizardGuide ( @NonNull Activity activity ) {
        RecyclerView guidedView = requireViewForState ( activity, RequestPermissions );

        // Guide configuration

        TourGuide guide = TourGuide.init ( activity )
                .setOverlay ( createOverlay ( activity, ROUNDED_RECTANGLE )
                        .disableClick ( true )
                        .disableClickThroughHole ( true )
                        .setOnClickListener ( null ) )
                .playOn( guidedView );

        // Wizard UI configuration

        RequestedPermissionsWizardView wizardView = new RequestedPermissionsWizardView( new ContextThemeWrapper( activity, R.style.AppTheme_Wizard ) );
        wizardView.setWizardText ( activity.getString ( R.string.wizard_permissions_request_message ) );
        wizardView.setWizardStep ( RequestPermissions );

        Disposable guideViewSubscription = RxView.globalLayouts ( guidedView )
                .filter ( ignored -> guidedView.getLayoutManager().findViewByPosition ( 0 ) != null )
                .firstElement()
                .subscribe ( ignored -> {
                    View guidedPiece = guidedView.getLayoutManager().findViewByPosition ( 0 );

                    guide.cleanUp();
                    guide.playOn ( guidedPiece );

                    setupWizardView ( guide, guidedPiece, wizardView );

                    performActionOnGlobalLayout ( guidedPiece, () -> {
                        // The chain runs one after another: a 2-second timer, then the SEND_SMS
                        // and READ_PHONE_STATE request, then the database wait. defer postpones
                        // building the database Completable until permissions are granted. A
                        // denial errors out and skips the wait, so both a denial and a timeout
                        // lead to RevokedPermissions.
                        Disposable subscription = Completable.timer ( 2, TimeUnit.SECONDS )
                                .andThen ( requestRequiredPermissions ( activity ) )
                                .andThen ( Completable.defer ( () -> requestCompletedMessages ( activity ) ) )
                                .subscribe (
                                        () -> goNextState ( activity, Congratulations ),
                                        e -> goNextState ( activity, RevokedPermissions ) );
                        iSubscriptions.add ( subscription );
                    } );
                } );
        iSubscriptions.add ( guideViewSubscription );

        return guide;
    }

    // Full-screen overlay with no hole. Skip is hidden and continue becomes a Done button that
    // advances to Finished. The trailing setOnClickListener(null) replaces the tap-to-advance
    // listener createOverlay set for NO_HOLE, so only the button advances.
    private TourGuide configureCongratulationsWizardGuide ( @NonNull Activity activity ) {
        View guidedView = requireViewForState ( activity, Congratulations );

        // Guide configuration

        TourGuide guide = TourGuide.init ( activity )
                .setOverlay ( createOverlay ( activity, NO_HOLE )
                        .disableClick ( true )
                        .disableClickThroughHole ( true )
                        .setOnClickListener ( null ) )
                .playOn( guidedView );

        // Wizard UI configuration

        CommonWizardView wizardView = new CommonWizardView ( new ContextThemeWrapper( activity, R.style.AppTheme_Wizard ) );
        wizardView.setWizardText ( activity.getString ( R.string.wizard_congratulations_message ) );
        wizardView.setSkipVisibility ( View.GONE );
        wizardView.setContinueButtonText ( R.string.wizard_action_done );
        wizardView.setContinueButtonListener ( aView -> goNextState ( activity ) );
        wizardView.setWizardStep ( Congratulations );

        setupWizardView ( guide, guidedView, wizardView );

        return guide;
    }

    // Hole styles block touches outside the hole but let them through it. NO_HOLE blocks all
    // touches and advances one step on a tap. Any other style gets a plain Overlay with the
    // library's defaults.
    @NonNull
    private Overlay createOverlay ( @NonNull Activity activity, Overlay.Style style ) {
        Overlay overlay;

        switch ( style ) {
            case CIRCLE:
            case ROUNDED_RECTANGLE:
            case RECTANGLE:
                overlay = new Overlay()
                        .setBackgroundColor ( getThemeColor ( activity, R.color.wizardOverlayBackground ) )
                        .setStyle ( style )
                        .disableClick ( true )
                        .disableClickThroughHole ( false );
                break;

            case NO_HOLE:
                overlay = new Overlay()
                        .setBackgroundColor ( getThemeColor ( activity, R.color.wizardOverlayBackground ) )
                        .setStyle ( style )
                        .disableClick ( true )
                        .disableClickThroughHole ( true )
                        .setOnClickListener ( aView -> goNextState ( activity ) );
                break;

            default:
                overlay = new Overlay ();
        }

        return overlay;
    }

    // Inflated without a parent, which the lint suppression covers, and cast to ViewGroup, so the
    // layout's root must be one. BOTTOM is only a default, which every caller replaces with its
    // own gravity.
    @SuppressLint("InflateParams")
    @NonNull
    private ToolTip createDefaultTooltip ( @NonNull Activity activity, @StringRes int text, @NonNull TooltipRoundSide side ) {
        View customView = LayoutInflater.from ( activity ).inflate( R.layout.wizard_view_tooltip, null );
        setupOneSideRoundedTooltip ( customView, side );
        TextView textView = customView.findViewById ( android.R.id.text1 );
        textView.setText ( text );

        return new ToolTip()
                .setCustomView ( ( ViewGroup ) customView )
                .setGravity( Gravity.BOTTOM )
                .setShadow ( false );
    }

    // The rounded side gets the larger rounded-side padding and the opposite side the plain
    // padding. Left and Right mirror each other and pick matching background drawables.
    private void setupOneSideRoundedTooltip ( @NonNull View customView, @NonNull TooltipRoundSide side ) {
        Resources r = customView.getContext ().getResources ();

        switch ( side ) {
            case Left:
                customView.setPadding (
                        r.getDimensionPixelOffset ( R.dimen.wizard_tooltip_padding_rounded_side ),
                        r.getDimensionPixelOffset ( R.dimen.wizard_tooltip_padding_top ),
                        r.getDimensionPixelOffset ( R.dimen.wizard_tooltip_padding_plain_side ),
                        r.getDimensionPixelOffset ( R.dimen.wizard_tooltip_padding_bottom ) );

                customView.setBackgroundResource ( R.drawable.wizard_tooltip_rounded_left_background );
                break;

            case Right:
                customView.setPadding (
                        r.getDimensionPixelOffset ( R.dimen.wizard_tooltip_padding_plain_side ),
                        r.getDimensionPixelOffset ( R.dimen.wizard_tooltip_padding_top ),
                        r.getDimensionPixelOffset ( R.dimen.wizard_tooltip_padding_rounded_side ),
                        r.getDimensionPixelOffset ( R.dimen.wizard_tooltip_padding_bottom ) );

                customView.setBackgroundResource ( R.drawable.wizard_tooltip_rounded_right_background );
                break;
        }
    }

    // Adds the panel once the guided view is in a window, then hands focus back to the guided view
    // if it can take it, so input goes there and not to the panel.
    private void setupWizardView ( @NonNull TourGuide guide, @NonNull View guidedView, @NonNull View wizardView ) {
        performActionOnGlobalLayout ( guidedView, () -> {
            guide.getOverlay ().addView ( wizardView );

            // Give focus back to the guided view once the wizard is shown
            if ( guidedView.isFocusable () ) {
                guidedView.requestFocus ();
            }
        } );
    }

    // Runs the action immediately when the view is already attached. Otherwise it waits for the
    // first global layout and removes the listener before running, so the action runs exactly
    // once. Before API 16, only the deprecated removal method exists.
    private static void performActionOnGlobalLayout ( @NonNull final View targetView, @NonNull final Runnable action ) {

        if ( ViewCompat.isAttachedToWindow ( targetView ) ) {
            action.run();
        }
        else {

            ViewTreeObserver observer = targetView.getViewTreeObserver ();
            observer.addOnGlobalLayoutListener ( new ViewTreeObserver.OnGlobalLayoutListener () {
                @Override
                public void onGlobalLayout () {
                    if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
                        // deprecated method should be used in low API level
                        // noinspection deprecation
                        targetView.getViewTreeObserver ().removeGlobalOnLayoutListener ( this );
                    } else {
                        targetView.getViewTreeObserver ().removeOnGlobalLayoutListener ( this );
                    }

                    action.run ();
                }
            });
        }
    }

    // Same-step calls do nothing, so a repeated callback never rebuilds the guide. Example: the
    // permission flow succeeds, the step becomes Congratulations, and its guide is presented.
    // Reaching Finished instead dismisses the guide and restores free rotation.
    private void goNextState ( @NonNull Activity activity, @NonNull WizardState newState ) {
        if ( iWizardState != newState ) {
            iWizardState = newState;
            saveStateToPreferences ();

            if ( iWizardState == Finished ) {
                dismissRunningGuide ();
                unlockScreenOrientation ( activity );
            }
            else {
                presentGuideCurrentState ( activity );
            }
        }
    }

    // clear disposes every subscription of the old guide, including an unfinished permission or
    // database chain, but leaves the container open for the next guide.
    private void dismissRunningGuide () {
        if ( iRunningGuide != null ) {
            iRunningGuide.cleanUp();
            iRunningGuide = null;
        }

        iSubscriptions.clear ();
    }

    // Throws IllegalArgumentException naming the activity class and both interfaces. Every public
    // method that takes an activity calls it first.
    private void ensureViewProvider ( @NonNull Activity activity ) {
        Preconditions.checkArgument (
                activity instanceof MessagesListView || activity instanceof NewMessageComposerView,
                "%s must implement %s, or %s",
                activity.getClass (),
                MessagesListView.class, NewMessageComposerView.class );
    }

    // The casts assume the activity kind matches the step, which adjustedStateIfNeeded arranges
    // for the list. The return is an unchecked cast to the caller's T, so a wrong T fails with
    // ClassCastException where the result is assigned. Congratulations and Finished fall to
    // anyView.
    @Nullable
    private <T extends View> T getViewForState ( @NonNull Activity activity, @NonNull WizardState state ) {
        View result;
        switch ( state ) {
            case CreateNewMessage:
                result = ( ( MessagesListView ) activity ).viewToCreateNewMessage ();
                break;

            case RequestPermissions:
                result = ( ( MessagesListView ) activity ).viewOfScheduledMessagesList ();
                break;

            case RevokedPermissions:
                result = ( ( MessagesListView ) activity ).viewOfScheduledMessagesList ();
                break;

            case EnterMessageText:
                result = ( ( NewMessageComposerView ) activity ).viewToEnterMessageText ();
                break;

            case EnterRecipients:
                result = ( ( NewMessageComposerView ) activity ).viewToEnterRecipients ();
                break;

            case EnterDateTime:
                result = ( ( NewMessageComposerView ) activity ).viewOfDateTime();
                break;

            case SaveAndScheduleMessage:
                result = ( ( NewMessageComposerView ) activity ).viewToSave ();
                break;

            default:
                result = ( ( AnyViewProvider ) activity ).anyView();
        }

        return ( T ) result;
    }

    // Throws IllegalStateException naming the activity and step when no view exists, for example
    // when anyView returns null.
    @NonNull
    private <T extends View> T requireViewForState ( @NonNull Activity activity, @NonNull WizardState state ) {
        T result = getViewForState ( activity, state );

        Preconditions.checkState ( result != null, "%s has no view for %s", activity.getClass(), state );

        return result;
    }

    // The dialog cannot be dismissed by back or an outside tap. Confirming finishes the wizard and
    // also closes the composer when that is the current activity; cancelling only closes the
    // dialog.
    private void showSkipConfirmationDialog ( @NonNull Activity activity ) {
        new AlertDialog.Builder ( activity )
                .setTitle ( R.string.wizard_skip_confirmation_title )
                .setMessage ( R.string.wizard_skip_confirmation_message )
                .setCancelable ( false )
                .setPositiveButton ( R.string.wizard_skip_confirmation_action_skip,
                        ( aDialog, aId ) -> {
                            goFinalState ( activity );

                            if ( activity instanceof NewMessageComposerView ) {
                                ( ( NewMessageComposerView ) activity ).dismissComposer ();
                            }
                        } )
                .setNegativeButton ( R.string.wizard_skip_confirmation_action_cancel, null )
                .show ();
    }

    // Resolves the colour against the activity's theme, so theme-dependent colour resources
    // resolve correctly on newer platforms.
    @ColorInt
    private static int getThemeColor ( @NonNull Activity activity, @ColorRes int resId ) {
        Resources resources = activity.getResources ();
        Resources.Theme theme = activity.getTheme ();

        return ResourcesCompat.getColor ( resources, resId, theme );
    }

    // Uses the vendor permission editor when its system package is present, and the standard
    // app-details screen otherwise. The application context is used, which is why each launch adds
    // FLAG_ACTIVITY_NEW_TASK.
    private void openSystemPermissions () {
        if ( isMiuiInstalled ( iContext ) ) {
            openMiuiApplicationSettings ( iContext );
        }
        else {
            openGenericApplicationSettings ( iContext );
        }
    }

    // getApplicationInfo throws NameNotFoundException when the package is absent, which is turned
    // into false.
    private boolean isMiuiInstalled ( Context context ) {
        try {
            return context.getPackageManager ().getApplicationInfo ( "com.miui.system", 0 ) != null;
        }
        catch ( PackageManager.NameNotFoundException ignored ) {}

        return false;
    }

    // Tries two editor activity class names in turn. Any exception, such as a missing activity,
    // moves on to the next, and the last fallback is the generic app-details settings.
    private void openMiuiApplicationSettings ( Context context ) {
        try {

            Intent intent = new Intent ( "miui.intent.action.APP_PERM_EDITOR" );
            intent.setClassName( "com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity" );
            intent.putExtra( "extra_pkgname", context.getPackageName() );

            intent.addFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
            context.startActivity ( intent );

        }
        catch( Exception e1 ) {

            try {

                Intent intent = new Intent ( "miui.intent.action.APP_PERM_EDITOR" );
                intent.setClassName ( "com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity" );
                intent.putExtra ( "extra_pkgname", context.getPackageName() );

                intent.addFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
                context.startActivity ( intent );

            }
            catch ( Exception e2 ) {
                openGenericApplicationSettings ( iContext );
            }

        }
    }

    // Runs on the computation scheduler. It checks once, sleeps for the timeout, and then checks a
    // final time. Example: with a 7-second timeout and no finished or failed message by then, the
    // thrown exception reaches subscribers as onError. The isDisposed checks skip further database
    // reads after disposal.
    @NonNull
    private Completable waitForCompletedMessages ( @NonNull DbEngine database, @NonNull Duration timeout ) {
        return Completable.create ( aEmitter -> {
                if ( !aEmitter.isDisposed() ) {
                    if ( anyMessageCompleted ( database.getAllMessagesList() ) ) {
                        aEmitter.onComplete();
                    } else {

                        if ( !aEmitter.isDisposed() ) {
                            SystemClock.sleep ( timeout.getMillis() );

                            if ( !aEmitter.isDisposed() ) {
                                if ( anyMessageCompleted ( database.getAllMessagesList() ) ) {
                                    aEmitter.onComplete();
                                } else {
                                    throw new RuntimeException ( "No message completed within timeout interval" );
                                }
                            }
                        }

                    }
                }
            } )
            .subscribeOn ( Schedulers.computation() );
    }

    // The database is opened on subscribe and closed on completion, error or dispose. Results are
    // delivered on the main thread because they change the guide.
    @NonNull
    private Completable requestCompletedMessages ( @NonNull Activity activity ) {
        // Created when the chain is assembled, but opened only on subscribe.
        final DbEngine db = new DbEngine ( activity );

        return waitForCompletedMessages ( db, WAIT_COMPLETED_MESSAGE )
                .doOnSubscribe ( aDisposable -> db.open() )
                .doFinally ( db::close )
                .observeOn ( AndroidSchedulers.mainThread() );
    }

    // RxPermissions emits one boolean for all requested permissions together. true becomes an
    // empty stream that completes, and false becomes an error, so a single denied permission fails
    // the whole request.
    @NonNull
    private Completable requestRequiredPermissions ( @NonNull Activity activity ) {
        return new RxPermissions ( activity )
                .request (
                        android.Manifest.permission.SEND_SMS,
                        android.Manifest.permission.READ_PHONE_STATE )
                .flatMap ( aAllRequestedGranted -> aAllRequestedGranted ?
                        Observable.empty() : Observable.error ( new RuntimeException ( "Permissions not granted" ) ) )
                .ignoreElements();
    }

    // Returns true at the first message whose status is finished or sending failed, so a failed
    // send also counts. An empty list gives false.
    private boolean anyMessageCompleted ( @NonNull Collection<Message> messages ) {
        if ( !messages.isEmpty() ) {
            for ( Message message : messages ) {
                // Sending statuses that count as a completed message
                switch ( message.getSendingStatus () ) {
                    case Message.STATE_FINISHED:
                    case Message.STATE_SENDING_FAILED:
                        return true;
                }
            }
        }

        return false;
    }

    // The package URI points the app-details settings screen at this application.
    private void openGenericApplicationSettings ( Context context ) {
        Uri uri = Uri.fromParts ( "package", context.getPackageName (), null );
        Intent intent = new Intent ( android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri );

        intent.addFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );

        context.startActivity ( intent );
    }

    // Only the list activity is locked, to portrait in either direction. The lock is lifted only
    // when the wizard reaches Finished through goFinalState or goNextState.
    private void lockScreenOrientation ( @NonNull Activity activity ) {
        if ( !( activity instanceof NewMessageComposerView ) ) {
            activity.setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT );
        }
    }

    private void unlockScreenOrientation ( @NonNull Activity activity ) {
        if ( !( activity instanceof NewMessageComposerView ) ) {
            activity.setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
        }
    }

    // Disposes all subscriptions for good. The running guide is not cleaned up and the stored step
    // is left unchanged.
    @Override
    public void dispose () {
        iSubscriptions.dispose ();
    }

    @Override
    public boolean isDisposed () {
        return iSubscriptions.isDisposed ();
    }
}
