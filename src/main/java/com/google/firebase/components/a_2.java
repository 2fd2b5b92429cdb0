package com.google.firebase.components;

import com.google.firebase.inject.Provider;

public final class a_2 implements Provider {
    public final ComponentRuntime a;
    public final Component b;

    public a_2(ComponentRuntime componentRuntime, Component component) {
        this.a = componentRuntime;
        this.b = component;
    }

    @Override // com.google.firebase.inject.Provider
    public final Object get() {
        ComponentRuntime componentRuntime = this.a;
        Component component = this.b;
        componentRuntime.getClass();
        ComponentFactory componentFactory = component.f;
        RestrictedComponentContainer restrictedComponentContainer = new RestrictedComponentContainer(component, componentRuntime);
        return componentFactory.b(restrictedComponentContainer);
    }
}
