/*
 * Copies MainActivity's iceItem and iceAction into a Bundle on save and back out on restore,
 * through one helper built with this class's name, so the activity can rebuild the screen it last
 * showed.
 */
package net.r401.yaruorss;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

import net.r401.yaruorss.data.model.Action;
import net.r401.yaruorss.data.model.Item;

public class MainActivity$$Icepick<T extends net.r401.yaruorss.MainActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("net.r401.yaruorss.MainActivity$$Icepick.", BUNDLERS);
  @Override public void restore(T target, Bundle state) {
    // With no saved bundle, as on a fresh start, both fields stay as they were; MainActivity then
    // sees a null iceAction.
    if (state == null) {
      return;
    }
    target.iceItem = H.getParcelable(state, "iceItem");
    target.iceAction = H.getParcelable(state, "iceAction");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "iceItem", target.iceItem);
    H.putParcelable(state, "iceAction", target.iceAction);
  }
}
