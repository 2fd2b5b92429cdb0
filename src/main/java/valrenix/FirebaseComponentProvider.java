package valrenix;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Publisher;
import com.google.firebase.heartbeatinfo.DefaultHeartBeatController;
import com.google.firebase.inject.Provider;
import com.google.firebase.internal.DataCollectionConfigStorage;

public final class FirebaseComponentProvider implements Provider {

  /**
   * Chooses what get() builds: 0 uses the FirebaseApp constructor, 1 the Context and String one.
   */
  public final int kind;
  public final Context context;
  public final Object source;

  public FirebaseComponentProvider(FirebaseApp firebaseApp, Context context) {
    kind = 0;
    this.source = firebaseApp;
    this.context = context;
  }

  public FirebaseComponentProvider(Context context, String str) {
    kind = 1;
    this.context = context;
    this.source = str;
  }

  @Override
  public final Object get() {
    // The casts depend on kind matching the constructor used; any kind other than 0 is read as a
    // String source.
    switch(kind) {
      case 0:
        return new DataCollectionConfigStorage(context, ((FirebaseApp)source).c(), (Publisher)((FirebaseApp)source).d.a(Publisher.class));
      default:
        return DefaultHeartBeatController.b(context, (String) source);
    }
  }

}
