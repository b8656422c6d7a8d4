/*
 * Binds the views of MessageActivity's layout to its fields, and clears them again. Construction
 * looks up each view by resource id under a root view, by default the window's decor view, and
 * assigns it with a type check. unbind sets every field back to null and can succeed only once.
 */
package com.AlreRel.gui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.MessageCounterTextInputLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.MessageInTime.R;
import com.android.ex.chips.RecipientEditTextView;

public class MessageActivity_ViewBinding implements Unbinder
{
  private MessageActivity target;

  @UiThread
  public MessageActivity_ViewBinding(MessageActivity target)
  {
    // Searches the whole window, so the activity's content view must already be set when this is
    // constructed.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MessageActivity_ViewBinding(MessageActivity target, View source)
  {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view has another type, naming the
    // quoted field in the error.
    target.iToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'iToolbar'", Toolbar.class);
    target.iMessageEditText = Utils.findRequiredViewAsType(source, R.id.message_text_edt, "field 'iMessageEditText'", EditText.class);
    target.iMessageTextLayout = Utils.findRequiredViewAsType(source, R.id.message_text_layout, "field 'iMessageTextLayout'", MessageCounterTextInputLayout.class);
    target.iMessageTextView = Utils.findRequiredViewAsType(source, R.id.message_text_txt, "field 'iMessageTextView'", TextView.class);
    target.iMessageNotEditableTextLayout = Utils.findRequiredViewAsType(source, R.id.message_not_editable_text_layout, "field 'iMessageNotEditableTextLayout'", ViewGroup.class);
    target.iMessageDateEditText = Utils.findRequiredViewAsType(source, R.id.send_message_date_picker, "field 'iMessageDateEditText'", EditText.class);
    target.iMessageTimeEditText = Utils.findRequiredViewAsType(source, R.id.send_message_time_picker, "field 'iMessageTimeEditText'", EditText.class);
    target.iMessageDateInputLayout = Utils.findRequiredViewAsType(source, R.id.send_message_date_picker_layout, "field 'iMessageDateInputLayout'", TextInputLayout.class);
    target.iMessageTimeInputLayout = Utils.findRequiredViewAsType(source, R.id.send_message_time_picker_layout, "field 'iMessageTimeInputLayout'", TextInputLayout.class);
    target.iDateTimeLayout = Utils.findRequiredViewAsType(source, R.id.date_time_layout, "field 'iDateTimeLayout'", ViewGroup.class);
    target.iAdvancedModeLayout = Utils.findRequiredViewAsType(source, R.id.advanced_mode_layout, "field 'iAdvancedModeLayout'", ViewGroup.class);
    target.iMessageRepeatSpinner = Utils.findRequiredViewAsType(source, R.id.send_message_repeat_spinner, "field 'iMessageRepeatSpinner'", Spinner.class);
    target.iMessageValidPeriodSpinner = Utils.findRequiredViewAsType(source, R.id.send_message_valid_period_spinner, "field 'iMessageValidPeriodSpinner'", Spinner.class);
    // The layout must use the chips RecipientEditTextView class for this id, or the type check
    // fails.
    target.iRecipientsInputView = Utils.findRequiredViewAsType(source, R.id.message_recipients_input, "field 'iRecipientsInputView'", RecipientEditTextView.class);
    target.iRecipientsInputLayout = Utils.findRequiredViewAsType(source, R.id.message_recipients_input_layout, "field 'iRecipientsInputLayout'", TextInputLayout.class);
  }

  @Override
  @CallSuper
  public void unbind()
  {
    MessageActivity target = this.target;
    // A second call fails here, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its views.
    target.iToolbar = null;
    target.iMessageEditText = null;
    target.iMessageTextLayout = null;
    target.iMessageTextView = null;
    target.iMessageNotEditableTextLayout = null;
    target.iMessageDateEditText = null;
    target.iMessageTimeEditText = null;
    target.iMessageDateInputLayout = null;
    target.iMessageTimeInputLayout = null;
    target.iDateTimeLayout = null;
    target.iAdvancedModeLayout = null;
    target.iMessageRepeatSpinner = null;
    target.iMessageValidPeriodSpinner = null;
    target.iRecipientsInputView = null;
    target.iRecipientsInputLayout = null;
  }
}
