/*
 * Saves and restores the activity's iViewState field in an Android Bundle through the ViewState
 * Bundler registered under the key "iViewState". Restore returns at once for a null bundle, so on
 * a fresh start the field is left for onCreate to set.
 */
package com.AlreRel.gui;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class MessageActivity$$Icepick<T extends MessageActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.AlreRel.gui.MessageActivity$$Icepick.", BUNDLERS);
  static {
    BUNDLERS.put("iViewState", new MessageActivity.ViewState.Bundler());
  }
  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.iViewState = H.getWithBundler(state, "iViewState");
    super.restore(target, state);
  }
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putWithBundler(state, "iViewState", target.iViewState);
  }
}
