package valrenix;

import com.google.firebase.FirebaseApp;

public final class FirebaseBackgroundListener implements FirebaseApp.BackgroundStateChangeListener {

  public final FirebaseApp app;

  public FirebaseBackgroundListener(FirebaseApp firebaseApp) {
    app = firebaseApp;
  }

  @Override
  public final void a(boolean background) {
    FirebaseApp firebaseApp = app;
    // Acts only when the app leaves the background; entering it does nothing.
    if (!background) {
      firebaseApp.h.get().c();
    }
  }

}
