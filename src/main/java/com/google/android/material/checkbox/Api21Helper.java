/*
 * Static one-line wrappers around platform calls from API level 21: nested-scrolling toggles,
 * one-way animated checkbox transitions, drawable tinting, card outline clipping and shaping, and
 * reading a string from a persistable bundle. No method keeps state, so they can be called in any
 * order.
 */
package com.google.android.material.checkbox;

import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.AnimatedStateListDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.PersistableBundle;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import net.r401.yaruorss.R;

public final class Api21Helper {

  public static void disableNestedScrolling(View view) {
    view.setNestedScrollingEnabled(false);
  }

  public static void enableNestedScrolling(View view) {
    view.setNestedScrollingEnabled(true);
  }

  public static void addIndeterminateToUncheckedTransition(AnimatedStateListDrawable asld,
                       AnimatedVectorDrawableCompat avdc) {
    // The final false makes the transition one-way: it plays only from indeterminate to unchecked,
    // never in reverse, and the checked variant below does the same.
    asld.addTransition(R.id.indeterminate, R.id.unchecked, avdc, false);
  }

  public static void addCheckedToUncheckedTransition(AnimatedStateListDrawable asld,
                       AnimatedVectorDrawableCompat avdc) {
    asld.addTransition(R.id.checked, R.id.unchecked, avdc, false);
  }

  public static void tintWhite(ShapeDrawable drawable) {
    drawable.setTint(Color.WHITE);
  }

  public static void clipToOutline(CardView cardView) {
    cardView.setClipToOutline(true);
  }

  public static void setRoundRect(Outline outline, int width, int height, float radius) {
    // The rounded rectangle is anchored at the origin, so the width and height serve as well
    // as the right and bottom edges.
    outline.setRoundRect(0, 0, width, height, radius);
  }

  public static void hideShadow(Outline outline) {
    // An outline alpha of zero makes the shadow cast from this outline fully transparent while the
    // outline shape stays in place.
    outline.setAlpha(0f);
  }

  public static String getAction(PersistableBundle persistableBundle) {
    // Returns null when the bundle holds no string under the action key.
    return persistableBundle.getString("action");
  }
}
