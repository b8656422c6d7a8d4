/*
 * Binds MainActivity's views for ButterKnife: a constructor looks each view up under a root and
 * writes it into the activity's fields, and unbind undoes that. The target field doubles as the
 * bound flag, and the fab is kept so its listener can be taken off again.
 */
package com.AlreRel.gui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.MessageInTime.R;

/**
 * Assigns MainActivity's view fields by id and sends fab clicks to createNewMessage. unbind nulls
 * them again, and calling it a second time throws.
 */
public class MainActivity_ViewBinding implements Unbinder
{
  private MainActivity target;

  private View viewFab;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target)
  {
    // With no root given, the window's whole decor view is searched, so setContentView has to have
    // run first.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source)
  {
    this.target = target;

    View view;
    // A missing fab throws, and the last argument names the field and method in that error.
    view = Utils.findRequiredView(source, R.id.fab, "field 'iFab' and method 'createNewMessage'");
    target.iFab = Utils.castView(view, R.id.fab, "field 'iFab'", FloatingActionButton.class);
    viewFab = view;
    // The debouncing listener lets one click through and ignores more until the main thread has
    // run again, so a fast double tap calls createNewMessage once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.createNewMessage();
      }
    });
    target.iToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'iToolbar'", Toolbar.class);
    target.iMessagesList = Utils.findRequiredViewAsType(source, R.id.message_list, "field 'iMessagesList'", RecyclerView.class);
    target.iEmptyTextView = Utils.findRequiredView(source, android.R.id.empty, "field 'iEmptyTextView'");
  }

  @Override
  @CallSuper
  public void unbind()
  {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iFab = null;
    target.iToolbar = null;
    target.iMessagesList = null;
    target.iEmptyTextView = null;

    // The listener is taken off the kept view so the view no longer holds the activity through it.
    viewFab.setOnClickListener(null);
    viewFab = null;
  }
}
