package componentfactory;

import android.content.Context;

import com.google.android.material.carousel.MaskableFrameLayout;
import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.ClampedCornerSize;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.heartbeatinfo.DefaultHeartBeatController;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;
import com.google.firebase.platforminfo.DefaultUserAgentPublisher;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.google.firebase.platforminfo.UserAgentPublisher;

public final class ComponentFactories implements ShapeAppearanceModel.CornerSizeUnaryOperator, TextInputLayout.LengthCounter, LibraryVersionComponent.VersionExtractor, ComponentFactory {
    public final int type;

    public ComponentFactories(int type) {
        this.type = type;
    }

    @Override // com.google.android.material.shape.ShapeAppearanceModel.CornerSizeUnaryOperator
    public final CornerSize a(CornerSize cornerSize) {
        int i = MaskableFrameLayout.p;
        if (cornerSize instanceof AbsoluteCornerSize) {
            // Absolute sizes are wrapped so they clamp to the shape's bounds; relative sizes pass
            // through unchanged.
            return new ClampedCornerSize(((AbsoluteCornerSize) cornerSize).a);
        }
        return cornerSize;
    }

    @Override // com.google.firebase.components.ComponentFactory
    public final Object b(ComponentContainer componentContainer) {
        // Type 0 builds the heartbeat controller, type 1 delegates to the installations registrar,
        // and every other value builds the user-agent publisher.
        switch (this.type) {
            case 0:
                // Context and the app are required dependencies; heartbeat consumers are a set and
                // the user-agent publisher is a provider, so both resolve lazily.
                return new DefaultHeartBeatController(componentContainer.a(Context.class), componentContainer.a(FirebaseApp.class).c(), componentContainer.b(HeartBeatConsumer.class), componentContainer.c(UserAgentPublisher.class));
            case 1:
                return FirebaseInstallationsRegistrar.a(componentContainer);
            default:
                return DefaultUserAgentPublisher.b(componentContainer);
        }
    }
}
