package telvino;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Wraps a Snackbar action so the given listener runs first, then the snackbar is acted on.
 */
public final class SnackbarActionListener implements View.OnClickListener {

  public final Snackbar snackbar;
  public final View.OnClickListener clickListener;

  public SnackbarActionListener(Snackbar snackbar, View.OnClickListener listener) {
    this.snackbar = snackbar;
    this.clickListener = listener;
  }

  @Override
  public final void onClick(View view) {
    clickListener.onClick(view);
    snackbar.b(1);
  }

}
