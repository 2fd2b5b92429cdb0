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

public final class a_2 {

  public static void s(View view) {
    view.setNestedScrollingEnabled(false);
  }

  public static void A(View view) {
    view.setNestedScrollingEnabled(true);
  }

  public static void z(AnimatedStateListDrawable asld,
                       AnimatedVectorDrawableCompat avdc) {
    // The transition runs only when moving from the indeterminate state to the unchecked state,
    // and it is not reversible.
    asld.addTransition(R.id.indeterminate, R.id.unchecked, avdc, false);
  }

  public static void p(AnimatedStateListDrawable asld,
                       AnimatedVectorDrawableCompat avdc) {
    asld.addTransition(R.id.checked, R.id.unchecked, avdc, false);
  }

  public static void q(ShapeDrawable drawable) {
    drawable.setTint(Color.WHITE);
  }

  public static void w(CardView cardView) {
    cardView.setClipToOutline(true);
  }

  public static void m(Outline outline, int i, int j, float radius) {
    // The rounded rectangle is anchored at the origin, so i and j are the width and height as well
    // as the right and bottom edges.
    outline.setRoundRect(0, 0, i, j, radius);
  }

  public static void k(Outline outline) {
    // Zero alpha makes the outline cast no visible shadow while still being usable for clipping.
    outline.setAlpha(0f);
  }

  public static String i(PersistableBundle persistableBundle) {
    // Returns null when the bundle has no "action" key.
    return persistableBundle.getString("action");
  }
}
