/*
 * Drives the registration dialogs for an activity around a RegistrationEngine and reports the
 * user's path through them to an Observer, which is told either to continue or to exit. Results
 * from the engine arrive on a worker thread and are reposted to the main looper under one shared
 * token, so close can drop any that are still pending. Shown alert dialogs are tracked so close
 * can dismiss them, and a single progress dialog stands for an outstanding request. The activity
 * is held weakly and read each time a dialog is built.
 */
package com.AlreRel.gui.registration;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.support.v7.app.AlertDialog;

import com.MessageInTime.R;
import com.mobileffort.registration.lib.RegistrationEngine;
import com.mobileffort.registration.lib.RegistrationRequestListener;
import com.mobileffort.registration.lib.RegistrationStatus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A wrapper for message registration engine that takes care for corresponding UI.
 *
 */
@UiThread
public final class RegistrationUi implements RegistrationRequestListener
{
  /**
   * Each place that calls it clears it right after, so one stored observer gets at most one
   * callback.
   */
  private @Nullable Observer iObserver;
  private final WeakReference<Activity> iActivity;
  private final RegistrationEngine iRegEngine;
  private final Handler iUiHandler;
  private @Nullable ProgressDialog iWaitNote;
  /**
   * Holds only dialogs built by showDialog, each of which removes itself on dismiss; the progress
   * dialog is kept apart in iWaitNote.
   */
  private final Collection<Dialog> iShownDialogs = new ArrayList<Dialog>(1);
  /**
   * Any object works, as long as postRunnable and close pass the same instance.
   */
  private static final Object HANDLER_CANCELLATION_TOKEN = "dummy_token";



  public RegistrationUi(@NonNull Activity aActivity,
      @NonNull RegistrationEngine aRegEngine)
  {
    iActivity = new WeakReference<Activity>(aActivity);
    iUiHandler = new Handler(Looper.getMainLooper());
    iRegEngine = aRegEngine;
  }



  /**
   * Call this when the activity goes away. It cancels the request, drops runnables already posted
   * and dismisses every tracked dialog and the wait note.
   */
  public void close()
  {
    iRegEngine.cancelRequest();
    iUiHandler.removeCallbacksAndMessages(HANDLER_CANCELLATION_TOKEN);
    dismissAllDialogs();
  }



  @AnyThread
  private void postRunnable(@NonNull Runnable aRunnable)
  {
    // postAtTime with the current uptime runs the runnable as soon as possible, like post, but
    // tags it with the token that close removes.
    iUiHandler.postAtTime(aRunnable, HANDLER_CANCELLATION_TOKEN,
        (SystemClock.uptimeMillis()));
  }



  /**
   * A registered app continues at once and synchronously; otherwise the observer is stored and the
   * dialogs start on a later main-looper turn.
   */
  public void handleApplicationStart(@NonNull Observer aObserver)
  {
    if (iRegEngine.getRegistrationStatus().isRegistered())
    {
      aObserver.onContinueWorking();
    }
    else
    {
      iObserver = aObserver;
      postRunnable(this::handleUiLaunched);
    }
  }



  /**
   * Does nothing, and calls no observer, when already registered.
   */
  public void requestRegistration(@NonNull Observer aObserver)
  {
    if (!iRegEngine.getRegistrationStatus().isRegistered())
    {
      iObserver = aObserver;
      iRegEngine.requestRegistration(this);
      showWaitNote();
    }
  }



  /**
   * Registered takes precedence over trial, and the trial text includes the expiration from the
   * status.
   */
  public @NonNull String getRegistrationStatus()
  {
    String regStatusStr;
    RegistrationStatus status = iRegEngine.getRegistrationStatus();
    if (status.isRegistered())
    {
      regStatusStr = iActivity.get().getString(R.string.label_registered_status);
    }
    else if (status.isTrial())
    {
      regStatusStr = iActivity.get().getString(R.string.label_trial_mode_status,
          status.getTrialExpiration());
    }
    else
    {
      regStatusStr = iActivity.get().getString(R.string.label_not_registered_status);
    }
    return regStatusStr;
  }



  public void showFeatureUnavailableNote()
  {
    showNotification(R.string.reg_note_feature_unavailable_msg, null);
  }



  /**
   * Precedence is access denied, then single shot, then trial; any other status shows nothing.
   * These notes carry no listener, so OK only closes them.
   */
  private void showRegistrationStatusNote()
  {
    RegistrationStatus status = iRegEngine.getRegistrationStatus();
    if (status.isAccessDenied())
    {
      showNotification(R.string.status_access_denied_msg, null);
    }
    else if (status.isSingleShot())
    {
      showNotification(R.string.status_single_shot_msg, null);
    }
    else if (status.isTrial())
    {
      CharSequence msg = iActivity.get().getString(R.string.status_trial_mode_msg,
          status.getTrialExpiration());
      showNotification(msg, null);
    }
  }



  /**
   * Not cancelable, so the dialog closes only through its button; a null listener just dismisses
   * it.
   */
  public void showNotification(@StringRes int aMsgId, @Nullable OnClickListener aOkListener)
  {
    AlertDialog.Builder dialog = new AlertDialog.Builder(iActivity.get());
    dialog.setMessage(aMsgId);
    dialog.setCancelable(false);
    dialog.setPositiveButton(R.string.dialogOk, aOkListener);
    showDialog(dialog);
  }



  public void showNotification(CharSequence aMsg, @Nullable OnClickListener aOkListener)
  {
    AlertDialog.Builder dialog = new AlertDialog.Builder(iActivity.get());
    dialog.setMessage(aMsg);
    dialog.setCancelable(false);
    dialog.setPositiveButton(R.string.dialogOk, aOkListener);
    showDialog(dialog);
  }



  private void showConfirmation(@StringRes int aMsgId,
      @Nullable OnClickListener aYesListener,
      @Nullable OnClickListener aNoListener)
  {
    AlertDialog.Builder dialog = new AlertDialog.Builder(iActivity.get());
    dialog.setMessage(aMsgId);
    dialog.setCancelable(false);
    dialog.setPositiveButton(R.string.dialogYes, aYesListener);
    dialog.setNegativeButton(R.string.dialogNo, aNoListener);
    showDialog(dialog);
  }



  @UiThread
  private void showDialog(AlertDialog.Builder aDialog)
  {
    // The dismiss listener removes the dialog from the tracked set, so dismissAllDialogs only sees
    // dialogs that are still open.
    aDialog.setTitle(R.string.reg_note_title);
    final Collection<Dialog> shownDialogs =  iShownDialogs;
    aDialog.setOnDismissListener(
        (di) -> shownDialogs.remove(di));
    Dialog dialog = aDialog.show();
    iShownDialogs.add(dialog);
  }


  
  private void handleUiLaunched()
  {
    // Confirmation is asked on first launch and whenever no request has been started. Once a
    // request has been started, the status note is shown and the observer continues at once,
    // without waiting for OK.
    if (iRegEngine.isFirstLaunch())
    {
      showRegistrationConfirmation();
    }
    else
    {
      boolean sendTried = iRegEngine.isRequestInitiated();
      if (sendTried)
      {
        showRegistrationStatusNote();
        if (iObserver != null)
        {
          iObserver.onContinueWorking();
          iObserver = null;
        }
      }
      else
      {
        showRegistrationConfirmation();
      }
    }
  }



  /**
   * @see RegistrationRequestListener#onRequestCompleted(RequestStatus, RegistrationStatus)
   */
  @WorkerThread
  @Override
  public void onRequestCompleted(@NonNull RequestStatus aRequestStatus,
      @NonNull RegistrationStatus aStatus)
  {
    // Runs on a worker thread, so all dialog work is posted to the main looper; the request status
    // itself is not used.
    postRunnable(() -> handleRequestCompleted(aStatus));
  }



  @UiThread
  private void handleRequestCompleted(@NonNull RegistrationStatus aStatus)
  {
    dismissWaitNote();
    // Order matters: access denied wins over trial, trial over registered, and registered over
    // single shot. A status matching none of these shows no note and calls no observer.
    if (aStatus.isAccessDenied())
    {
      showRequestStatusNote(R.string.reg_request_access_denied_note_msg);
    }
    else if (aStatus.isTrial())
    {
      showTrialModeNotification();
    }
    else
    {
      if (aStatus.isRegistered())
      {
        showRequestStatusNote(R.string.reg_request_success_reg_note_msg);
      }
      else if (aStatus.isSingleShot())
      {
        showRequestStatusNote(R.string.reg_request_single_shot_note_msg);
      }
    }
  }



  /**
   * @see RegistrationRequestListener#onRequestError(RequestStatus)
   */
  @WorkerThread
  @Override
  public void onRequestError(@NonNull RequestStatus aRequestStatus)
  {
    postRunnable(this::handleRequestFailure);
  }



  private void handleRequestFailure()
  {
    dismissWaitNote();
    // Reads the engine's current status, since the error callback carries none; a single-shot
    // status gets its own message.
    RegistrationStatus status = iRegEngine.getRegistrationStatus();
    if (status.isSingleShot())
    {
      showRequestStatusNote(R.string.reg_request_error_but_single_shot_note_msg);
    }
    else
    {
      showRequestStatusNote(R.string.reg_request_error_note_msg);
    }
  }



  private void showRequestStatusNote(@StringRes int aMsgId)
  {
    // Pressing OK releases the stored observer to continue.
    showNotification(aMsgId, new ContinueWorkingClickListener());
  }



  private void dismissWaitNote()
  {
    if (iWaitNote != null)
    {
      iWaitNote.dismiss();
      iWaitNote = null;
    }
  }



  private void dismissAllDialogs()
  {
    dismissWaitNote();
    for (Dialog dialog: iShownDialogs)
    {
      dialog.dismiss();
    }
    iShownDialogs.clear();
  }



  private void showWaitNote()
  {
    // At most one progress dialog is shown at a time; a second request while one is open reuses
    // it.
    if (iWaitNote == null)
    {
      Resources resources = iActivity.get().getResources();
      // Indeterminate and cancelable: cancelling stops the request and tells the observer to exit.
      iWaitNote = ProgressDialog.show(iActivity.get(),
          resources.getString(R.string.reg_note_title),
          resources.getString(R.string.reg_request_wait_msg),
          true, true,
          (dialog) -> {
            //  onCancelListener
            iRegEngine.cancelRequest();
            if (iObserver != null)
            {
              iObserver.onExitRequired();
              iObserver = null;
            }
          });
      iWaitNote.setOnDismissListener((dialog) -> {
        //  onDismissListener
        if (iWaitNote == dialog)
        {
          iWaitNote = null;
        }
      });
    }
  }



  private void showRegistrationConfirmation()
  {
    DialogInterface.OnClickListener listener = new ConfirmationDialogListener();
    // One listener handles both buttons and tells them apart by the button id.
    showConfirmation(R.string.reg_request_confirmation_msg, listener, listener);
  }



  public void showAccessDeniedNotification()
  {
    showNotification(R.string.reg_request_access_denied_note_msg,
        new ContinueWorkingClickListener());
  }



  private void showTrialModeNotification()
  {
    RegistrationStatus status = iRegEngine.getRegistrationStatus();
    CharSequence msg = iActivity.get().getString(R.string.reg_request_trial_mode_note_msg,
        status.getTrialExpiration());
    showNotification(msg, new ContinueWorkingClickListener());
  }




  /**
   * Shared OK handler for request-result notes and the access denied note.
   */
  private class ContinueWorkingClickListener implements DialogInterface.OnClickListener
  {
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      if (iObserver != null)
      {
        iObserver.onContinueWorking();
        iObserver = null;
      }
    }
  }

  private class ConfirmationDialogListener implements DialogInterface.OnClickListener
  {
    @Override
    public void onClick(DialogInterface aDialog, int aId)
    {
      // Yes starts the request and shows the wait dialog, leaving the observer to the result
      // notes; No asks the observer to exit.
      aDialog.dismiss();
      switch (aId)
      {
        case DialogInterface.BUTTON_NEGATIVE: //  NO
          if (iObserver != null)
          {
            iObserver.onExitRequired();
            iObserver = null;
          }
          break;
        case DialogInterface.BUTTON_POSITIVE: //  YES
          iRegEngine.requestRegistration(RegistrationUi.this);
          showWaitNote();
          break;
      }
    }
  }

  @UiThread
  public static interface Observer
  {
    /**
     * Both methods are called on the main thread.
     */
    void onContinueWorking();
    void onExitRequired();
  }
}
