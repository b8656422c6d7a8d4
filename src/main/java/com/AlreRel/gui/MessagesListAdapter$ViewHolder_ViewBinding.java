/*
 * Binds a message row's status icon, text and date views to the ViewHolder fields by id with a
 * type check. unbind clears them again and fails if called a second time.
 */
package com.AlreRel.gui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.MessageInTime.R;

public class MessagesListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private MessagesListAdapter.ViewHolder target;

  @UiThread
  public MessagesListAdapter$ViewHolder_ViewBinding(MessagesListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.iStatusImageView = Utils.findRequiredViewAsType(source, R.id.message_status, "field 'iStatusImageView'", ImageView.class);
    target.iTextView = Utils.findRequiredViewAsType(source, R.id.message_text, "field 'iTextView'", TextView.class);
    target.iSendDateView = Utils.findRequiredViewAsType(source, R.id.message_date, "field 'iSendDateView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MessagesListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind hit the null check above.
    this.target = null;

    target.iStatusImageView = null;
    target.iTextView = null;
    target.iSendDateView = null;
  }
}
